package com.drasania.mp3;

import android.view.MenuItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScratchATest {
	@Test
	public void progress() {
		Audio451257 activity = Host.launch(null).get();
		MenuItem refresh = ReflectionHelpers.getField(activity, "refreshItem");
		System.out.println("REFRESH " + refresh);
		android.support.v4.view.g.b(refresh);
		System.out.println("AV " + refresh.getActionView());
	}
}

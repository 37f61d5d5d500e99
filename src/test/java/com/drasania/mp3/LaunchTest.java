package com.drasania.mp3;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchShowsEveryShippedTrack() {
		Audio451257 activity = Host.launch(null).get();
		List<String> texts = Launch.visibleTexts(activity.getWindow().getDecorView(), new ArrayList<String>());
		assertTrue(texts.contains(activity.getString(R.string.Audio451257_activity_title)));
		for (String title : activity.getResources().getStringArray(R.array.Audio451257_track_titles))
			assertTrue(title + " in " + texts, texts.contains(title));
	}
}

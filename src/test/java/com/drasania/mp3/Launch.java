/*
 * Renders the launched screen for a person to look at rather than checking it. Host.launch brings
 * the app up, visibleTexts walks the window's views depth first, and the decor view is drawn into
 * a bitmap written as PNG. Native graphics mode and the 360x640 dp qualifiers give the drawing
 * real pixels at a fixed size.
 */
package com.drasania.mp3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (see README): launches the launcher activity through Host, prints the
 * screen's visible texts and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {
	/**
	 * Skips a whole subtree once a view isn't shown, which also covers views whose ancestors are
	 * hidden. Empty texts are left out and the rest are added in depth-first order.
	 */
	static List<String> visibleTexts(View view, List<String> texts) {
		if (!view.isShown())
			return texts;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			texts.add(((TextView)view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				visibleTexts(((ViewGroup)view).getChildAt(i), texts);
		return texts;
	}

	@Test
	public void start() throws Exception {
		Audio451257 activity = Host.launch(null).get();
		View decor = activity.getWindow().getDecorView();
		for (String text : visibleTexts(decor, new ArrayList<String>()))
			System.out.println(text);
		// The bitmap is sized to the decor view as laid out under the qualifiers above.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}

/*
 * Static helpers that read colors and resource ids from a Context's current theme, or wrap a
 * Context in another theme.
 */
package com.drasania.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * @return the theme resource that the given attribute names, or 0 when it names none.
	 */
	static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows attribute references to the final value, so resourceId is where the
		// chain ends.
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	static int getControlColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * @return the active color at half its opacity.
	 */
	static int getInactiveControlColor(Context context, int activeColor) {
		// Keeps the RGB bits and halves the alpha, and >>> keeps the alpha from going negative.
		// Example: 0xFF336699 gives 255 / 2 = 127 = 0x7F, so the result is 0x7F336699.
		return (activeColor & 0x00ffffff) | (((activeColor >>> 24) / 2) << 24);
	}

	static int getAttrColor(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		int color = array.getColor(0, 0);
		// The TypedArray must be recycled once read, and a missing color comes back as 0.
		array.recycle();
		return color;
	}
}

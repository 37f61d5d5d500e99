/*
 * Stand-in for the ad network's banner, which is not rebuilt here: it shows no ad and leaves the
 * activity's ad layout empty.
 */
package com.drasania.mp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Static-only and never instantiated; show and refresh return at once, ignoring their arguments.
 */
final class AdBanner {
	private AdBanner() {
	}

	static void show(Activity activity, LinearLayout layout) {
	}

	static void refresh() {
	}
}

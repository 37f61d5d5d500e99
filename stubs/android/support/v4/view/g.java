/*
 * Stand-in: the app calls the support library's MenuItemCompat under this short name, which no
 * package serves. It shows and hides a menu item's progress through MenuItemCompat: b gives the item
 * an action view holding a ProgressBar (the app's layout action_progress), a takes it away again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
	private g() {
	}

	/** Shows the item's progress. */
	public static void b(MenuItem item) {
		MenuItemCompat.setActionView(item, com.drasania.mp3.R.layout.action_progress);
	}

	/** Hides the item's progress. */
	public static void a(MenuItem item) {
		MenuItemCompat.setActionView(item, null);
	}
}

/*
 * Looks up the app's display name: by its label resource when that id is nonzero, otherwise from
 * the label the package manager loads.
 */
package com.drasania.mp3;

import android.content.Context;

final class AppInfo {
	private AppInfo() {
	}

	static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getAppName(Context context, int resId) {
		return (resId != 0) ? context.getString(resId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}

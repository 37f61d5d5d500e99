/*
 * Base for the app's activities: onCreate runs the subclass's setContentLayout right after the
 * platform setup, then asks checkActivityState and finishes the activity when it answers false.
 * The other members are hooks with empty or default bodies that subclasses override as needed.
 */
package com.drasania.mp3;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The app's base activity: it sets the subclass's content layout in onCreate, so the subclass
 * finds its views after super.onCreate, and gives it the action bar title and the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Checks the state an activity needs before it runs; "none" asks for no state.
	 */
	public static class StateChecker {
		/**
		 * Only the exact string "none" passes; null or any other state gives false, whatever the
		 * activity.
		 */
		public boolean check(Activity activity, String requiredState) {
			return "none".equals(requiredState);
		}
	}

	protected abstract boolean checkActivityState();

	public abstract String[] getActivityClasses();

	protected abstract String getActivityTitle();

	protected abstract void setContentLayout();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentLayout();
		// The check comes after the layout is set; finish still lets onCreate return normally.
		if (!this.checkActivityState())
			this.finish();
	}

	protected void onThemeColorsChanged(int controlsColor, int activeColor) {
	}

	public void reloadAds() {
	}

	protected void setToolbarTitle(int titleResId) {
		// The support action bar can be null when the theme provides none, and then the title is
		// skipped.
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(titleResId);
	}

	protected boolean finishCreateOptionsMenu(MenuInflater menuInflater, Menu menu) {
		return true;
	}
}

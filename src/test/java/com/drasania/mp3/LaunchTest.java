/*
 * Checks what a launch shows and that the list position survives the activity being destroyed. The
 * first test matches the visible texts against the title and track title resources. The second
 * feeds a 60-item playlist through the same broadcast the playlist manager sends, scrolls it, and
 * destroys the activity so that it saves its position. It then relaunches and requires the saved
 * index to be on screen again.
 */
package com.drasania.mp3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchShowsEveryShippedTrack() {
		Audio451257 activity = Host.launch(null).get();
		List<String> texts = Launch.visibleTexts(activity.getWindow().getDecorView(), new ArrayList<String>());
		assertTrue(texts.contains(activity.getString(R.string.Audio451257_activity_title)));
		// Every title in the shipped array must be visible without scrolling.
		for (String title : activity.getResources().getStringArray(R.array.Audio451257_track_titles))
			assertTrue(title + " in " + texts, texts.contains(title));
	}

	/** Hands the activity a 60-track playlist as the playlist manager does. */
	private static LinearLayoutManager showLongList(Audio451257 activity) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
		builder.identifier = "Audio451257/playlist_877847_757457_451257";
		builder.playlistId = Audio451257.class.getName();
		builder.items = new ArrayList<>();
		// Sixty items are enough to scroll; all of them share one asset file, since only their
		// rows matter here.
		for (int i = 0; i < 60; i++) {
			AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
			item.fileName = "track1.mp3";
			item.title = "Track " + i;
			item.type = AudioItem.AudioItemType.ASSET;
			builder.items.add(item.build());
		}
		Audio451257_PlaylistManager.setCurrentPlaylist(builder.build());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Audio451257_PlaylistManager.ACTION_PLAYLIST_LOADED));
		Host.run();
		// The extra 100 ms lets the RecyclerView lay out before the layout manager is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return (LinearLayoutManager)((RecyclerView)activity.findViewById(R.id.recycler)).getLayoutManager();
	}

	@Test
	public void comingBackKeepsTheListPosition() {
		ActivityController<Audio451257> controller = Host.launch(null);
		showLongList(controller.get()).scrollToPosition(40);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		controller.pause().stop().destroy();
		// Destroying the activity writes listIndex to its preferences, and it must be above 0
		// after scrolling to 40.
		int saved = controller.get().getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0);
		// The new activity shares those preferences and shows the same list, so the saved index
		// must fall between its first and last visible rows.
		LinearLayoutManager list = showLongList(Host.launch(null).get());
		assertTrue(saved > 0);
		assertTrue(list.findFirstVisibleItemPosition() <= saved && saved <= list.findLastVisibleItemPosition());
	}
}

/*
 * Drives playback through the real activity and AudioService under Host. Helpers tap rows, click
 * views and pick menu items, each followed by Host.run so that the service starts they cause take
 * effect. tick advances the main looper's clock, which moves ShadowMediaPlayer playback and the
 * activity's timers. Every data source lasts Host.DURATION_MS unless a test installs its own media
 * info provider, which is how track ends and errors are triggered.
 */
package com.drasania.mp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Replaced by each launch, so it always refers to the newest activity.
	 */
	private Audio451257 a;

	@Before
	public void setUp() {
		AudioCacheService.registerMap("audio_cache.dat", null);
		Audio451257_PlaylistManager.setCurrentPlaylist(null);
	}

	private void launch(Intent extras) {
		a = Host.launch(extras).get();
	}

	private static AudioService service() {
		return Host.service(AudioService.class);
	}

	private void tap(int row) {
		// The row must already be laid out, or findViewHolderForAdapterPosition returns null.
		a.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
		Host.run();
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		Host.run();
	}

	private void menu(int id) {
		a.onOptionsItemSelected(new RoboMenuItem(id));
		Host.run();
	}

	private static void tick(long ms) {
		// Advancing the clock, not just idling, is what moves playback position and delayed UI
		// updates.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Host.run();
	}

	private String text(int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String shared() {
		// The share is started as an ACTION_SEND intent itself, and its text is what the test
		// compares.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static Playlist playlist(String id, int size) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
		builder.identifier = builder.playlistId = id;
		builder.items = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
			// Nothing serves these addresses; the media info provider answers for any data source.
			item.fileName = "http://localhost/" + i + ".mp3";
			item.title = "Episode " + i;
			item.type = AudioItem.AudioItemType.URL;
			builder.items.add(item.build());
		}
		return builder.build();
	}

	@Test
	public void tappingATrackPlaysIt() {
		launch(null);
		tap(1);
		assertTrue(service().isPlaying());
		assertEquals("Evening Tone", text(R.id.track_title));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		// The seek bar's range is the 5000 ms duration that Host reports.
		assertEquals(Host.DURATION_MS, ((SeekBar)a.findViewById(R.id.seekbar)).getMax());
		tick(2500);
		// 2500 ms truncates to 2 s, so the display reads 0:02.
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void buttonsAndStopDriveTheService() {
		launch(null);
		tap(0);
		tick(1000);
		click(R.id.pause);
		assertTrue(service().isPaused() && shown(R.id.play));
		// While paused, the elapsed time is hidden 500 ms later and shown again after another 500.
		tick(500);
		assertFalse(shown(R.id.time_current));
		tick(500);
		assertTrue(shown(R.id.time_current));
		click(R.id.play);
		// Play resumes from the paused position, which is at least 1000 ms after the first tick.
		assertTrue(service().isPlaying() && service().getCurrentPosition() >= 1000);
		click(R.id.next);
		assertEquals("Evening Tone", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Morning Tone", text(R.id.track_title));
		menu(R.id.stop);
		assertTrue(service().isStopped() && shown(R.id.play));
		// Another playlist in the service: next only moves the list's selection.
		service().setPlaylist(playlist("other", 2));
		click(R.id.next);
		assertEquals(1, ((PlaylistAdapter)a.recyclerView.getAdapter()).playlist.getCurrentIndex());
		assertTrue(service().isStopped());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		launch(null);
		tap(0);
		SeekBar bar = (SeekBar)a.findViewById(R.id.seekbar);
		// fromUser is true, so the activity treats this as a drag and seeks: 3000 ms shows as
		// 0:03.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
		Host.run();
		assertEquals(3000, service().getCurrentPosition());
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatChoicesShowAndSurviveARestart() {
		launch(null);
		// The first click on the repeat indicator selects repeat-one and shows its toast and icon.
		click(R.id.indicator_repeat);
		assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
			shadowOf(((ImageView)a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		click(R.id.indicator_shuffle);
		assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		// A PopupMenu only supplies a Menu instance to inflate the options into.
		Menu options = new PopupMenu(a, a.findViewById(R.id.play)).getMenu();
		a.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
		a.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked() && options.findItem(R.id.shuffle_mode_on).isChecked());
		// The relaunched service has to come back with the choices made before.
		launch(null);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
	}

	@Test
	public void shareSendsWhatPlaysOrTheAppName() {
		launch(null);
		menu(R.id.share);
		// With nothing playing, the share text names the app instead of a track.
		assertEquals(a.getString(R.string.listening_to, AppInfo.getAppName(a, AppInfo.getAppNameResId(a))), shared());
		tap(0);
		menu(R.id.share);
		assertEquals(a.getString(R.string.listening_to, "Morning Tone"), shared());
		RoboMenuItem item = new RoboMenuItem(1);
		item.setGroupId(4);
		// A context item with group 4 and id 1 shares row 1's title, Evening Tone, even while row
		// 0 plays.
		a.onContextItemSelected(item);
		assertEquals(a.getString(R.string.listening_to, "Evening Tone"), shared());
	}

	@Test
	public void gotoCurrentTrackScrollsToIt() {
		launch(null);
		menu(R.id.goto_current_track);
		// With no current track, the menu action only shows a toast.
		assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		Playlist playlist = playlist("long", 60);
		// Index 50 lies well below the first screen, so reaching it needs a scroll.
		playlist.setCurrentIndex(50);
		Audio451257_PlaylistManager.setCurrentPlaylist(playlist);
		LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(Audio451257_PlaylistManager.ACTION_PLAYLIST_LOADED));
		Host.run();
		menu(R.id.goto_current_track);
		tick(100);
		LinearLayoutManager layout = (LinearLayoutManager)a.recyclerView.getLayoutManager();
		assertTrue(layout.findFirstVisibleItemPosition() <= 50 && 50 <= layout.findLastVisibleItemPosition());
		// The second goto scrolls without a toast, so the count stays at the first one.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() {
		// The AutoPlayTrack extra of 1 starts row 1 playing during launch.
		ActivityController<Audio451257> controller = Host.launch(new Intent().putExtra("AutoPlayTrack", 1));
		assertTrue(service().isPlaying());
		assertEquals("Evening Tone", service().getNowPlayingText());
		// A rotation leaves the track playing where it is
		service().seekTo(3000);
		// recreate() rebuilds the activity while the shared service keeps playing.
		controller.recreate();
		Host.run();
		assertTrue(service().isPlaying() && service().getCurrentPosition() >= 3000);
	}

	@Test
	public void trackEndFollowsTheRepeatMode() {
		launch(null);
		tap(1);
		// In the default mode, the end of track 1 stops playback.
		tick(Host.DURATION_MS);
		assertTrue(service().isStopped());
		// One click turns on repeat-one, and track 1 then starts again at its end.
		click(R.id.indicator_repeat);
		tap(1);
		tick(Host.DURATION_MS);
		assertTrue(service().isPlaying() && service().getPlaylist().isCurrentIndex(1));
		// A second click changes the mode again, and the end of track 1 then moves on to track 0.
		click(R.id.indicator_repeat);
		tick(Host.DURATION_MS);
		assertTrue(service().isPlaying() && service().getPlaylist().isCurrentIndex(0));
	}

	@Test
	public void nextAndPreviousFollowTheShuffleOrder() {
		launch(null);
		click(R.id.indicator_shuffle);
		Playlist playlist = service().getPlaylist();
		// Fixes the shuffle order to [1, 0] so prev and next have known targets.
		playlist.shuffleOrder = Arrays.asList(1, 0);
		tap(1);
		// Row 1 is first in this order, so prev stays on 1 and keeps playing.
		click(R.id.prev);
		assertTrue(service().isPlaying() && playlist.isCurrentIndex(1));
		click(R.id.next);
		assertTrue(playlist.isCurrentIndex(0));
		// Row 0 is last in this order, so next stays on 0 and keeps playing.
		click(R.id.next);
		assertTrue(service().isPlaying() && playlist.isCurrentIndex(0));
	}

	@Test
	public void playerErrorStopsAndShowsTheMessage() {
		launch(null);
		// Installed after launch, so the error is scheduled 1000 ms into the track the test plays
		// next.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.DURATION_MS, 0);
			info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		tap(0);
		tick(1000);
		assertTrue(service().isStopped() && shown(R.id.play));
		// On the error, the title field shows the error message naming the track.
		assertEquals(a.getString(R.string.error_playing_track, "Morning Tone"), text(R.id.track_title));
	}

	@Test
	public void playOfAnotherPlaylistLoadsItAndPlaysFromCacheOrAddress() throws Exception {
		// Only services run here; the provider records each data source the player opens.
		Host.start();
		List<DataSource> opened = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			opened.add(source);
			return new ShadowMediaPlayer.MediaInfo(Host.DURATION_MS, 0);
		});
		Playlist saved = playlist("saved", 2);
		try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("Audio451257_playlist.json", 0))) {
			new Playlist.PlaylistFile(saved).write(out);
		}
		AudioCacheMap cache = new AudioCacheMap(null);
		// Marks only item 1 as cached, at /cache/1.mp3, so the two items take different sources.
		cache.setCached(saved.getUri(1), true);
		cache.setPath(saved.getUri(1), "/cache/1.mp3");
		AudioCacheService.registerMap("audio_cache.dat", cache);
		AudioService service = service();
		Intent load = Audio451257_PlaylistManager.createLoadIntent(service, "Audio451257_playlist.json");
		// The service doesn't hold playlist "saved", so it runs the pending load intent and then
		// plays index 1.
		service.startService(new Intent(service.getPlayAction(), null, service, AudioService.class)
			.putExtra("com.drasania.mp3.extra.TRACK_INDEX", 1)
			.putExtra("com.drasania.mp3.extra.PLAYLIST_ID", "saved")
			.putExtra("com.drasania.mp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1, load, PendingIntent.FLAG_IMMUTABLE)));
		assertTrue(Host.runUntil(service::isPlaying, 5000));
		assertEquals("saved", service.getPlaylist().playlistId);
		// Item 1 must play from its cache path rather than its address.
		assertEquals(DataSource.toDataSource(cache.getPath(saved.getUri(1))), opened.get(opened.size() - 1));
		assertFalse(service.isStreaming());
		service.startService(new Intent(service.getPreviousAction(), null, service, AudioService.class));
		Host.run();
		// Item 0 isn't cached, so previous streams it from its address.
		assertEquals(DataSource.toDataSource(saved.getUri(0)), opened.get(opened.size() - 1));
		assertTrue(service.isStreaming());
	}

	@Test
	public void timeFormatterSwitchesToHoursAtOneHour() {
		// 999 ms truncates to 0 s, giving 0:00, while 3599999 and 3600000 ms sit on either side of
		// the hour switch.
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:00", TimeFormatter.format(60000));
		assertEquals("59:59", TimeFormatter.format(3599999));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
	}
}

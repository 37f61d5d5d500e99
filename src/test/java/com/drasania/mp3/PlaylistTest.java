/*
 * Drives the playlist manager service with intents and reads its answers as local broadcasts,
 * which the receiver registered in setUp collects in order into got. request clears those
 * broadcasts, starts the service and runs Host until enough have arrived. serveFeed starts a
 * loopback HTTP server whose RSS item is numbered by the fetch count, and trackListWithFeed swaps
 * the app's resources so the track arrays name one asset and that feed. The server, the fetch
 * counter, the optional gate and the manager's current playlist are shared between helpers and
 * tests, and setUp and tearDown reset them around each test.
 */
package com.drasania.mp3;

import static com.drasania.mp3.Audio451257_PlaylistManager.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in arrival order; request clears the list first, so tests read the answer at
	 * index 0 and, for an expansion that also saves, the save at index 1.
	 */
	private final List<Intent> got = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};
	/**
	 * Stays null until serveFeed runs; tests that stop the server themselves set it back to null
	 * so tearDown does not stop it a second time.
	 */
	private HttpServer server;
	/**
	 * Volatile because the handler increments it on the server's thread while the test thread
	 * polls it through Host.runUntil.
	 */
	private volatile int hits;
	/** When set, the feed answers only once it is opened. */
	private volatile CountDownLatch gate;
	/**
	 * Appended after the numbered item inside the channel; an empty value leaves the feed with one
	 * item.
	 */
	private String extraItem = "";

	@Before
	public void setUp() {
		Host.start();
		// Clears the current playlist so a list left by an earlier test never reaches this one.
		setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		// One receiver hears every result the manager sends, so a failure shows up as a different
		// action or status rather than a timeout.
		for (String action : Arrays.asList(ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_NOT_LOADED, ACTION_PLAYLIST_EXPANDED, ACTION_PLAYLIST_SAVED, ACTION_ERROR))
			filter.addAction(action);
		// An intent filter matches an intent only if it contains every category the intent
		// carries, so broadcasts carrying the default category still reach this receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		if (server != null)
			server.stop(0);
	}

	/** Serves an RSS feed whose episode is numbered by the fetch. */
	private String serveFeed() throws Exception {
		// Port 0 lets the system pick a free port, and base then reads back the port it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/feed", exchange -> {
			// Counted before the gate is awaited, so a test can see hits == 1 while the response
			// is still held.
			hits++;
			try {
				// When a gate is set, the handler blocks until it is counted down; an interrupt
				// just lets the response go out.
				if (gate != null)
					gate.await();
			} catch (InterruptedException e) {
			}
			// The title, description and enclosure URL all carry the fetch count, so the first
			// fetch gives "Episode 1" at /e1.mp3 and a refresh gives "Episode 2".
			byte[] body = ("<rss><channel><title>Show</title><item><title>Episode " + hits + "</title><description>Talk "
				+ hits + "</description><enclosure url=\"" + base + "/e" + hits + ".mp3\"/></item>"
				+ extraItem + "</channel></rss>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return base + "/feed";
	}

	/** The app's track arrays, as the manager and the activity read them, become an asset and a feed. */
	private void trackListWithFeed(String feedUrl) {
		Context base = app.getBaseContext();
		Resources res = base.getResources();
		// Rows line up with ids: files, titles, descriptions and types, each with an asset entry
		// followed by the feed entry.
		final String[][] arrays = { { "track1.mp3", feedUrl }, { "Morning Tone", "Feed" }, { "", "" }, { "ASSET", "PODCAST" } };
		final List<Integer> ids = Arrays.asList(R.array.Audio451257_track_files, R.array.Audio451257_track_titles,
			R.array.Audio451257_track_descriptions, R.array.Audio451257_track_types);
		Resources feedRes = new Resources(res.getClassLoader()) {
			@Override
			public String[] getStringArray(int id) {
				// Any other array id falls through to the real resources.
				return ids.contains(id) ? arrays[ids.indexOf(id)] : super.getStringArray(id);
			}
		};
		// Sharing the real implementation keeps every other resource lookup working as before.
		feedRes.setImpl(res.getImpl());
		// Replacing the base context's resources field means the service and the activity both
		// read these arrays; it has to happen before either reads them.
		ReflectionHelpers.setField(base, "mResources", feedRes);
	}

	private static Intent manager(String action, String filename) {
		return new Intent(action, null, RuntimeEnvironment.getApplication(), Audio451257_PlaylistManager.class)
			.putExtra(EXTRA_FILENAME, filename);
	}

	private static Intent expand() {
		// Saving after expanding makes the manager send two broadcasts, expanded and then saved,
		// which is why callers wait for two.
		return manager(ACTION_EXPAND, "x.json").putExtra(EXTRA_FILES_RES_ID, R.array.Audio451257_track_files)
			.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio451257_track_titles)
			.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio451257_track_descriptions)
			.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio451257_track_types).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	/** Starts the request and returns the first broadcast once `count` have arrived. */
	private Intent request(Intent intent, int count) {
		got.clear();
		app.startService(intent);
		// Fails the test if fewer than count broadcasts arrive before the limit.
		assertTrue(Host.runUntil(() -> got.size() >= count, 20000));
		return got.get(0);
	}

	private static Playlist playlist(long timestamp, String... files) {
		// Each file becomes an asset item titled "T " plus the file name, inside a list whose
		// identifier is "list" and whose id is "id".
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
		builder.identifier = "list";
		builder.playlistId = "id";
		builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.timestamp = timestamp;
		builder.items = new ArrayList<>();
		for (String file : files) {
			AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
			item.fileName = file;
			item.title = "T " + file;
			item.type = AudioItem.AudioItemType.ASSET;
			builder.items.add(item.build());
		}
		return builder.build();
	}

	@Test
	public void managerLoadsSavesAndExpands() throws Exception {
		// A current timestamp keeps the saved file from being rejected as stale when it is loaded.
		setCurrentPlaylist(playlist(System.currentTimeMillis(), "a.mp3", "b.mp3"));
		assertEquals(ACTION_PLAYLIST_SAVED, request(manager(ACTION_SAVE, "p.json"), 1).getAction());
		Intent loaded = request(manager(ACTION_LOAD, "p.json"), 1);
		assertEquals(ACTION_PLAYLIST_LOADED, loaded.getAction());
		assertEquals("id", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals("T b.mp3", getCurrentPlaylist().getItem(1).title);
		// A missing file answers NOT_FOUND and an unparsable one ERROR_LOADING, both in the status
		// extra.
		assertEquals("NOT_FOUND", request(manager(ACTION_LOAD, "none.json"), 1).getStringExtra(EXTRA_STATUS));
		try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
			out.write("{ not json".getBytes());
		}
		assertEquals("ERROR_LOADING", request(manager(ACTION_LOAD, "bad.json"), 1).getStringExtra(EXTRA_STATUS));
		// Expanding with the app's own track arrays replaces the items while keeping the
		// identifier of the playlist that was current.
		assertEquals(ACTION_PLAYLIST_EXPANDED, request(expand(), 2).getAction());
		assertEquals(ACTION_PLAYLIST_SAVED, got.get(1).getAction());
		assertEquals("Evening Tone", getCurrentPlaylist().getItem(1).title);
		assertEquals("list", getCurrentPlaylist().identifier);
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		// The gate holds the feed response, so the expansion is still running when the cancel
		// arrives.
		gate = new CountDownLatch(1);
		trackListWithFeed(serveFeed());
		setCurrentPlaylist(playlist(0, "a.mp3"));
		app.startService(expand());
		assertTrue(Host.runUntil(() -> hits == 1, 20000));
		app.startService(manager(ACTION_CANCEL, null));
		// Lets the cancel be handled before the feed is released.
		Host.run();
		// The fetch now completes, yet the result is reported as cancelled, both in the broadcast
		// and in the stored status.
		gate.countDown();
		assertTrue(Host.runUntil(() -> !got.isEmpty(), 20000));
		assertEquals("CANCELLED_EXPANDING", got.get(0).getStringExtra(EXTRA_STATUS));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(app));
	}

	@Test
	public void feedExpandsIntoEpisodesOrFails() throws Exception {
		trackListWithFeed(serveFeed());
		setCurrentPlaylist(playlist(0, "a.mp3"));
		// The asset track stays at index 0 and the feed's single episode takes index 1.
		assertEquals(ACTION_PLAYLIST_EXPANDED, request(expand(), 2).getAction());
		AudioItem episode = getCurrentPlaylist().getItem(1);
		assertEquals("Episode 1", episode.title);
		assertEquals("Talk 1", episode.description);
		assertTrue(episode.uri.endsWith("/e1.mp3") && episode.isDownloadable());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, getCurrentPlaylist().repeatMode);
		// With the server gone the next expansion cannot fetch the feed; it answers
		// ERROR_EXPANDING and, having nothing to save, sends one broadcast.
		server.stop(0);
		server = null;
		assertEquals("ERROR_EXPANDING", request(expand(), 1).getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void activityExpandsLoadsAndRefreshes() throws Exception {
		trackListWithFeed(serveFeed());
		ActivityController<Audio451257> first = Host.launch(null);
		// The first launch expands the feed and saves the result before the episode appears on
		// screen.
		assertTrue(Host.runUntil(() -> getStatus(app) == PlaylistStatus.SAVED && texts(first.get()).contains("Episode 1"), 20000));
		first.pause().stop().destroy();
		Audio451257 activity = Host.launch(null).get();
		assertTrue(Host.runUntil(() -> getStatus(app) == PlaylistStatus.SAVED && texts(activity).contains("Episode 1"), 20000));
		// The second launch shows "Episode 1" without fetching the feed again.
		assertEquals(1, hits);
		MenuItem refresh = ReflectionHelpers.getField(activity, "refreshItem");
		activity.onOptionsItemSelected(refresh);
		// While a refresh runs the menu item carries an action view, and it is cleared when the
		// refresh finishes.
		assertNotNull(refresh.getActionView());
		assertTrue(Host.runUntil(() -> getStatus(app) == PlaylistStatus.SAVED && texts(activity).contains("Episode 2"), 20000));
		assertNull(refresh.getActionView());
		server.stop(0);
		server = null;
		// A refresh that fails clears the action view as well, records ERROR_EXPANDING and leaves
		// the earlier episode on screen.
		activity.onOptionsItemSelected(refresh);
		assertTrue(Host.runUntil(() -> refresh.getActionView() == null, 20000));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, getStatus(app));
		assertTrue(texts(activity).contains("Episode 2"));
	}

	private static List<String> texts(Audio451257 activity) {
		// Collects the decor view's visible texts into the fresh list.
		return Launch.visibleTexts(activity.getWindow().getDecorView(), new ArrayList<String>());
	}

	@Test
	public void fileRoundTripKeepsThePlaylist() throws Exception {
		// Sets every field the file stores to a value other than its default: timestamp, folder,
		// shuffle mode, an album on the third item and current index 2.
		Playlist saved = playlist(1234L, "a.mp3", "b.mp3", "c.mp3");
		saved.folderName = "music";
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.items.get(2).album = "Album";
		saved.setCurrentIndex(2);
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("r.json", 0))) {
			new Playlist.PlaylistFile(saved).write(out);
		}
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, "r.json");
		Playlist loaded = new Playlist(file, app);
		assertTrue(loaded.isSameAs(saved));
		// Comparing one list against another reports every mismatching field in a single failure.
		assertEquals(Arrays.asList(saved.items, "Album", saved.shuffleOrder, 1234L, 2, "music", Playlist.ShuffleMode.SHUFFLE),
			Arrays.asList(loaded.items, loaded.getItem(2).album, loaded.shuffleOrder, loaded.timestamp, loaded.getCurrentIndex(), loaded.folderName, loaded.shuffleMode));
	}

	@Test
	public void fileFromTheFutureIsStale() {
		// A timestamp one hour (3600000 ms) ahead of now makes loading the saved file answer
		// PLAYLIST_NOT_LOADED with status STALE.
		setCurrentPlaylist(playlist(System.currentTimeMillis() + 3600000L, "a.mp3"));
		request(manager(ACTION_SAVE, "f.json"), 1);
		Intent intent = request(manager(ACTION_LOAD, "f.json"), 1);
		assertEquals(Arrays.asList(ACTION_PLAYLIST_NOT_LOADED, "STALE"), Arrays.asList(intent.getAction(), intent.getStringExtra(EXTRA_STATUS)));
	}

	@Test
	public void feedEpisodeWithoutEnclosureIsSkipped() throws Exception {
		// A second item without an enclosure has no audio to play.
		extraItem = "<item><title>Notes</title><description>No audio</description></item>";
		String feed = serveFeed();
		// Calls the expander directly with four parallel arrays holding a single feed entry,
		// without going through the service.
		Playlist expanded = new Playlist.PlaylistExpander("id", "list").expand(new String[] { feed }, new String[] { "Feed" }, new String[] { "" }, new String[] { "PODCAST" }).build();
		// The item without an enclosure is dropped, which leaves only the numbered episode.
		assertEquals(1, expanded.size());
		assertEquals("Episode 1", expanded.getItem(0).title);
	}

	@Test
	public void rowTapPlaysAndLongPressMenuReachesTheActivity() {
		Audio451257 activity = Host.launch(null).get();
		RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
		// Row 1 is the second track of the app's default list.
		View row = recycler.getChildAt(1);
		row.performClick();
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		assertEquals(1, adapter.playlist.getCurrentIndex());
		// Rebinding and laying out again refreshes the rows, so the tapped row's title shows in
		// bold.
		adapter.notifyDataSetChanged();
		recycler.layout(0, 0, recycler.getWidth(), recycler.getHeight());
		TextView title = (TextView)recycler.getChildAt(1).findViewById(android.R.id.text1);
		assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
		row.performLongClick();
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		// The last item of the long-press menu starts a share intent from the activity.
		menu.getListView().performItemClick(null, menu.getListView().getCount() - 1, 0);
		assertEquals(Intent.ACTION_SEND, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
	}
}

/*
 * Tests the track info dialog opened from row 0's context menu, for asset tracks and for live
 * streams. serve starts a loopback server that answers /7.html with a chosen code and body, and it
 * can hold each answer behind a single-use gate, so tests can act while a lookup is running.
 * launchStream swaps in a one-item live stream playlist, menu and choose pick a menu item by its
 * title, and rotate recreates the activity while restoring the dialogs that were showing. stop
 * opens the gate, stops the server and clears the playlist after each test.
 */
package com.drasania.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;
	/**
	 * Atomic because the handler thread increments it while the test thread polls it.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Counts down once; serve opens it at once for ungated pages, and the tests or stop open it
	 * otherwise.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);

	@After
	public void stop() {
		// Opening the gate releases any handler still waiting before the server is stopped.
		gate.countDown();
		if (server != null)
			server.stop(0);
		Audio451257_PlaylistManager.setCurrentPlaylist(null);
	}

	/** A stream address on a server whose 7.html answers code and body once the gate opens. */
	private String serve(final int code, final String body, boolean gated) throws Exception {
		if (!gated)
			gate.countDown();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The lookup for a stream at /stream reads /7.html on the same host, so this is the only
		// path the server needs.
		server.createContext("/7.html", exchange -> {
			requests.incrementAndGet();
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	static ActivityController<Audio451257> launchStream(String uri, String description) {
		ActivityController<Audio451257> controller = Host.launch(null);
		Audio451257 activity = controller.get();
		AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
		item.fileName = uri;
		item.title = "Radio";
		item.description = description;
		item.type = AudioItem.AudioItemType.LIVE_STREAM;
		// The default launch's playlist is replaced by a single live stream item, and the loaded
		// broadcast makes the activity show it.
		Playlist.PlaylistBuilder list = new Playlist.PlaylistBuilder(activity);
		list.items = new ArrayList<>();
		list.items.add(item.build());
		Audio451257_PlaylistManager.setCurrentPlaylist(list.build());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Audio451257_PlaylistManager.ACTION_PLAYLIST_LOADED));
		Host.run();
		return controller;
	}

	/** Row 0's context menu, as opening it builds it. */
	static ContextMenuBuilder menu(Audio451257 activity) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		((RecyclerView)activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
		return menu;
	}

	static void choose(Audio451257 activity, ContextMenuBuilder menu, int titleId) {
		// Items are matched by their title text; a missing item fails the test with that title.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId))) {
				activity.onContextItemSelected(menu.getItem(i));
				return;
			}
		fail(activity.getString(titleId));
	}

	private static void trackInfo(Audio451257 activity) {
		choose(activity, menu(activity), R.string.audio_context_menu_track_info);
	}

	private static Dialog infoDialog() {
		// Waits for the dialog that has a title_text view, so a progress dialog showing in the
		// meantime does not count.
		Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 5000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView)dialog.findViewById(id);
		// A hidden view gives null, so tests can assert that a field is absent.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void assetTrackShowsTitleAndDescription() {
		Audio451257 activity = Host.launch(null).get();
		trackInfo(activity);
		Dialog dialog = infoDialog();
		assertEquals("Morning Tone", text(dialog, R.id.title_text));
		assertEquals("A short tone at 440 Hz.", text(dialog, R.id.description_text));
		for (int id : new int[] { R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading })
			assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
	}

	@Test
	public void assetTagsGiveSongTitleAndBitrate() throws Exception {
		Audio451257 activity = Host.launch(null).get();
		// A retriever keys a descriptor by the transform's string of (descriptor, offset).
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = activity.getAssets().openFd("track1.mp3");
		// A title of "Sunrise" and a bit rate of 128000 are keyed to the asset's offset, so a
		// retriever opened on the asset finds them; 128000 shows as 128 kbps.
		ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
		ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
		afd.close();
		trackInfo(activity);
		Dialog dialog = infoDialog();
		String n = System.getProperty("line.separator");
		// The song title follows the track title after a blank line, using the platform's line
		// separator.
		assertEquals("Morning Tone" + n + n + "Sunrise", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bit rate: 128 kbps"));
	}

	@Test
	public void liveStreamShowsServerStatus() throws Exception {
		// Tracing the expected text, fields one, three, four, five and six give 12 listeners, peak
		// 40, maximum 100, 9 unique and 128 kbps, the second field's 1 gives "Online", and
		// everything after the sixth comma is the song title, commas included.
		Audio451257 activity = launchStream(serve(200, "<html><body>12,1,40,100,9,128,Band - Song, Live</body></html>", false), null).get();
		trackInfo(activity);
		Dialog dialog = infoDialog();
		String n = System.getProperty("line.separator");
		assertEquals("Radio" + n + n + "Band - Song, Live", text(dialog, R.id.title_text));
		assertEquals("Online" + n + "Listeners: 12 (9 unique)" + n + "Peak listeners: 40" + n
			+ "Maximum listeners: 100" + n + "Bit rate: 128 kbps", text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void unreadablePageShowsTitleAlone() throws Exception {
		// A 404 page gives no server status, so the title stands alone and the status text is
		// hidden.
		Audio451257 activity = launchStream(serve(404, "not found", false), null).get();
		trackInfo(activity);
		Dialog dialog = infoDialog();
		assertEquals("Radio", text(dialog, R.id.title_text));
		assertEquals(null, text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void cancellingProgressCancelsLookup() throws Exception {
		// The gated page keeps the lookup running, so a progress dialog is showing.
		Audio451257 activity = launchStream(serve(200, "1,1,1,1,1,64,Song", true), null).get();
		trackInfo(activity);
		Host.runUntil(() -> requests.get() == 1, 5000);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		MetadataTask task = activity.metadataTask;
		// Cancelling before the page is released lets the task finish without the info dialog ever
		// appearing, and the activity no longer counts the dialog as showing.
		progress.cancel();
		gate.countDown();
		assertTrue(Host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 5000));
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertTrue(!activity.showingTrackInfo);
	}

	/**
	 * Recreates the activity as a rotation does. Android then shows its showing managed dialogs
	 * again (create, prepare, show); Robolectric's shadow keeps them in a map of its own and does not.
	 */
	private static Dialog rotate(ActivityController<Audio451257> controller) {
		// Records which of dialogs 2 and 3 are showing, since the shadow keeps them from the
		// recreated activity, and shows those again on the new one.
		List<Integer> showing = new ArrayList<>();
		for (int id : new int[] { 2, 3 }) {
			Dialog dialog = shadowOf(controller.get()).getDialogById(id);
			if (dialog != null && dialog.isShowing())
				showing.add(id);
		}
		controller.recreate();
		for (int id : showing)
			controller.get().showDialog(id);
		Host.run();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void recreationRestartsLookupThenKeepsDialog() throws Exception {
		StringBuilder description = new StringBuilder();
		// Eighty lines give the dialog enough text to scroll 120 pixels.
		for (int i = 0; i < 80; i++)
			description.append("Line ").append(i).append('\n');
		ActivityController<Audio451257> controller = launchStream(serve(200, "1,1,1,1,1,64,Song", true), description.toString());
		trackInfo(controller.get());
		Host.runUntil(() -> requests.get() == 1, 5000);
		// Recreating during the lookup shows the progress dialog again.
		assertTrue(rotate(controller) instanceof ProgressDialog);
		gate.countDown();
		Dialog dialog = infoDialog();
		// The second request shows that the recreated activity started the lookup again.
		assertEquals(2, requests.get());
		String title = text(dialog, R.id.title_text);
		assertTrue(title.endsWith("Song"));
		dialog.findViewById(R.id.scrollview).scrollTo(0, 120);
		Dialog restored = rotate(controller);
		// After the lookup finished, recreation builds a new dialog with the same title and the
		// same scroll position, without fetching again.
		assertTrue(restored != dialog && restored.isShowing());
		assertEquals(title, text(restored, R.id.title_text));
		assertEquals(120, restored.findViewById(R.id.scrollview).getScrollY());
	}

	@Test
	public void assetLookupRestartsWhileThePlaylistLoads() {
		ActivityController<Audio451257> controller = Host.launch(null);
		List<Runnable> held = new ArrayList<>();
		// Queued tasks are held and never run, so the lookup is still pending when the activity is
		// recreated.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		trackInfo(controller.get());
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The recreated screen has no playlist until the manager, still loading, hands it on
		RuntimeEnvironment.getApplication().getSharedPreferences("com.drasania.mp3.Audio451257.PlaylistManager", 0)
			.edit().putString("STATUS", "LOADING").commit();
		rotate(controller);
		// The lookup starts again on the recreated activity and shows the asset's title once the
		// playlist arrives.
		assertEquals("Morning Tone", text(infoDialog(), R.id.title_text));
	}

	@Test
	public void parserKeepsCommasAndRefusesShortOrMalformedBodies() {
		// Commas after the sixth field stay part of the song title.
		assertEquals("A, B, C", OnlineMetadataTask.parse("<html><body>1,1,2,3,1,64,A, B, C</body></html>").getSongTitle());
		// A body of only four fields gives the shared empty result.
		assertSame(TrackInfo.none(), OnlineMetadataTask.parse("<html><body>1,1,2,3</body></html>"));
		// A non-numeric first field is refused the same way; the page wrapper itself is not
		// required.
		assertSame(TrackInfo.none(), OnlineMetadataTask.parse("one,1,2,3,1,64,Song"));
	}
}

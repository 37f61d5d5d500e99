/*
 * Runs the audio cache end to end under Robolectric. A local HttpServer serves the playlist's
 * items, and the tests drive the launcher activity's item context menu through proxies. Host
 * delivers the recorded service starts and idles the looper until AudioCacheService and
 * AudioService reach the expected state. Downloads run on worker threads, so the tests wait for
 * them with Host.runUntil, and map files are read back through AudioCacheMap to check what was
 * saved. setUp resets the statically held maps and playlist and starts the server; tearDown stops
 * the server and its pool.
 */
package com.drasania.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	// Context menu groups of Audio451257
	static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, PLAY_FROM_CACHE = 14, PLAY_LIVE = 15,
		PAUSE = 16, STOP = 17, RESET = 18, REMOVE = 19;
	/**
	 * Served paths in playlist order, so a position indexes this array. Item 0 arrives in full, 1
	 * arrives too slowly to finish, 2 is typed as a live stream, 3 is served as HTML, and 4
	 * answers 404.
	 */
	static final String[] NAMES = {"song.mp3", "slow.mp3", "live", "page.mp3", "missing.mp3"};
	/**
	 * A key on port 1, which the server never listens on; the tests put it into maps directly
	 * instead of downloading it.
	 */
	static final String OLD = "http://127.0.0.1:1/old.mp3";

	HttpServer server;
	/**
	 * Handlers run on a cached pool, so the slow response, which streams for about 20 s, never
	 * holds up other requests; shutdownNow in tearDown interrupts it.
	 */
	ExecutorService executor = Executors.newCachedThreadPool();
	String base;
	ActivityController<Audio451257> controller;
	Audio451257 activity;

	@Before
	public void setUp() throws IOException {
		// Marks external storage as mounted read-write, the state StorageUtils.isAvailable
		// accepts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// These registrations and the current playlist are set through static calls, so they are
		// reset here to keep one test's state out of the next.
		AudioCacheService.registerMap("audio_cache.dat", null);
		AudioCacheService.registerMap("Audio451257_cache.dat", null);
		Audio451257_PlaylistManager.setCurrentPlaylist(null);
		// song: 20000 bytes of audio; slow: 1000 bytes every 50 ms; page: HTML; missing: 404
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(executor);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean slow = path.startsWith("/slow");
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
			// A length of 0 makes the response chunked, so the slow body can be written piece by
			// piece. Every other response declares exactly 20000 bytes, which is the file size the
			// download test checks. A 404 still sends its body.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, slow ? 0 : 20000);
			try (OutputStream out = exchange.getResponseBody()) {
				// The slow path makes 400 writes of 1000 bytes with 50 ms pauses, that is 400000
				// bytes over about 20 s. Every other path makes one 20000-byte write with no
				// pause.
				for (int i = 0; i < (slow ? 400 : 1); i++) {
					out.write(new byte[slow ? 1000 : 20000]);
					out.flush();
					Thread.sleep(slow ? 50 : 0);
				}
			} catch (IOException | InterruptedException e) {
				// The client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
		executor.shutdownNow();
	}

	// Launches the activity and shows it a playlist of the served items, as the manager does
	void launch() {
		// Host.launch starts fresh service instances and a fresh LocalBroadcastManager before the
		// activity is created.
		controller = Host.launch(null);
		activity = controller.get();
		List<AudioItem> items = new ArrayList<>();
		for (String name : NAMES) {
			AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
			item.fileName = base + name;
			item.title = name;
			// Only "live" is typed LIVE_STREAM, which is why its menu can offer PLAY_LIVE.
			item.type = name.equals("live") ? AudioItem.AudioItemType.LIVE_STREAM : AudioItem.AudioItemType.URL;
			items.add(item.build());
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
		builder.items = items;
		builder.identifier = builder.playlistId = "cache-test";
		Audio451257_PlaylistManager.setCurrentPlaylist(builder.build());
		// Host.run idles the main looper so that LocalBroadcastManager delivers this broadcast
		// before launch returns.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.drasania.mp3.Audio451257.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		Host.run();
	}

	String uri(int position) {
		return base + NAMES[position];
	}

	AudioCacheService cache() {
		return Host.service(AudioCacheService.class);
	}

	// The groups of the item's context menu
	List<Integer> menu(int position) {
		// A proxy ContextMenu records the group id, the first argument, of each four-argument add
		// call and returns null for everything else. This reads the menu the activity builds
		// without a real view.
		List<Integer> groups = new ArrayList<>();
		activity.onCreateItemMenu((ContextMenu)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
			(proxy, method, args) -> {
				if (method.getName().equals("add") && args.length == 4)
					groups.add((Integer)args[0]);
				return null;
			}), position);
		return groups;
	}

	// Picks an action that the item's context menu offers
	void pick(int position, int group) {
		// Fails with the offered groups in the message when the action is not on the menu, so a
		// test cannot pick an action the user wouldn't see.
		assertTrue(group + " in " + menu(position), menu(position).contains(group));
		// The proxy MenuItem answers getGroupId with the action and getItemId with the list
		// position, which is how the activity learns which item was picked.
		activity.onContextItemSelected((MenuItem)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MenuItem.class},
			(proxy, method, args) -> method.getName().equals("getGroupId") ? group : method.getName().equals("getItemId") ? position : null));
		Host.run();
	}

	String download(int position) {
		pick(position, DOWNLOAD);
		// Waits up to 10 s for the worker-thread download, then returns the path the service
		// recorded.
		assertTrue(Host.runUntil(() -> cache().isCached(uri(position)), 10000));
		return cache().getPath(uri(position));
	}

	// Is the item cached in the map saved under the given name?
	boolean saved(String name, String uri) {
		// Reads the map straight from the file, apart from the service's memory, so it shows what
		// a restart would find; a missing or unreadable file counts as not cached.
		try (DataInputStream in = new DataInputStream(new FileInputStream(RuntimeEnvironment.getApplication().getFileStreamPath(name)))) {
			AudioCacheMap map = new AudioCacheMap(null);
			map.load(in);
			return map.isCached(uri);
		} catch (IOException e) {
			return false;
		}
	}

	// Writes a map file whose one item, OLD, holds the given value
	void saveMap(String name, int value) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setValue(OLD, value);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(RuntimeEnvironment.getApplication().getFileStreamPath(name)))) {
			map.save(out);
		}
	}

	String[] cacheFolder() {
		// File.list gives null rather than an empty array when the folder doesn't exist, so the
		// empty-folder assertions also require the folder to exist.
		return new File(cache().cacheMap.getDirectory()).list();
	}

	@Test
	public void downloadLandsInTheCacheFolderAndIsSaved() {
		launch();
		String path = download(0);
		assertEquals(cache().cacheMap.getDirectory(), new File(path).getParent());
		// 20000 is the Content-Length the server declares for song.mp3.
		assertEquals(20000, new File(path).length());
		assertTrue(Host.runUntil(() -> saved("audio_cache.dat", uri(0)), 5000));
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile() {
		launch();
		pick(0, DOWNLOAD_AND_PLAY);
		AudioService audio = Host.service(AudioService.class);
		// Playback begins only once the download has finished, and isStreaming being false shows
		// it played the local file.
		assertTrue(Host.runUntil(() -> audio.isPlaying() && uri(0).equals(audio.getCurrentItem().uri), 10000));
		assertTrue(cache().isCached(uri(0)));
		assertFalse(audio.isStreaming());
	}

	@Test
	public void cancelLeavesNoFile() {
		launch();
		pick(1, DOWNLOAD);
		// The slow item needs about 20 s, so it is still DOWNLOADING when the cancel arrives.
		assertTrue(Host.runUntil(() -> cache().getItem(uri(1)).state == CacheItem.CacheState.DOWNLOADING, 5000));
		pick(1, CANCEL);
		assertTrue(Host.runUntil(() -> cache().getItem(uri(1)).state == CacheItem.CacheState.CANCELLED, 5000));
		assertFalse(cache().isCached(uri(1)));
		// A partial file must not be left behind after cancelling.
		assertArrayEquals(new String[0], cacheFolder());
	}

	@Test
	public void removeFromCacheDeletesTheFile() {
		launch();
		String path = download(0);
		pick(0, REMOVE);
		assertTrue(Host.runUntil(() -> !cache().isCached(uri(0)), 5000));
		assertFalse(new File(path).exists());
	}

	@Test
	public void playPauseStopResetAndPlayLiveFromTheMenu() {
		launch();
		download(0);
		AudioService audio = Host.service(AudioService.class);
		pick(0, PLAY_FROM_CACHE);
		assertTrue(Host.runUntil(() -> audio.isPlaying() && uri(0).equals(audio.getCurrentItem().uri), 5000));
		assertFalse(audio.isStreaming());
		pick(0, PAUSE);
		assertTrue(Host.runUntil(audio::isPaused, 5000));
		pick(0, STOP);
		assertTrue(Host.runUntil(audio::isStopped, 5000));
		// Sets a value of 1234 so that RESET has something to bring back to 0.
		cache().setItemValue(uri(0), 1234);
		pick(0, RESET);
		assertEquals(0, cache().getItem(uri(0)).value);
		pick(2, PLAY_LIVE);
		assertTrue(Host.runUntil(() -> audio.isPlaying() && audio.isStreaming() && uri(2).equals(audio.getCurrentItem().uri), 5000));
	}

	@Test
	public void mapSurvivesARestartAndTakesInTheOldFile() throws IOException {
		// Plants an old map file holding OLD with value 42 before the activity starts.
		saveMap("Audio451257_cache.dat", 42);
		launch();
		// Launching takes in the old file and deletes it.
		assertTrue(Host.runUntil(() -> !activity.getFileStreamPath("Audio451257_cache.dat").exists(), 5000));
		download(0);
		// An empty savingFilename means no save is in progress, so the file on disk is complete
		// before the restart.
		assertTrue(Host.runUntil(() -> saved("audio_cache.dat", uri(0)) && "".equals(field(cache(), "savingFilename")), 5000));
		// Restart: the app's process and its memory go away, the files stay
		controller.pause().stop().destroy();
		cache().onDestroy();
		// Dropping the registered map means the relaunch can only learn from audio_cache.dat.
		AudioCacheService.registerMap("audio_cache.dat", null);
		launch();
		// Both the downloaded item and the 42 from the old file have to come back from the saved
		// map.
		assertTrue(Host.runUntil(() -> cache().isCached(uri(0)) && cache().getItem(OLD).value == 42, 5000));
	}

	@Test
	public void loadCacheMakesTheGivenFileCurrent() throws IOException {
		saveMap("loaded.dat", 7);
		// Starts the services without an activity; runUntil's run delivers the LOAD_CACHE start.
		Host.start();
		RuntimeEnvironment.getApplication().startService(new Intent("com.drasania.mp3.AudioCache.action.LOAD_CACHE", null,
				RuntimeEnvironment.getApplication(), AudioCacheService.class).putExtra("com.drasania.mp3.extra.FILENAME", "loaded.dat"));
		// An empty loadingFilename means the load has finished, not merely that it has begun.
		assertTrue(Host.runUntil(() -> "loaded.dat".equals(cache().currentFilename) && cache().getItem(OLD).value == 7
			&& "".equals(field(cache(), "loadingFilename")), 5000));
	}

	@Test
	public void htmlOr404EndsInError() {
		launch();
		pick(3, DOWNLOAD);
		// Both downloads run at once, and each must end in ERROR with nothing left in the folder.
		pick(4, DOWNLOAD);
		assertTrue(Host.runUntil(() -> cache().getItem(uri(3)).state == CacheItem.CacheState.ERROR
			&& cache().getItem(uri(4)).state == CacheItem.CacheState.ERROR, 5000));
		assertFalse(cache().isCached(uri(3)) || cache().isCached(uri(4)));
		assertArrayEquals(new String[0], cacheFolder());
	}

	@Test
	public void comingBackUncachesAnItemWhoseFileIsGone() {
		launch();
		String path = download(0);
		// Deletes the file while the activity is stopped; restart and resume then have to notice
		// that the file is gone.
		controller.pause().stop();
		assertTrue(new File(path).delete());
		controller.restart().resume();
		assertTrue(Host.runUntil(() -> !cache().isCached(uri(0)), 5000));
	}

	@Test
	public void mapMergesAndRoundTrips() throws IOException {
		// Map has a=1; other has a=2 and b cached at /elsewhere/b.mp3. After merge, save and load,
		// a keeps map's 1, b stays cached, and b's path becomes b.mp3 inside map's directory.
		AudioCacheMap map = new AudioCacheMap(null);
		AudioCacheMap other = new AudioCacheMap(null);
		map.setValue("a", 1);
		other.setValue("a", 2);
		other.setPath("b", "/elsewhere/b.mp3");
		other.setCached("b", true);
		map.merge(other);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		map.save(new DataOutputStream(bytes));
		AudioCacheMap loaded = new AudioCacheMap(null);
		loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(1, loaded.getItem("a").value);
		assertTrue(loaded.isCached("b"));
		assertEquals(new File(map.getDirectory(), "b.mp3").getPath(), loaded.getPath("b"));
	}

	@Test
	public void alreadyInCacheCountsNoDownload() throws Exception {
		Host.start();
		AudioCacheService service = cache();
		// Makes an empty file at the service's own path and marks it cached. startDownload then
		// returns true while starting no download and showing no foreground notification.
		String path = service.cacheMap.createPath(OLD);
		new File(path).getParentFile().mkdirs();
		assertTrue(new File(path).createNewFile());
		service.cacheMap.setPath(OLD, path);
		service.cacheMap.setCached(OLD, true);
		assertTrue(service.startDownload(OLD));
		assertEquals(0, field(service, "activeDownloads"));
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void changeWhileSavingStaysUnsaved() throws Exception {
		Host.start();
		AudioCacheService service = cache();
		// The short pause puts the change strictly after the save began, so the change time cannot
		// equal the save time and the map counts as still unsaved.
		service.save("audio_cache.dat");
		Thread.sleep(5);
		service.setItemValue(OLD, 5);
		assertTrue(Host.runUntil(() -> "".equals(field(service, "savingFilename")), 5000));
		assertTrue((long)field(service, "lastSaveTime") > 0);
		assertTrue((long)field(service, "lastChangeTime") > (long)field(service, "lastSaveTime"));
	}

	@Test
	public void updaterMarksTheItemCachedInAnotherMapsFile() {
		Host.start();
		// The path comes from the service's map, but the updater is told to write other.dat, a
		// file for which no map is registered.
		String path = cache().cacheMap.createPath(OLD);
		RuntimeEnvironment.getApplication().startService(new Intent("com.drasania.mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
				RuntimeEnvironment.getApplication(), AudioCacheUpdater.class)
			.putExtra("com.drasania.mp3.extra.AUDIO_CACHE_FILENAME", "other.dat")
			.putExtra("com.drasania.mp3.extra.KEY", OLD)
			.putExtra("com.drasania.mp3.extra.PATH", path));
		assertTrue(Host.runUntil(() -> saved("other.dat", OLD), 5000));
	}

	/**
	 * Reads a field declared on the object's own class, not inherited ones, and returns it boxed;
	 * callers compare it with equals or cast it to long.
	 */
	static Object field(Object object, String name) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}

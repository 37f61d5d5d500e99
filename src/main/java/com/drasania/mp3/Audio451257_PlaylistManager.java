/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A playlist that loads or expands
 * successfully is kept in a static field shared by every instance. Expand and save act on that
 * field, so a load or setCurrentPlaylist must come first. Each step writes its status to shared
 * preferences, which the static query methods read back from any context. Cancel requests are
 * handled on the main thread in onStartCommand, ahead of the queue, by flagging the in-progress
 * file or expander through volatile fields that the worker checks after each step.
 */
package com.drasania.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.drasania.mp3.Playlist.PlaylistExpander;
import com.drasania.mp3.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio451257_PlaylistManager extends IntentService {
	
	/**
	 * 86400 * 1000 = 86,400,000 ms, which fits in an int and widens to the long default read at
	 * the load step.
	 */
	static final int DEFAULT_PLAYLIST_MAX_AGE = 86400 * 1000; // 1 day
	
	/**
	 * Static, so it outlives a single service instance while the process lives; it is read by
	 * expand and save and replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	/**
	 * Set in onCreate; every broadcast in this class goes through it, so only receivers registered
	 * in this process hear them.
	 */
	private LocalBroadcastManager broadcastManager;

	
	public Audio451257_PlaylistManager() {
		super("Audio451257_PlaylistManager");
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// While saving, the file being written keeps its state rather than being marked cancelled;
		// a running expander is still cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.state == PlaylistFile.FileStatus.LOADING || playlistFile.state == PlaylistFile.FileStatus.SAVING))
				playlistFile.state = PlaylistFile.FileStatus.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.state == PlaylistExpander.ExpandStatus.PENDING || playlistExpander.state == PlaylistExpander.ExpandStatus.RUNNING))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// earlier work is still running; the cancel intent is then queued too, but onHandleIntent
		// has no branch for it.
		if (intent != null) {
			String action = intent.getAction();
			if (Audio451257_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Never reset, so later queued loads and expands in this same instance also report
				// cancellation.
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = PlaylistFile.FileStatus.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A zero or negative max age turns off the staleness check in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);
				Playlist playlist = null;
				// A missing or empty filename fails at once; the error broadcast carries a
				// filename only when it is non-null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load because a cancel can arrive from the main
				// thread while it runs; it takes precedence over a playlist that did load.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
					broadcastManager.sendBroadcast(i);
				}
				else {
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status the load left: STALE, NOT_FOUND or ERROR_LOADING.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.playlistId;
					// All four ids default to 0 when absent, so the caller must supply real
					// string-array ids for getStringArray to succeed.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, since "".equals(null) is false;
					// savePlaylist then rejects it and broadcasts ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.playlistId);
						return;
					}
					else
						playlist = expandPlaylist(currentPlaylist, filesResId, titlesResId, descriptionsResId, tracktypesResId);
					// Checked again after the expand, since onStartCommand may cancel the expander
					// mid-run.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told before listeners get the broadcast, and the
						// optional save runs only after that broadcast, sending its own SAVED or
						// error broadcast.
						AudioService.onPlaylistExpanded(playlist);
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(i);
						if (save)
							savePlaylist(playlist, filename);
						return;
					}
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// Reached when nothing has been loaded yet, so the error has neither filename nor
				// playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

		}
		return;
	}
	
	
	private Playlist expandPlaylist(Playlist loadedPlaylist, int filesResId, int titlesResId, int descriptionsResId, int tracktypesResId) {
		if (loadedPlaylist != null) {
			Resources res = getResources();
			if (res != null) {
				// Kept in a field so onStartCommand and onDestroy can cancel it; the loaded
				// playlist's metadata is copied across before the arrays are expanded and built
				// into a new playlist.
				playlistExpander = new PlaylistExpander(loadedPlaylist.playlistId, loadedPlaylist.identifier);
				if (playlistExpander != null) {
					final String[] files = res.getStringArray(filesResId);
					final String[] titles = res.getStringArray(titlesResId);
					final String[] descriptions = res.getStringArray(descriptionsResId);
					final String[] trackTypes = res.getStringArray(tracktypesResId);
					playlistExpander.title = loadedPlaylist.title;
					playlistExpander.artwork = loadedPlaylist.artwork;
					playlistExpander.description = loadedPlaylist.description;
					playlistExpander.category = loadedPlaylist.category;
					playlistExpander.trigger = loadedPlaylist.trigger;
					playlistExpander.shuffleMode = loadedPlaylist.shuffleMode;
					playlistExpander.repeatMode = loadedPlaylist.repeatMode;
					return playlistExpander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return null;
	}
	
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Captured before loading, so the time the load takes does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load returns null and leaves the status as LOADING; the caller then
				// sees the cancellation and sets CANCELLED_LOADING.
				if (playlistFile.isCancelled() || playlistFile.state == PlaylistFile.FileStatus.FAILED) {
					if (playlistFile.state == PlaylistFile.FileStatus.FAILED)
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				final long diff = now - playlistFile.timestamp;
				// A timestamp in the future also counts as stale. With maxAge 86,400,000 and a
				// file written 90,000,000 ms ago, diff exceeds maxAge and the result is STALE.
				if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = new Playlist(playlistFile, this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.state = PlaylistFile.FileStatus.SAVING;
				DataOutputStream stream = null;
				try {
					// MODE_PRIVATE writes to the app's private files directory, replacing any file
					// of the same name.
					stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					playlistFile.write(stream);
					playlistFile.state = PlaylistFile.FileStatus.DONE;
				}
				catch (IOException e) {
					// The file is marked FAILED, then the exception is rethrown so the outer catch
					// falls through to ERROR_SAVING.
					playlistFile.state = PlaylistFile.FileStatus.FAILED;
					throw e;
				}
				finally {
					// Flush runs before close, and close still runs if flush throws; an
					// IOException from either also ends in ERROR_SAVING.
					if (stream != null) {
						try {
							stream.flush();
						}
						finally {
							stream.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(ACTION_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so the new status is stored before the next step runs.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor;
		if (prefs != null) {
			prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Only setStatus writes this key, always with an enum name, so valueOf gets a valid
			// constant back.
			st = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return st;
	}
	
	
	/**
	 * These helpers read the stored status, so callers need only a context and no bound service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus st = getStatus(contextWrapper);
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus st = getStatus(contextWrapper);
		return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
	}
	
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio451257_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes the load accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status as it stands when the error is sent; filename and playlist id are
		// added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	
	/**
	 * Shared by the incoming command actions and the outgoing broadcast actions below, and the
	 * prefs name is taken from it.
	 */
	private static final String ACTION_PREFIX = "com.drasania.mp3.Audio451257.PlaylistManager.";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	/**
	 * This is the action prefix without its trailing dot:
	 * "com.drasania.mp3.Audio451257.PlaylistManager".
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	

	/**
	 * Extras use their own key prefix, separate from the action prefix.
	 */
	public static final String EXTRA_PREFIX = "com.drasania.mp3.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Sent locally with CATEGORY_DEFAULT added; the error broadcast carries the status name in
	 * EXTRA_STATUS.
	 */
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
}

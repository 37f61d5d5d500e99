/*
 * Runs a music screen that shows a playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of tracks. The playlist
 * is either built at once from four string-array resources or, when it is expandable, loaded or
 * expanded by Audio451257_PlaylistManager, which answers with local broadcasts that
 * PlaylistManagerReceiver applies. onStart binds both services and registers the receivers, and
 * onStop undoes all of it; the connection callbacks hand the playlist to the service, start any
 * pending auto-play and launch CacheSyncTask to correct cache states. Shuffle and repeat modes are
 * stored in a shared preferences file and copied to both the displayed playlist and the service's
 * queue. Item context menus lead to downloads, a track info dialog filled by metadata tasks, and a
 * permission flow that ends in SetRingtoneService.
 */
package com.drasania.mp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * PlaylistAdapter is built with this activity as its context, item click listener and context menu
 * listener, so onItemClick and onCreateItemMenu are called back from the list rows.
 */
public class Audio451257 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean initialised = true;
	/**
	 * Static, so one checker serves every instance of this screen; checkActivityState passes it
	 * this activity and the string "none".
	 */
	private static AndromoActivity.StateChecker activityHelper = new AndromoActivity.StateChecker();

	@Override
	protected final boolean checkActivityState() {
		return activityHelper.check(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Audio451257_activity_title);
	}

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId, and the share
	 * paths pass it to AppInfo.getAppName when no track text could be built.
	 */
	int fallbackResId = -1;

	@Override
	protected final void setContentLayout() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all three receivers through this manager,
		// and onStop unregisters them through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio451257_activity_title);
		
		// Inflate the music controls.
		ViewStub controlsStub = this.findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id written in the music_controls layout
			// instead of taking the stub's id.
			controlsStub.setInflatedId(View.NO_ID);
			View inflatedView = controlsStub.inflate();
			if (inflatedView == null)
				controlsStub.setVisibility(View.GONE);
		}

		// Get controls that are displayed in the activity.
		if (playButton == null)
			playButton = this.findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = this.findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = this.findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = this.findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The recycler is assumed to be in audio_main; a missing view would fail here, and
		// playTrack and several handlers dereference it later as well.
		recyclerView = this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackResId == -1)
			fallbackResId = AppInfo.getAppNameResId(this);

		boolean showingTrackInfo;

		// The local flag becomes true also when a track info lookup was in progress (a saved
		// pendingItem), while the field keeps only whether the result dialog was open. Both feed
		// the age limit passed to loadPlaylist below. Every key read here must match the key
		// written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			// Puts the restored title back into the title view and into statusText, which later
			// title logic compares against the no_track string.
			if (statusText != null)
				setTrackTitle(this.statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingTrackInfo = false;
		}

		// Check if we have been launched from a notification.
		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 means there is no track to start automatically. The index is used up by
			// refreshPlaylistView or by the service connection, once both a playlist and the
			// service exist. A recreated screen takes the index it saved, not the extra again.
			pendingAutoPlayIndex = (savedInstanceState != null) ? savedInstanceState.getInt("AutoPlayTrack", -1)
				: intent.getIntExtra("AutoPlayTrack", -1);
		}

		pendingAutoPlay = false;

		// When the manager is already loading or expanding, a result broadcast is on its way, so
		// no new load or build is started.
		if (!Audio451257_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this);
			if (this.playlistExpandable) {
				// Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when
				// this flag is false.
				this.needRefreshAction = true;
				// When the restored state has the track info dialog open or a track info lookup
				// pending, the age limit is 0. Otherwise a saved playlist file up to the manager's
				// default age (one day) is accepted.
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? Audio451257_PlaylistManager.DEFAULT_PLAYLIST_MAX_AGE : 0L);
			} else {
				// Use the playlist defined by the resource files.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same identifier is set in expandPlaylist; the two must stay equal for
				// playlists from either path to be treated as the same list.
				builder.identifier = "Audio451257/playlist_877847_757457_451257";
				builder.expandStatus = Playlist.PlaylistBuilder.ExpandStatus.LOADING;

				Resources resources = this.getResources();
				String[] arrayFilenames = resources.getStringArray(R.array.Audio451257_track_files);
				String[] arrayTitles = resources.getStringArray(R.array.Audio451257_track_titles);
				String[] arrayDescriptions = resources.getStringArray(R.array.Audio451257_track_descriptions);
				String[] arrayTypes = resources.getStringArray(R.array.Audio451257_track_types);
				// items stays null unless all four arrays exist and have equal length; for example
				// 3 file names, 3 titles, 3 descriptions and 2 types give a playlist with no
				// items, yet it is still stamped and marked LOADED.
				builder.items = null;
				builder.expandStatus = Playlist.PlaylistBuilder.ExpandStatus.LOADING;
				buildItems: {
					if ((arrayFilenames != null) && (arrayTitles != null) && (arrayDescriptions != null) && (arrayTypes != null) &&
						(arrayFilenames.length == arrayTitles.length) &&
						(arrayFilenames.length == arrayDescriptions.length) &&
						(arrayFilenames.length == arrayTypes.length)) {

						builder.items = new ArrayList<>(arrayFilenames.length);
						for (int i = 0, n = arrayFilenames.length; i < n; ++i) {
							// A break out of buildItems skips the timestamp and LOADED status at
							// the end of the block, leaving the builder at LOADING.
							if (builder.expandStatus == Playlist.PlaylistBuilder.ExpandStatus.CANCELLED)
								break buildItems;
							String filename = arrayFilenames[i];
							String type = arrayTypes[i];
							// valueOf throws IllegalArgumentException when a type string is not
							// the exact name of an AudioItemType constant, and nothing here
							// catches it, so one bad entry in the types array stops onCreate.
							AudioItem.AudioItemType itemType = AudioItem.AudioItemType.valueOf(type);
							AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
							itemBuilder.fileName = filename;
							itemBuilder.title = arrayTitles[i];
							itemBuilder.description = arrayDescriptions[i];
							itemBuilder.type = itemType;
							AudioItem audioItem = itemBuilder.build();
							builder.items.add(audioItem);
						}
					}
					builder.timestamp = System.currentTimeMillis();
					builder.expandStatus = Playlist.PlaylistBuilder.ExpandStatus.LOADED;
				}

				builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
				// Modes come from the shared preferences file, so a freshly built playlist starts
				// with the user's last shuffle and repeat choice.
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				// The class name becomes the playlist id that the download-and-play context action
				// sends to the service as PLAYLIST_ID.
				builder.playlistId = this.getClass().getName();

				this.currentPlaylist = builder.build();
				// During a first onCreate the service is not bound yet, so refreshPlaylistView
				// only sets up the adapter; a pending auto-play is then started from
				// onServiceConnected.
				this.refreshPlaylistView();
			}
		} else {
			// A fresh start recomputes whether the playlist is expandable; a recreated screen
			// keeps the flags restored above.
			if (savedInstanceState == null)
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
			// The menu usually does not exist yet, in which case showRefreshProgress only sets
			// startProgressWhenReady for onCreateOptionsMenu.
			if (Audio451257_PlaylistManager.isExpanding(this))
				this.showRefreshProgress();
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdBanner.show(this, this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 derives the colors from the toolbar theme.
		this.applyThemeColors(-1);
	}

	/**
	 * Both start as a translucent white and are replaced by applyThemeColors.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * -1 selects the toolbar theme color; because opaque white is also -1 as an int, that color
	 * cannot be passed explicitly. The inactive color is derived from the active one, or equals it
	 * when no toolbar theme is set.
	 */
	private void applyThemeColors(int activeColor) {
		if (activeColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				this.activeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		} else
			this.activeColor = activeColor;
		this.inactiveColor = this.activeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			this.inactiveColor = ThemeUtils.getInactiveControlColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);

		ImageView iv = this.findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		iv = this.findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		
		TextView tv = this.findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(this.activeColor);
		tv = this.findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(this.activeColor);
		iv = this.findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		iv = this.findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start with the inactive tint; updateModeIndicators later gives the
		// icon that matches an active mode the active tint.
		iv = this.findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		iv = this.findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

		tv = this.findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(this.activeColor);
	}
	
	private int controlsColor;
	private String statusText;

	@Override
	protected final void onThemeColorsChanged(int controlsColor, int activeColor) {
		if (controlsColor != -1) {
			this.controlsColor = controlsColor;
			LinearLayout layout = this.findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.controlsColor);
		}
		this.applyThemeColors(activeColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	private StreamType streamType = StreamType.STREAM;

	@Override
	protected void onStart() {
		super.onStart();

		// Read again on every start, so a stream type changed elsewhere takes effect when the user
		// returns.
		this.streamType = PodcastPreferences.getStreamType(this);

		// bindRequested stops a second bind while the first is still connecting; serviceBound
		// becomes true only in onServiceConnected, and playTrack sets bindRequested too when it
		// binds.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.drasania.mp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.drasania.mp3.extra.PLAYER_TYPE", 0);
			this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			Intent intent = new Intent("com.drasania.mp3.AudioCache.action.START", null, this, AudioCacheService.class);
			// Started as well as bound, so that downloads go on when the screen is left.
			this.startService(intent);
			this.bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start and set back to null in onStop,
		// so start and stop must stay paired.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drasania.mp3.broadcast.STATE_CHANGED");
			filter.addAction("com.drasania.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.drasania.mp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.drasania.mp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.drasania.mp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drasania.mp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.drasania.mp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drasania.mp3.Audio451257.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.drasania.mp3.Audio451257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.drasania.mp3.Audio451257.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.drasania.mp3.Audio451257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.drasania.mp3.Audio451257.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
		}

		// Before the service connects, or while it plays another playlist, this shows the stopped
		// controls; onServiceConnected repeats the update once the service is known.
		this.updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are reconsidered: an EXPANDED status starts a new expansion, a
		// SAVED status reloads the file with the one-day age limit, and other states do nothing.
		if (this.playlistExpandable) {
			AdBanner.refresh();
			PlaylistStatus status = Audio451257_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(Audio451257_PlaylistManager.DEFAULT_PLAYLIST_MAX_AGE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the first fully visible row so refreshPlaylistView can scroll back to it later.
		this.savePlaylistState();
		this.retainingInstance = false;
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdBanner.show(this, this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Skipped while the manager is saving or expanding; savePlaylistToFile hands over
		// currentPlaylist through a static setter, so a second save started now could replace the
		// playlist the manager is still using.
		if (this.playlistExpandable && !Audio451257_PlaylistManager.isSavingOrExpanding(this))
			this.savePlaylistToFile();
		
		// Cancelling with interrupt stops the background loop, which checks isCancelled before
		// each item, and onPostExecute skips the list redraw for a cancelled task.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Both flags are cleared so the next onStart binds again; the audioService reference
		// itself is kept until onDestroy.
		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		// onStart always binds the cache, so its bind is released whether or not it connected.
		this.unbindService(this.cacheServiceConnection);
		this.cacheBound = false;

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// The views are looked up again on the next update; setting seekBar to null also ends the
		// progressRunnable chain at its next tick.
		this.titleText = null;
		this.seekBar = null;

		this.hideRefreshProgress();
	}

	MetadataTask metadataTask;

	@Override
	protected void onDestroy() {
		// Cancelling the lookup and clearing pendingItem keeps a late result from opening a dialog
		// on a destroyed activity.
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	private boolean retainingInstance;
	boolean showingTrackInfo;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set only during a configuration change, after onPause has already cleared it; the next
		// onPause clears it again.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	int trackInfoScrollY;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A non-null pendingItem means a lookup was in progress; onCreate reads it back and treats
		// the track info as showing, which makes loadPlaylist use an age limit of 0.
		if (this.pendingItem != null)
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// Saving the auto-play index keeps a recreated screen from starting the intent's track a
		// second time after it was already consumed.
		outState.putInt("AutoPlayTrack", this.pendingAutoPlayIndex);

		// Save the scroll position of the track info dialog.
		if (this.showingTrackInfo && (this.trackInfoView != null)) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resources
	 * and save it afterwards.
	 */
	private void expandPlaylist() {
		// The manager gets a playlist holding only identifier, trigger, modes and id through a
		// static setter, plus the resource ids of the four track arrays in the intent. It is told
		// to write the result to the same JSON file that loadPlaylist reads, and its answer
		// arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
		Intent intent = new Intent("com.drasania.mp3.Audio451257.PlaylistManager.action.EXPAND", null,
			this.getApplicationContext(), Audio451257_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.identifier = "Audio451257/playlist_877847_757457_451257";
		builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.playlistId = this.getClass().getName();
		Audio451257_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.drasania.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio451257_track_files);
		intent.putExtra("com.drasania.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio451257_track_titles);
		intent.putExtra("com.drasania.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio451257_track_descriptions);
		intent.putExtra("com.drasania.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio451257_track_types);
		intent.putExtra("com.drasania.mp3.PlaylistManager.extra.FILENAME", "Audio451257_playlist.json");
		intent.putExtra("com.drasania.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshProgress();
	}

	protected LinearLayoutManager layoutManager;

	private Playlist currentPlaylist;

	private static final String ARG_LIST_INDEX = "listIndex";

	protected RecyclerView recyclerView;
	private boolean playlistExpandable;

	/**
	 * The adapter is created once, with this activity in all three listener roles, and afterwards
	 * only receives the new playlist. The list scrolls to the row index stored by
	 * savePlaylistState, or row 0 when none was stored. Auto-play runs only when both a playlist
	 * and a bound service exist, and the index is used up even when nothing plays.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null)
			return;

		if (this.recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.currentPlaylist);
			this.recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(this.currentPlaylist);
		}

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(ARG_LIST_INDEX, 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(index);
		}

		if ((this.currentPlaylist != null) && (this.audioService != null)) {
			if (this.pendingAutoPlayIndex >= 0) {
				boolean samePlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
				// Since && binds tighter than ||, this reads stopped or (paused and a different
				// playlist). Example: index 3 with the service paused on this same playlist does
				// not restart playback, yet the index is still reset to -1.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
					this.playTrack(this.pendingAutoPlayIndex);
				this.pendingAutoPlayIndex = -1;
			} else {
				if (!this.pendingAutoPlay)
					return;
				boolean samePlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
					this.playTrack(0);
			}
			this.pendingAutoPlay = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
		// removed, are ignored.
		if (position < 0)
			return;
		
		this.playTrack(position);
	}

	/**
	 * The selection moves even when nothing can be played. Playback needs an item at that index
	 * and a service reference; the service gets the playlist, queue index 0, resuming off, and a
	 * play intent carrying the index. When not bound, the same intent binds the service and the
	 * controls are updated from onServiceConnected.
	 */
	private void playTrack(int newIndex) {
		if (this.currentPlaylist != null)
			this.currentPlaylist.setCurrentIndex(newIndex);
	
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (adapter.playlist != null) ? adapter.playlist.getItem(newIndex) : null;
		}
	
		if ((audioItem != null) && (this.audioService != null)) {
			this.audioService.setPlaylist(this.currentPlaylist);
			this.audioService.queueIndex = 0;
			this.audioService.setResuming(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.drasania.mp3.extra.TRACK_INDEX", newIndex);
			this.startService(intent);
	
			this.titleText = null;

			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.updatePlaybackUi();
		}
	}

	private SharedPreferences getPrefs() {
		// Gets the preferences file shared by the audio activities.
		return this.getSharedPreferences("com.drasania.mp3.AudioActivity", Context.MODE_PRIVATE);
	}

	private static final String ARG_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * The mode goes to the service, the displayed playlist, the icon and the preferences file, in
	 * that order; commit writes synchronously, so getRepeatMode sees the new value at once. Menu
	 * paths pass a null message and so show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (this.audioService != null)
			this.audioService.setRepeatMode(repeatMode);
		if (this.currentPlaylist != null)
			this.currentPlaylist.repeatMode = repeatMode;
	
		this.updateRepeatIndicator(repeatMode);
	
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(ARG_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0))
			this.showToast(msg);
	}

	private static final String ARG_SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * The displayed playlist reshuffles itself, and the service's queue copies that order when it
	 * is empty or has as many items as the order has entries. Example: 10 displayed items and a
	 * 10-item queue share one order, while an 8-item queue shuffles itself. The order is copied
	 * into a new list so later changes to one playlist do not reach the other.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (this.currentPlaylist != null) {
			this.currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				this.currentPlaylist.shuffle();
		}
	
		// Use the shuffle order of the current playlist if it matches the playback queue.
		boolean useDisplayedShuffleOrder = false;
		Playlist playbackQueue = null;
		if (this.audioService != null)
			playbackQueue = this.audioService.getPlaylist();
		if (playbackQueue != null) {
			playbackQueue.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				Playlist displayedPlaylist = this.currentPlaylist;
				if ((displayedPlaylist != null) && (displayedPlaylist.shuffleOrder != null)) {
					if ((playbackQueue.items == null) || (playbackQueue.items.size() == 0)) {
						playbackQueue.shuffleOrder = new ArrayList<>(displayedPlaylist.shuffleOrder);
						useDisplayedShuffleOrder = true;
					} else if (displayedPlaylist.shuffleOrder.size() == playbackQueue.items.size()) {
						playbackQueue.shuffleOrder = new ArrayList<>(displayedPlaylist.shuffleOrder);
						useDisplayedShuffleOrder = true;
					}
				}
				if (!useDisplayedShuffleOrder)
					playbackQueue.shuffle();
			}
		}
	
		this.updateShuffleIndicator(shuffleMode);
	
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(ARG_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0))
			this.showToast(msg);
	}

	/**
	 * Gets the saved repeat mode.
	 * @return the repeat mode from the settings file, or from the playlist or service, or off.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			String value = prefs.getString(ARG_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}
		if (repeatMode == null) {
			if (this.currentPlaylist != null) {
				repeatMode = this.currentPlaylist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Works like getRepeatMode with SEQUENTIAL as the default; an unknown stored name makes
	 * valueOf throw, and the playlist and service fallbacks are reached only without a preferences
	 * object.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			String value = prefs.getString(ARG_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}
		if (shuffleMode == null) {
			if (this.currentPlaylist != null) {
				shuffleMode = this.currentPlaylist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaylistState() {
		// Save the position of the playlist.
		if (this.layoutManager != null) {
			// NO_POSITION, returned for an empty list or when no row is fully visible, is stored
			// as 0 so the restore scroll stays in range.
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(ARG_LIST_INDEX, index);
					if (this.currentPlaylist != null) {
						editor.putString("playerState", this.currentPlaylist.playerState.name());
						editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Options menu.

	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * The share item is forced into the action bar with its own icon, and the refresh item is kept
	 * only when needRefreshAction is set. Keeping the refresh item in refreshItem lets
	 * showRefreshProgress attach the spinner, and a spinner asked for before the menu existed is
	 * shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
				this.showRefreshProgress();
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.finishCreateOptionsMenu(menuInflater, menu);
	}

	/**
	 * Any shuffle mode other than SEQUENTIAL checks the on item, and any repeat mode other than
	 * ONE_TRACK or ALL_TRACKS checks the off item; the modes are read from the preferences each
	 * time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update the checked state of the shuffle and repeat mode items.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				int shuffleItemId = R.id.shuffle_mode_off;
				if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
					shuffleItemId = R.id.shuffle_mode_on;
				shuffleItem = subMenu.findItem(shuffleItemId);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}
							
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				repeatItem = subMenu.findItem(repeatItemId);
				if (repeatItem != null)
					repeatItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	private boolean showShareMenu = true;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.goto_current_track:
			// Jumps to the selected row, or shows a toast when there is no playlist or no
			// selection (index -1).
			if ((this.currentPlaylist != null) && (this.currentPlaylist.getCurrentIndex() != -1))
				this.layoutManager.scrollToPosition(this.currentPlaylist.getCurrentIndex());
			else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			this.savePlaylistState();
			this.expandPlaylist();
			handled = true;
			break;
		// The repeat items act only when a playlist is shown; without one they fall through to the
		// superclass.
		case R.id.repeat_mode_all:
			if (this.currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (this.currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			// Text comes first from the service's now-playing text, skipped when it equals the
			// no_track string, with a web link's address appended. Without a current service track
			// the shown playlist's selection is formatted instead. If the text is still empty, the
			// app name goes into listening_to.
			String text = "";
			if (this.audioService != null && this.audioService.hasCurrentTrack()) {
				String title = this.audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(this.getString(R.string.no_track)))
					text = this.getString(R.string.listening_to, title);
				AudioItem audioItem = this.audioService.getCurrentItem();
				if (audioItem != null && audioItem.isWebLink()) {
					if (text.length() > 0)
						text = text + " ";
					text = text + audioItem.uri;
				}
			} else {
				if ((this.currentPlaylist != null) && (this.currentPlaylist.getCurrentIndex() != -1)) {
					AudioItem audioItem = this.currentPlaylist.getCurrentItem();
					text = this.formatNowPlaying(audioItem);
				}
			}
			if (text.length() == 0) {
				String name = AppInfo.getAppName(this, this.fallbackResId);
				text = this.getString(R.string.listening_to, name);
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			this.startActivity(sendIntent);
			handled = true;
			break;
		// handled stays false for both shuffle items, so after the mode is set the item is also
		// passed to the superclass.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (this.audioService != null)
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			handled = true;
			break;
		default:
			handled = false;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Needs a bound service whose playlist isSameAs the shown one; the seek bar, the playback
	 * broadcasts and prev and next all depend on this test.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (this.audioService != null &&
			this.currentPlaylist != null &&
			this.currentPlaylist.isSameAs(this.audioService.getPlaylist()));
	}

	/**
	 * A context item carries its action in the group id and the list position in the item id, and
	 * onContextItemSelected decodes both, so these values must stay distinct from one another.
	 */
	private static final int RINGTONE_GROUP_ID = 1;
	private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int ALARM_SOUND_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	private static final int TRACK_INFO_GROUP_ID = 6;

	private static final int START_PLAYING_PROGRESSIVE_ID = 11;
	private static final int START_DOWNLOADING_FILE_ID = 12;
	private static final int CANCEL_DOWNLOAD_FILE_ID = 13;
	private static final int PLAY_FROM_CACHE_ID = 14;
	private static final int START_PLAYING_LIVE_ID = 15;
	private static final int PAUSE_TRACK_ID = 16;
	private static final int STOP_TRACK_ID = 17;
	private static final int RESET_CACHE_STATE_ID = 18;
	private static final int REMOVE_FROM_CACHE_ID = 19;

	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;

	@Override
	public final void onCreateItemMenu(ContextMenu menu, int position) {
		if ((this.currentPlaylist != null) && this.currentPlaylist.isValidIndex(position)) {
			AudioItem item = this.currentPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
				CacheItem cacheItem = (this.cacheService != null) ? this.cacheService.getItem(item.uri) : CacheItem.empty();
				if (item.isDownloadable() && !item.source.isLiveStream()) {
					if (cacheItem.cached) {
						menu.add(PLAY_FROM_CACHE_ID, position, 0, R.string.audio_context_menu_play_from_cache);
						menu.add(REMOVE_FROM_CACHE_ID, position, 0, R.string.audio_context_menu_remove_from_cache);
						menu.add(RESET_CACHE_STATE_ID, position, 0, R.string.audio_context_menu_reset_progress);
					} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
						menu.add(CANCEL_DOWNLOAD_FILE_ID, position, 0, R.string.audio_context_menu_cancel_download);
					} else {
						menu.add(START_DOWNLOADING_FILE_ID, position, 0, R.string.audio_context_menu_download);
						menu.add(START_PLAYING_PROGRESSIVE_ID, position, 0, R.string.audio_context_menu_download_and_play);
					}
				}
				if (item.source.isLiveStream())
					menu.add(START_PLAYING_LIVE_ID, position, 0, R.string.audio_context_menu_play_live);
				if (this.audioService != null && this.audioService.hasCurrentTrack() && this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position)) {
					menu.add(PAUSE_TRACK_ID, position, 0, R.string.audio_context_menu_pause);
					menu.add(STOP_TRACK_ID, position, 0, R.string.audio_context_menu_stop);
				}
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.showRingtoneItem && this.hasTelephony())
				menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			if (this.showNotificationItem)
				menu.add(NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			if (this.showAlarmItem)
				menu.add(ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			if (this.showShareItem)
				menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * -1 means no request is pending. They hold the action and position across the write-settings
	 * screen, the permission prompt and the rationale dialog, and every end of that flow resets
	 * them.
	 */
	private int permissionRequestCode = -1;
	private int permissionTarget = -1;
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position; -1 means an item from another menu, so it goes
		// straight to the superclass.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		Intent sendIntent = null;
		int groupId = item.getGroupId();
		switch (groupId) {
			case TRACK_INFO_GROUP_ID:
				if (this.currentPlaylist != null) {
					AudioItem audioItem = this.currentPlaylist.getItem(position);
					if (audioItem != null) {
						// pendingItem must be set before showDialog, because onPrepareDialog for
						// the progress dialog reads it to start the metadata lookup.
						this.pendingItem = audioItem;
						this.showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case RINGTONE_GROUP_ID:
				if (this.showRingtoneItem) {
					// The flow is write-settings permission, then storage permission, then
					// setAsSound; once write access is granted onActivityResult resumes at the
					// storage step.
					if (this.canWriteSettings())
						this.requestStorageAccess(RINGTONE_GROUP_ID, position);
					else
						this.requestWriteSettingsAccess(RINGTONE_GROUP_ID, position);
				}
				break;
			case NOTIFICATION_SOUND_GROUP_ID:
				if (this.showNotificationItem) {
					if (this.canWriteSettings())
						this.requestStorageAccess(NOTIFICATION_SOUND_GROUP_ID, position);
					else
						this.requestWriteSettingsAccess(NOTIFICATION_SOUND_GROUP_ID, position);
				}
				break;
			case ALARM_SOUND_GROUP_ID:
				if (this.showAlarmItem) {
					if (this.canWriteSettings())
						this.requestStorageAccess(ALARM_SOUND_GROUP_ID, position);
					else
						this.requestWriteSettingsAccess(ALARM_SOUND_GROUP_ID, position);
				}
				break;
			case SHARE_GROUP_ID:
				if (this.showShareItem) {
					if (this.currentPlaylist != null) {
						AudioItem audioItem = this.currentPlaylist.getItem(position);
						if (audioItem != null) {
							String text = formatNowPlaying(audioItem);
							if (text.length() == 0) {
								String name = AppInfo.getAppName(this, this.fallbackResId);
								text = this.getString(R.string.listening_to, name);
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null)
						this.startActivity(sendIntent);
				}
				break;
			case START_PLAYING_PROGRESSIVE_ID:
				if (this.currentPlaylist != null) {
					AudioItem audioItem = this.currentPlaylist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						// A fresh request code gives each PendingIntent its own identity;
						// PendingIntent matching ignores extras, so a reused code would return an
						// earlier intent with the old track index.
						int requestCode = IdGenerator.next();
						Playlist playlist = this.currentPlaylist;
						String title = audioItem.title;
						// The AudioService is started with this intent when the download allows playing.
						Intent callbackIntent = new Intent("com.drasania.mp3.audio.action.PLAY", null, this, AudioService.class);
						callbackIntent.putExtra("com.drasania.mp3.extra.TRACK_INDEX", position);
						callbackIntent.putExtra("com.drasania.mp3.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							callbackIntent.putExtra("com.drasania.mp3.extra.PLAYLIST_ID", playlist.playlistId);
						callbackIntent.putExtra("com.drasania.mp3.extra.PLAYLIST_MANAGER_PREFIX", Audio451257_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty())
							callbackIntent.putExtra("com.drasania.mp3.extra.TITLE", title);
						// The playlist load intent travels inside the play intent as its own
						// PendingIntent, under a second fresh request code, so that the service
						// receiving the callback can ask for the playlist file to be loaded.
						Intent loadIntent = Audio451257_PlaylistManager.createLoadIntent(this, "Audio451257_playlist.json");
						callbackIntent.putExtra("com.drasania.mp3.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this,
							requestCode, callbackIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service gets the request directly; otherwise an
							// explicit DOWNLOAD intent starts the cache service with the same
							// address and the auto-play callback.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.drasania.mp3.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.drasania.mp3.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.drasania.mp3.extra.AUTOPLAY", true);
								intent.putExtra("com.drasania.mp3.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(intent);
							}
						} else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case START_DOWNLOADING_FILE_ID:
				if (this.currentPlaylist != null) {
					AudioItem audioItem = this.currentPlaylist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri);
						} else {
							Intent intent = new Intent("com.drasania.mp3.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.drasania.mp3.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.drasania.mp3.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			case CANCEL_DOWNLOAD_FILE_ID:
				// Needs a bound cache service, and the cancel goes to FileDownloader only while
				// the stored state is still QUEUED or DOWNLOADING; the cache file name and a
				// timestamp travel with it.
				if (this.currentPlaylist != null && cacheService != null) {
					AudioItem audioItem = this.currentPlaylist.getItem(position);
					if (audioItem != null) {
						AudioCacheService audioCacheService = this.cacheService;
						String fromUri = audioItem.uri;
						if (audioCacheService.cacheMap != null && fromUri != null && fromUri.length() > 0) {
							CacheItem.CacheState state = audioCacheService.cacheMap.getState(fromUri);
							if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
								Intent intent = new Intent("com.drasania.mp3.FileDownloader.action.CANCEL", null,
									audioCacheService.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.drasania.mp3.extra.FROM_URI", fromUri);
								intent.putExtra("com.drasania.mp3.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.drasania.mp3.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
								audioCacheService.startService(intent);
							}
						}
					}
				}
				break;
			// Playing from cache and playing live both use the normal play path; the service picks
			// the source for the item.
			case PLAY_FROM_CACHE_ID:
				this.playTrack(position);
				break;
			case START_PLAYING_LIVE_ID:
				this.playTrack(position);
				break;
			case PAUSE_TRACK_ID:
				// Pause and stop act only when the chosen row is the current track of the
				// service's playlist, so a stale menu for another row does nothing.
				if ((this.audioService != null) && 
					(this.currentPlaylist != null) &&
					(this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position))) {
					this.audioService.queueIndex = 0;
					this.audioService.setResuming(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case STOP_TRACK_ID:
				if ((this.audioService != null) && 
					(this.currentPlaylist != null) &&
					(this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position))) {
					this.audioService.queueIndex = 0;
					this.audioService.setResuming(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			case RESET_CACHE_STATE_ID:
				// Needs the audio service even for a row that is not playing. The current track is
				// also sought back to 0, while any other row only has its stored cache value set
				// to 0, and the list is redrawn when something changed.
				if ((this.audioService != null) && 
					(this.currentPlaylist != null)) {
					boolean needToRefresh = false;
					if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position)) {
						this.audioService.queueIndex = 0;
						this.audioService.setResuming(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null)
							this.cacheService.setItemValue(this.currentPlaylist.getUri(position), 0);
						needToRefresh = true;
					} else if (this.cacheService != null) {
						this.cacheService.setItemValue(this.currentPlaylist.getUri(position), 0);
						needToRefresh = true;
					}
					if (needToRefresh) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case REMOVE_FROM_CACHE_ID:
				if (this.currentPlaylist != null) {
					AudioItem audioItem = this.currentPlaylist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.delete(audioItem.uri);
						} else {
							Intent intent = new Intent("com.drasania.mp3.AudioCache.action.DELETE", null,
								this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.drasania.mp3.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every listed group reports the item as handled, even when a check inside its case
		// stopped the action.
		return true;
	}

	/**
	 * With storage permission already granted the sound is set at once and the pending state
	 * cleared. Otherwise the system prompt is requested, after a confirm dialog when a rationale
	 * is due, using the group id as request code so onRequestPermissionsResult can map the answer
	 * back to a sound type.
	 */
	private void requestStorageAccess(int requestCode, int position) {
		permissionRequestCode = requestCode;
		permissionTarget = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio451257.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionTarget = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTarget = -1;
					}
				};
				String message = this.getString(R.string.file_save_permission_request);
				this.showConfirmDialog(message, listener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}
		switch (requestCode) {
		case RINGTONE_GROUP_ID:
			this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case NOTIFICATION_SOUND_GROUP_ID:
			this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case ALARM_SOUND_GROUP_ID:
			this.setAsSound(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		permissionRequestCode = -1;
		permissionTarget = -1;
	}

	/**
	 * Shows a dialog with two buttons that both use the given click listener.
	 * @param message the text to display in the dialog.
	 * @param okListener the listener for both buttons.
	 * @param cancelListener the listener called when the dialog is cancelled.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener) {

		// Positive and negative buttons share one listener, which tells them apart by the which
		// argument; a back press or outside tap goes to the cancel listener instead.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_GROUP_ID:
			// If the request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				this.setAsSound(permissionTarget, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_SOUND_GROUP_ID:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				this.setAsSound(permissionTarget, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_SOUND_GROUP_ID:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				this.setAsSound(permissionTarget, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionTarget = -1;
	}

	private void requestWriteSettingsAccess(int requestCode, int position) {
		this.permissionRequestCode = requestCode;
		this.permissionTarget = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Opens the system page where the user grants this package permission to
					// change system settings; the answer comes back to onActivityResult under
					// request code 50.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.drasania.mp3"));
					Audio451257.this.startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					permissionTarget = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTarget = -1;
			}
		};
		String message = this.getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(message, listener, cancelListener);
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
		// passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * These strings fill the track info dialog in onPrepareDialog and are saved in the instance
	 * state, so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	/**
	 * Holds the last live-stream address that gave no metadata; isNewHtml compares against it so
	 * that address is not asked again.
	 */
	volatile String lastBadHtml;

	static private final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

	static final int DIALOG_TRACK_INFO_ID = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Non-null while a track info lookup is pending; it is saved as a parcelable and read by
	 * onPrepareDialog to start the lookup.
	 */
	AudioItem pendingItem;

	private TrackInfoLoader trackInfoLoader;

	// Used by OnlineTrackInfoCallback, ShowTrackMetadata, ShowUntaggedTrackInfo and
	// ShowTrackInfoError (nothing creates them): their title, artist, album, comment and flag are
	// trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoDescription and showingTrackInfo;
	// onPrepareDialog fills the dialog, so the refresh methods have nothing to do.
	String errorMessage, genre, path;

	static void onTrackInfo(Audio451257 audio, AudioItem item, TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	/**
	 * Only year, stream status text and scroll offset are reset; title, artist, album and
	 * description keep their values.
	 */
	static void clearTrackState(Audio451257 audio) {
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoScrollY = 0;
	}

	static void refreshTrackFields(Audio451257 audio) {
	}

	static void refreshTrackDisplay(Audio451257 audio) {
	}

	/**
	 * The task and pending item are cleared at once, and the dialog work is posted to the handler
	 * made on the main thread. The progress dialog is removed, and the fields are filled from the
	 * item and the stream data before the result dialog is shown. Example: item "Radio" with song
	 * "Tune" gets the title Radio, two line separators, then Tune.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		this.metadataTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio451257.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					TrackInfo info = trackInfo;
					// The no-data case covers null and the object TrackInfo.none() returns,
					// compared with ==; it leaves only the item's title and description.
					if (info == null || info == TrackInfo.none()) {
						Audio451257.this.trackInfoTitle = item.title;
						Audio451257.this.trackInfoShoutcast = "";
					} else {
						final String separator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
							Audio451257.this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						else
							Audio451257.this.trackInfoTitle = item.title;
						Audio451257.this.trackInfoShoutcast = "";
						// The status text is built as separate lines: online or offline by whether
						// info.status is non-zero, then current and unique listeners, peak
						// listeners, maximum listeners and bitrate.
						Audio451257.this.trackInfoShoutcast += Audio451257.this.getString(
							info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						Audio451257.this.trackInfoShoutcast += separator +
							Audio451257.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						Audio451257.this.trackInfoShoutcast += separator +
							Audio451257.this.getString(R.string.metadata_peak_listeners, info.peakListeners);
						Audio451257.this.trackInfoShoutcast += separator +
							Audio451257.this.getString(R.string.metadata_max_listeners, info.maxListeners);
						Audio451257.this.trackInfoShoutcast += separator +
							Audio451257.this.getString(R.string.metadata_bitrate, info.bitrate);
					}
					Audio451257.this.trackInfoArtist = "";
					Audio451257.this.trackInfoAlbum = "";
					Audio451257.this.trackInfoYear = "";
					Audio451257.this.trackInfoDescription = item.description;
					Audio451257.this.trackInfoScrollY = 0;
					Audio451257.this.showingTrackInfo = true;
					Audio451257.this.showDialog(DIALOG_TRACK_INFO_ID);
					// A live stream that gave no metadata is not asked again.
					if ((info == null || info == TrackInfo.none()) && item.source.isLiveStream() && Audio451257.this.isNewHtml(item.uri))
						Audio451257.this.lastBadHtml = item.uri;
				}
			});
		}
	}

	/**
	 * Determines whether the given address differs from the last one whose
	 * metadata could not be read.
	 * @param htmlCurrent the address of the item.
	 * @return whether the address is not null and differs from {@link #lastBadHtml}.
	 */
	private boolean isNewHtml(String htmlCurrent) {
		// A null address counts as not new, so an item without an address skips the online lookup
		// and shows the item's own fields.
		return (htmlCurrent != null) && !htmlCurrent.equals(this.lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO_ID:
			// Show the information from the metadata for the current track.
			LayoutInflater inflater = LayoutInflater.from(this);
			this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
					
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(this.trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Both the OK button and cancelling clear the flag, so a later recreation
						// does not treat the dialog as open.
						Audio451257.this.showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio451257.this.showingTrackInfo = false;
					}
				})
				.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(this.getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog stops a running lookup; when no task is running it
			// does nothing.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (Audio451257.this.metadataTask != null) {
						Audio451257.this.metadataTask.cancel(true);
						Audio451257.this.metadataTask = null;
						Audio451257.this.pendingItem = null;
						Audio451257.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView tv;
		View v;
		switch (id) {
		case DIALOG_TRACK_INFO_ID:
			// Each section's heading, divider line and text are shown only when the field is
			// non-empty, and the title falls back to the track_has_no_title string.
			if (this.showingTrackInfo && (this.trackInfoView != null)) {
				tv = this.trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}
				v = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				tv = this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (v != null)
						v.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(this.trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null)
						v.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				v = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				tv = this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (v != null)
						v.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(this.trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null)
						v.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				v = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				tv = this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (v != null)
						v.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(this.trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null)
						v.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				v = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				tv = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (v != null)
						v.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(this.trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null)
						v.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				v = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				tv = this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (v != null)
						v.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(this.trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has laid out its text;
						// it is restored only when a description is shown.
						final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio451257.this.trackInfoScrollY);
								}
							});
					}
				} else {
					if (v != null)
						v.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Starting the lookup here means it runs whenever this dialog is shown, including when
			// the pending item was restored after recreation. Live streams use the online task
			// unless the address failed before, assets open a file descriptor, and other items use
			// the file task; each task reports to showTrackInfo.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					// Read the stream metadata unless it failed for this address before.
					if (this.isNewHtml(item.uri)) {
						this.pendingItem = item;
						MetadataTask.Listener callback = new MetadataTask.Listener() {
							@Override
							public void onResult(TrackInfo trackInfo) {
								Audio451257.this.showTrackInfo(item, trackInfo);
							}
						};
						OnlineMetadataTask onlineTask = new OnlineMetadataTask(callback);
						this.metadataTask = onlineTask;
						onlineTask.execute(item.uri);
					} else {
						this.showTrackInfo(item, TrackInfo.none());
					}
				} else {
					this.pendingItem = item;
					MetadataTask.Listener callback = new MetadataTask.Listener() {
						@Override
						public void onResult(TrackInfo trackInfo) {
							Audio451257.this.showTrackInfo(item, trackInfo);
						}
					};
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						this.metadataTask = assetTask;
						try {
							String assetPath = item.uri;
							String folderName = (this.currentPlaylist != null) ? this.currentPlaylist.folderName : null;
							// Assets are looked up under the playlist's folder when it has one,
							// for example folder "tracks" and item "a.mp3" give "tracks/a.mp3".
							if ((folderName != null) && !"".equals(folderName))
								assetPath = folderName + "/" + assetPath;
							AssetFileDescriptor assetFd = this.getAssets().openFd(assetPath);
							assetTask.execute(assetFd);
						} catch (IOException e) {
							e.printStackTrace();
							this.metadataTask = null;
							this.pendingItem = null;
							if (this.handler != null)
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										Audio451257.this.showTrackInfo(item, TrackInfo.none());
									}
								});
						}
					} else {
						FileMetadataTask fileTask = new FileMetadataTask(callback);
						this.metadataTask = fileTask;
						fileTask.execute(item.uri);
					}
				}
			} else {
				// With no pending item the progress dialog is removed on the next message, not
				// during its own preparation.
				if (this.handler != null)
					this.handler.post(new Runnable() {
						@Override
						public void run() {
							Audio451257.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Back from the system settings page: with write access granted the flow moves on to the
		// storage permission for the remembered action and row; otherwise the request is dropped.
		case REQUEST_ACTION_MANAGE_WRITE_SETTINGS:
			if (this.canWriteSettings()) {
				if (this.permissionRequestCode != -1 && this.permissionTarget != -1) {
					this.requestStorageAccess(this.permissionRequestCode, this.permissionTarget);
				}
			} else {
				this.permissionRequestCode = -1;
				this.permissionTarget = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		// Assumes telephony when the service is unavailable, and answers false only for
		// PHONE_TYPE_NONE.
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// On a wifi-only device the phone type is TelephonyManager.PHONE_TYPE_NONE.
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * Needs mounted external storage, a playlist and a valid row. Live streams and, on devices
	 * without telephony, ringtones are refused with a toast; the rest goes to SetRingtoneService
	 * with the item, the playlist's folder and the sound type, and its answer comes back as a
	 * broadcast.
	 */
	private void setAsSound(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.currentPlaylist != null) {
				AudioItem item = null;
				if (this.currentPlaylist.isValidIndex(position))
					item = this.currentPlaylist.getItem(position);
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!this.hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.drasania.mp3.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.drasania.mp3.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folderName);
					intent.putExtra("com.drasania.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gets the name of the given ringtone type.
	 * @param ringtoneType the item's ringtone type.
	 * @return the name of the ringtone type.
	 */
	private String typeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = this.getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types reach here from setAsSound; any other value
			// throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * -1 means no track is waiting to start; refreshPlaylistView or onServiceConnected use up a
	 * non-negative index once both a playlist and the service exist.
	 */
	private int pendingAutoPlayIndex = -1;
	private boolean pendingAutoPlay;

	private int lastRotation = -1;

	/**
	 * Builds the title with album, artist and year in parentheses, separated by commas and
	 * skipping empty ones, then appends the address for web links. Example: title "Song", album
	 * "Album", artist "Band" gives "Song (Album, Band)". An item without a title uses its address,
	 * and every result is wrapped in the listening_to string.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					} else if (hasArtist) {
						title += artist;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isWebLink()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				nowPlaying = title;
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0))
					nowPlaying = item.uri;
			}
		}
		return this.getString(R.string.listening_to, nowPlaying);
	}

	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView titleText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Taken from the binder in onServiceConnected and kept through unbinds until onDestroy, so
	 * later code checks isPlayingCurrentPlaylist rather than the reference alone.
	 */
	private AudioService audioService;

	/**
	 * True between onServiceConnected and an unbind or disconnect; bindRequested covers the time
	 * between a bind call and the connection.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onClick(View v) {
		if (null == v)
			return;
		
		int id = v.getId();
		// Play hands the shown playlist to the service with its selected index and player type 0;
		// without a service reference nothing happens.
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.currentPlaylist);
				this.audioService.queueIndex = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				int index = 0;
				if (this.currentPlaylist != null)
					index = this.currentPlaylist.getCurrentIndex();
				intent.putExtra("com.drasania.mp3.extra.TRACK_INDEX", index);
				intent.putExtra("com.drasania.mp3.extra.PLAYER_TYPE", 0);
				this.startService(intent);
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null)
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
		} else if (id == R.id.stop) {
			if (this.audioService != null)
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		} else if (id == R.id.prev) {
			// While the service plays this playlist, prev and next go to the service; otherwise
			// only the selection in the shown playlist moves and the list is redrawn.
			if (this.isPlayingCurrentPlaylist()) {
				this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			} else if (this.currentPlaylist != null) {
				this.currentPlaylist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (this.isPlayingCurrentPlaylist()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			} else if (this.currentPlaylist != null) {
				this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK to
			// ALL_TRACKS and back to OFF, each change confirmed by a toast.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = this.getRepeatMode();
			switch (repeatMode) {
			case OFF:
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shows the progress indicator on the refresh item, or remembers to do so
	 * once the item exists.
	 */
	private void showRefreshProgress() {
		if (this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, R.layout.action_progress);
			this.startProgressWhenReady = false;
		} else {
			// The request is kept in startProgressWhenReady, which is also saved in the instance
			// state, until onCreateOptionsMenu finds the refresh item.
			this.startProgressWhenReady = true;
		}
	}
	
	/**
	 * Hides the progress indicator on the refresh item.
	 */
	private void hideRefreshProgress() {
		if (this.refreshItem != null)
			MenuItemCompat.setActionView(this.refreshItem, null);
	
		this.startProgressWhenReady = false;
	}

	/**
	 * Updates the views to reflect the state of this activity's AudioService object.
	 */
	private void updatePlaybackUi() {
		// The seek bar is enabled only while the service plays this playlist. Its range is the
		// track duration, and a position or duration of -1 shows as 0:00. The title is replaced
		// only when no title view is cached, no text is set, or the text is no_track, so an error
		// text stays. While playing, progressRunnable is scheduled to tick every 1000 ms.
		this.seekBar = this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			boolean seekBarEnabled = (this.audioService != null && this.isPlayingCurrentPlaylist());
	
			this.seekBar.setEnabled(seekBarEnabled);
			if (seekBarEnabled) {
				if (this.audioService.hasCurrentTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if ((this.titleText == null) || (this.statusText == null) || this.statusText.equals(this.getString(R.string.no_track)))
						this.setTrackTitle(this.audioService.getNowPlayingText());
					int seekPosition = this.audioService.getCurrentPosition();
					if (seekPosition != -1) {
						this.seekBar.setProgress(seekPosition);
						this.setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
					int totalTime = this.audioService.getDuration();
					if (totalTime != -1) {
						this.setTotalTime(TimeFormatter.format(totalTime));
					} else {
						this.setTotalTime("0:00");
					}
					if (this.audioService.isPlaying())
						this.seekBar.postDelayed(this.progressRunnable, 1000);
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this playlist;
						// the time text follows the thumb either way.
						if (fromUser && (Audio451257.this.audioService != null)) {
							if (Audio451257.this.isPlayingCurrentPlaylist())
								Audio451257.this.audioService.seekTo(progress);
							Audio451257.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
	
				this.setPlayPauseVisible(this.audioService.isPlaying());
			} else {
				// Not playing this playlist resets the bar, times and title, stops the pause blink
				// and redraws the list.
				this.seekBar.setProgress(0);
				this.setPlayPauseVisible(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.hideTimeBlink();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Loads the current playlist from a JSON file, if the file is more recent
	 * than the given age.
	 * @param maxAgeMillis the age in milliseconds.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.drasania.mp3.Audio451257.PlaylistManager.action.LOAD", null, this,
			Audio451257_PlaylistManager.class);
		intent.putExtra("com.drasania.mp3.PlaylistManager.extra.FILENAME", "Audio451257_playlist.json");
		intent.putExtra("com.drasania.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	private void savePlaylistToFile() {
		Intent intent = new Intent("com.drasania.mp3.Audio451257.PlaylistManager.action.SAVE", null, this,
			Audio451257_PlaylistManager.class);
		intent.putExtra("com.drasania.mp3.PlaylistManager.extra.FILENAME", "Audio451257_playlist.json");
		// The playlist goes through a static setter, not the intent, so it must be set before the
		// service starts and the manager reads whatever is current when it runs.
		Audio451257_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
		this.startService(intent);
	}

	private void setPlayPauseVisible(boolean playing) {
		// Pause shows only when the caller says playing and the service plays this playlist;
		// example: playing=true while the service plays another list still shows the play button.
		boolean showPause = (playing && this.isPlayingCurrentPlaylist());
	
		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
	
		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			case SHUFFLE:
				// Shuffle on only changes the tint and keeps whatever drawable is shown; off
				// restores the plain shuffle icon.
				shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton = this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
			case OFF:
				// OFF uses the plain icon with the inactive tint, ALL_TRACKS the plain icon with
				// the active tint, and ONE_TRACK the single-track icon with the active tint.
				repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateModeIndicators() {
		// Reads both modes from the preferences file, so the icons match what getShuffleMode and
		// getRepeatMode report.
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	private Toast toast = null;

	private void showToast(final String text) {
		// A single toast is reused so that messages replace each other.
		if ((text != null) && (text.length() > 0)) {
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			Toast toast = this.toast;
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Moves the bar and time text to the service's position and reposts itself every 1000 ms while
	 * the service plays; the chain ends once playback stops or seekBar is null after onStop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (Audio451257.this.audioService != null) {
				if (Audio451257.this.seekBar != null) {
					int seekPosition = Audio451257.this.audioService.getCurrentPosition();
					if (seekPosition != -1) {
						Audio451257.this.seekBar.setProgress(seekPosition);
						Audio451257.this.setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						Audio451257.this.seekBar.setProgress(seekPosition);
						Audio451257.this.setCurrentTime("0:00");
					}
					if (Audio451257.this.audioService.isPlaying()) {
						Audio451257.this.seekBar.postDelayed(Audio451257.this.progressRunnable, 1000);
					}
				}
			}
		}
	};

	private void setTotalTime(String timeString) {
		if (this.totalTimeText == null) {
			this.totalTimeText = this.findViewById(R.id.time_total);
		}
		if (this.totalTimeText != null) {
			this.totalTimeText.setText(timeString);
		}
	}

	private void setCurrentTime(String timeString) {
		if (this.currentTimeText == null) {
			this.currentTimeText = this.findViewById(R.id.time_current);
		}
		if (this.currentTimeText != null) {
			this.currentTimeText.setText(timeString);
		}
	}

	private void setTrackTitle(String titleString) {
		// statusText is stored even when the view is missing; it is saved in the instance state
		// and compared with no_track by the title logic.
		this.statusText = titleString;
		if (this.titleText == null) {
			this.titleText = this.findViewById(R.id.track_title);
		}
		if (this.titleText != null) {
			this.titleText.setText(titleString);
		}
	}

	private boolean timeBlinkOn = false;

	// Blinks the current time while playback is paused.
	private ProgressTicker timeBlinker = new ProgressTicker(new Runnable() {
		@Override
		public final void run() {
			if (Audio451257.this.currentTimeText != null) {
				if (Audio451257.this.timeBlinkOn)
					Audio451257.this.currentTimeText.setVisibility(View.VISIBLE);
				else
					Audio451257.this.currentTimeText.setVisibility(View.INVISIBLE);
				Audio451257.this.timeBlinkOn = !Audio451257.this.timeBlinkOn;
			}
		}
	});

	/**
	 * The running flag keeps a second call from posting the runnable again while a blink is
	 * active; the first tick comes after the ticker's own interval.
	 */
	private void startTimeBlink() {
		if (this.timeBlinker != null) {
			ProgressTicker blinker = this.timeBlinker;
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.runnable, blinker.interval);
				blinker.running = true;
			}
		}
	}

	/**
	 * Removes pending ticks, clears the flag and leaves the time text visible; it needs the time
	 * view to have been looked up already.
	 */
	private void hideTimeBlink() {
		if (this.timeBlinker != null && this.currentTimeText != null) {
			ProgressTicker blinker = this.timeBlinker;
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.running = false;
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and a file at the path the service
	 * derives for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0
			&& new File(this.cacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the track that the
	 * service is currently on selected when the playlists differ.
	 */
	private void syncSelection(Playlist playlist) {
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validateState();
				Playlist current = this.currentPlaylist;
				boolean same = true;
				if (current != servicePlaylist) {
					if (current != null) {
						if (!ObjectUtils.equal(servicePlaylist.identifier, current.identifier)
							|| !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
							|| !ObjectUtils.equal(servicePlaylist.trigger, current.trigger)
							|| !ObjectUtils.equal(servicePlaylist.folderName, current.folderName)
							|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
							|| !ObjectUtils.equal(servicePlaylist.expandStatus, current.expandStatus)
							|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
							|| !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
							|| !ObjectUtils.equal(servicePlaylist.items, current.items)
							|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							same = false;
						}
					} else {
						same = false;
					}
				}
				if (!same) {
					if (!servicePlaylist.isSameAs(playlist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						index = -1;
						if (currentItem != null && playlist.items != null) {
							int size = playlist.items.size();
							for (int n = 0; n < size; n++) {
								if (currentItem.equals(playlist.items.get(n))) {
									index = n;
									break;
								}
							}
							String uri = currentItem.uri;
							if (index == -1 && uri != null) {
								for (int n = 0; n < size; n++) {
									if (uri.equalsIgnoreCase(playlist.items.get(n).uri)) {
										index = n;
										break;
									}
								}
							}
						}
					}
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				// The displayed playlist takes over the service's playback state before it
				// replaces the service's playlist.
				playlist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.queueIndex = 0;
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts;
	 * receiving one does nothing.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.drasania.mp3.Audio451257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist is replaced: true when the service has no
				// playlist or plays the list being replaced, so the new copy can be handed over
				// without disturbing playback of another list.
				boolean wasPlaylistFrozen = ((Audio451257.this.audioService != null) &&
					((Audio451257.this.audioService.getPlaylist() == null) || Audio451257.this.audioService.getPlaylist().isSameAs(Audio451257.this.currentPlaylist)));
				Playlist.RepeatMode repeatMode = Audio451257.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio451257.this.getShuffleMode();
				Playlist playlist = Audio451257_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					// The loaded playlist keeps the user's stored modes rather than the ones in
					// the file, takes the service's current track, and is written back to file.
					Audio451257.this.currentPlaylist = playlist;
					Audio451257.this.currentPlaylist.repeatMode = repeatMode;
					Audio451257.this.currentPlaylist.shuffleMode = shuffleMode;
					Audio451257.this.syncSelection(Audio451257.this.currentPlaylist);
					Audio451257.this.refreshPlaylistView();
					Audio451257.this.updateModeIndicators();
					Audio451257.this.savePlaylistToFile();
					if (wasPlaylistFrozen) {
						Audio451257.this.audioService.setPlaylist(Audio451257.this.currentPlaylist);
						Audio451257.this.audioService.queueIndex = 0;
					}
					Audio451257.this.updatePlaybackUi();
					
					// A paused service playing this playlist makes the current time blink again
					// after the reload.
					if (Audio451257.this.audioService != null && Audio451257.this.isPlayingCurrentPlaylist() &&
						Audio451257.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio451257.this.startTimeBlink();
					}
				}
			} else if ("com.drasania.mp3.Audio451257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too old playlist file triggers a fresh expansion from the track
				// resources.
				Audio451257.this.expandPlaylist();
			} else if ("com.drasania.mp3.Audio451257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaylistFrozen = ((Audio451257.this.audioService != null) &&
					((Audio451257.this.audioService.getPlaylist() == null) || Audio451257.this.audioService.getPlaylist().isSameAs(Audio451257.this.currentPlaylist)));
				Playlist.RepeatMode repeatMode = Audio451257.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio451257.this.getShuffleMode();
				Playlist playlist = Audio451257_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio451257.this.currentPlaylist = playlist;
					Audio451257.this.currentPlaylist.repeatMode = repeatMode;
					Audio451257.this.currentPlaylist.shuffleMode = shuffleMode;
					Audio451257.this.syncSelection(Audio451257.this.currentPlaylist);
					Audio451257.this.refreshPlaylistView();
					Audio451257.this.updateModeIndicators();
					// Unlike a load, no save follows, since expandPlaylist already asked the
					// manager to save after expanding; the refresh spinner is hidden whether or
					// not a playlist arrived.
					if (wasPlaylistFrozen) {
						Audio451257.this.audioService.setPlaylist(Audio451257.this.currentPlaylist);
						Audio451257.this.audioService.queueIndex = 0;
					}
				}
				Audio451257.this.hideRefreshProgress();
			} else if (!"com.drasania.mp3.Audio451257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.drasania.mp3.Audio451257.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.drasania.mp3.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
					case ERROR_EXPANDING:
						Audio451257.this.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so the controls reflect only playback
			// of the list shown here.
			if (!Audio451257.this.isPlayingCurrentPlaylist())
				return;

			if ("com.drasania.mp3.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.drasania.mp3.extra.STATE");
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing shows the pause button and resets the time; Stopped resets bar and
				// time and blanks the title unless it is no_track; Playing runs the full update;
				// Paused shows play and starts the blink. The list is redrawn after each state
				// change.
				case Preparing:
					if (Audio451257.this.audioService != null)
						Audio451257.this.setTrackTitle(Audio451257.this.audioService.getNowPlayingText());
					Audio451257.this.setPlayPauseVisible(true);
					Audio451257.this.hideTimeBlink();
					if (Audio451257.this.seekBar != null)
						Audio451257.this.seekBar.setProgress(0);
					Audio451257.this.setCurrentTime("0:00");
					break;
				case Stopped:
					if (Audio451257.this.seekBar == null)
						Audio451257.this.seekBar = Audio451257.this.findViewById(R.id.seekbar);
					if (Audio451257.this.seekBar != null)
						Audio451257.this.seekBar.setProgress(0);
					Audio451257.this.setCurrentTime("0:00");
					Audio451257.this.setPlayPauseVisible(false);
					Audio451257.this.hideTimeBlink();
					if ((Audio451257.this.statusText != null) &&
						!Audio451257.this.statusText.equals(Audio451257.this.getString(R.string.no_track))) {
						Audio451257.this.setTrackTitle("");
					}
					break;
				case Playing:
					Audio451257.this.updatePlaybackUi();
					Audio451257.this.setPlayPauseVisible(true);
					Audio451257.this.hideTimeBlink();
					break;
				case Paused:
					Audio451257.this.setPlayPauseVisible(false);
					Audio451257.this.startTimeBlink();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = Audio451257.this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.drasania.mp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio451257.this.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.drasania.mp3.extra.SEEK_POSITION", 0);
					Audio451257.this.seekBar.setProgress(seekPosition);
					Audio451257.this.setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.drasania.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.drasania.mp3.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while stopped, any other text is blanked unless
				// the title already reads no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = Audio451257.this.getString(R.string.no_track);
				} else if ((Audio451257.this.audioService != null) &&
					(Audio451257.this.audioService.getState() == AudioService.PlaybackState.Stopped) &&
					(Audio451257.this.statusText != null) &&
					!Audio451257.this.statusText.equals(Audio451257.this.getString(R.string.no_track))) {
					nowPlaying = "";
				}
				Audio451257.this.setTrackTitle(nowPlaying);
			} else if (!"com.drasania.mp3.broadcast.TRACK_CHANGED".equals(action)
				&& "com.drasania.mp3.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.drasania.mp3.extra.ERROR_MESSAGE");
				if (message != null) {
					// Show the error in the title text field.
					Audio451257.this.setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so runnables posted through it, such as those
	 * in showTrackInfo, run on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Brings the cache states of the playlist items in line with the cached
	 * files and the playback state of the audio service.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio451257 activity;

		@Override
		protected final void onPostExecute(Object okObject) {
			Boolean ok = (Boolean)okObject;
			if (!this.isCancelled() && ok && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Object doInBackground(Object[] objParams) {
			Playlist playlist = activity.currentPlaylist;
			boolean playlistChanged = false;
			if (playlist != null && activity.cacheService != null) {
				String state = Environment.getExternalStorageState();
				// A read-only mount also counts, since the task only checks whether cached files
				// exist.
				boolean writable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean networkAvailable = NetworkUtils.isConnected();
				if (activity.audioService != null) {
					boolean playingCurrentPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					// Only when the service plays this playlist is its current item compared;
					// otherwise an empty item matches no row.
					if (playingCurrentPlaylist)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					int count = activity.currentPlaylist.size();
					playlistChanged = false;
					for (int position = 0; (position < count) && !this.isCancelled(); position++) {
						AudioItem item = activity.currentPlaylist.getItem(position);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrent;
							if ((currentItem != null) && (item.uri != null) && (currentItem.uri != null)) {
								// An item counts as current when the file names derived from the
								// two addresses are equal, ignoring case.
								isCurrent = AudioItem.getFileName(item.uri).equalsIgnoreCase(AudioItem.getFileName(currentItem.uri));
							} else {
								isCurrent = false;
							}
							if (activity.cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								// A cached flag without its file is cleared; a DOWNLOADED item
								// without the flag is flagged when its file exists and reset to
								// NONE otherwise.
								if (cacheItem.cached) {
									if (!(writable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(fromUri, false);
										playlistChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (writable && activity.cachedFileExists(cacheItem.fileName))
										activity.cacheService.setItemFlag(fromUri, true);
									else
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									playlistChanged = true;
								}
								// Uses the state read before the corrections above. Queued
								// downloads start only with a network connection, and a PLAYING or
								// STREAMING mark on a row that is not current becomes STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (networkAvailable && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.source.isLiveStream())
										activity.cacheService.startDownload(item.uri);
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!playingCurrentPlaylist || !isCurrent)) {
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}
							// The current row is marked STREAMING or PLAYING while playing and
							// PAUSED while paused; a stopped service leaves its state unchanged.
							if (playingCurrentPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
									playlistChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run, and rows whose flag already
					// agrees with the files are skipped without counting as a change.
					int count = activity.currentPlaylist.size();
					playlistChanged = false;
					for (int position = 0; (position < count) && !this.isCancelled(); position++) {
						AudioItem item = activity.currentPlaylist.getItem(position);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.cached) {
									if (writable && activity.cachedFileExists(cacheItem.fileName))
										continue;
									activity.cacheService.setItemFlag(fromUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (writable && activity.cachedFileExists(cacheItem.fileName))
										activity.cacheService.setItemFlag(fromUri, true);
									else
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								playlistChanged = true;
							}
						}
					}
				}
			}
			return playlistChanged;
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private CacheSyncTask cacheSyncTask;

	private AudioCacheService cacheService;

	private boolean cacheBound;

	// Handle the service connection.
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			Audio451257.this.audioService = (AudioService)binder.serviceReference.get();
			Audio451257.this.serviceBound = true;
			Audio451257.this.updatePlaybackUi();

			if (Audio451257.this.audioService != null && Audio451257.this.isPlayingCurrentPlaylist() &&
				Audio451257.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Audio451257.this.startTimeBlink();
			}
		
			if (Audio451257.this.currentPlaylist != null && Audio451257.this.audioService != null) {
				Playlist playlist = Audio451257.this.audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0) {
					// The service has no playback queue yet, so give it the current playlist.
					Audio451257.this.audioService.setPlaylist(Audio451257.this.currentPlaylist);
					Audio451257.this.audioService.queueIndex = 0;
					Audio451257.this.audioService.setResuming(false);
				} else if (Audio451257.this.currentPlaylist.isSameAs(playlist)) {
					// Use the service's copy of the current playlist.
					Audio451257.this.currentPlaylist = playlist;
					Audio451257.this.audioService.queueIndex = 0;
					Audio451257.this.audioService.setResuming(false);
					PlaylistAdapter adapter = (PlaylistAdapter)Audio451257.this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist);
				}

				// A waiting auto-play index is used up here when the screen was opened with one
				// and no playlist refresh ran with a service present.
				if (Audio451257.this.pendingAutoPlayIndex >= 0) {
					Audio451257.this.playTrack(Audio451257.this.pendingAutoPlayIndex);
					Audio451257.this.pendingAutoPlayIndex = -1;
					Audio451257.this.pendingAutoPlay = false;
				} else if (Audio451257.this.pendingAutoPlay) {
					Audio451257.this.playTrack(0);
					Audio451257.this.pendingAutoPlay = false;
				}
			}
			Audio451257.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the service reference stays, and onStart binds again
			// after onStop has reset both flags.
			Audio451257.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The cache service object comes from the binder's weak reference; the code below uses
			// it without a null check.
			Audio451257.this.cacheService = (AudioCacheService)binder.serviceReference.get();
			Audio451257.this.cacheBound = true;
			
			AudioCacheService audioCacheService = Audio451257.this.cacheService;
			
			// Switch the service to this cache file, saving any map it already holds.
			String installedFilename = "audio_cache.dat";
			if (installedFilename.length() > 0) {
				if (audioCacheService.cacheMap != null) {
					if (!installedFilename.equals(audioCacheService.currentFilename)) {
						if ((audioCacheService.currentFilename == null) || (audioCacheService.currentFilename.length() <= 0)) {
							audioCacheService.setCurrent(installedFilename, true);
						} else {
							AudioCacheService.registerMap(audioCacheService.currentFilename, audioCacheService.cacheMap);
							audioCacheService.save(audioCacheService.currentFilename);
							audioCacheService.setCurrent(installedFilename, false);
						}
					}
				} else {
					audioCacheService.setCurrent(installedFilename, false);
				}
			}
			
			// Schedule a merge of the activity's own cache file.
			String baseFilename = "Audio451257_cache.dat";
			if (baseFilename.length() > 0) {
				if (!AudioCacheService.isMarkedNotFound(audioCacheService, baseFilename)) {
					if (!baseFilename.equals(audioCacheService.currentFilename)) {
						Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
						intent.putExtra("com.drasania.mp3.extra.FILENAME", baseFilename);
						intent.putExtra("com.drasania.mp3.extra.MERGE_AND_DELETE", true);
						audioCacheService.startService(intent);
					}
				}
			}
			// The sync task starts only once the cache service is connected, because its work
			// reads and writes the cache service's states; onStop cancels it.
			Audio451257.this.cacheSyncTask = new CacheSyncTask();
			Audio451257.this.cacheSyncTask.activity = Audio451257.this;
			Audio451257.this.cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio451257.this.cacheBound = false;
			// Only the cache flag and trackInfoLoader are cleared; the cache service reference
			// stays until the next connection.
			Audio451257.this.trackInfoLoader = null;
		}
	};
}

/*
 * Plays a playlist through one MediaPlayer at a time. Start commands and the bound activity drive
 * it, and it broadcasts each state or track change locally. A PLAY that names a playlist the
 * service does not hold is parked in pendingPlay while its load intent runs; onPlaylistLoaded then
 * swaps that playlist in and plays the track on the main thread. Each start releases the old
 * player, picks a cached file, an asset or the address itself, and prepares asynchronously.
 * onPrepared starts playback, and onCompletion asks the playlist for the next track.
 */
package com.drasania.mp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of its playlist with a MediaPlayer. Started with the play, pause, stop, next and
 * previous actions; bound by the activity, which reads its state directly. Every change is also
 * broadcast through LocalBroadcastManager.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PREFIX = "com.drasania.mp3.audio.action.";
	private static final String EXTRA_PREFIX = "com.drasania.mp3.extra.";
	private static final String BROADCAST_PREFIX = "com.drasania.mp3.broadcast.";

	/**
	 * The running instance, set in onCreate; the playlist manager's static callbacks reach it
	 * through this.
	 */
	private static AudioService instance;

	/**
	 * Set by the activity whenever it hands over a playlist; playback needs no queue of its own.
	 */
	public int queueIndex;

	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	private boolean streaming;
	/**
	 * False makes the next PLAY start its track over even when that track is paused.
	 */
	private boolean resuming = true;
	/**
	 * The PLAY request that waits for onPlaylistLoaded to hand over its playlist.
	 */
	private Intent pendingPlay;
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate() {
		super.onCreate();
		// The static callbacks find the service only between onCreate and onDestroy; at other
		// times they do nothing.
		instance = this;
	}

	@Override
	public void onDestroy() {
		// The player is released before the instance is cleared, so no player outlives the
		// service.
		this.release();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or action matches no branch, and the command then does nothing.
		String action = (intent != null) ? intent.getAction() : null;
		if (this.getPlayAction().equals(action)) {
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			// Taken only when an id is given and differs from the held playlist's id, or when no
			// playlist is held; without an id the current playlist is used.
			if ((playlistId != null) && ((this.playlist == null) || !playlistId.equals(this.playlist.playlistId))) {
				// The download callback names a playlist this service does not hold: load it, and
				// play the track when onPlaylistLoaded hands it over.
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
				// A request that brings no load intent is dropped.
				if (loadIntent != null) {
					this.pendingPlay = intent;
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						// Cleared so that a playlist loaded later does not start this request.
						this.pendingPlay = null;
					}
				}
			} else
				this.play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1));
		} else if (this.getPauseAction().equals(action)) {
			// Pause acts only while Playing; during Preparing the track still starts once it is
			// prepared.
			if (this.state == PlaybackState.Playing) {
				this.player.pause();
				this.setState(PlaybackState.Paused);
			}
		} else if (this.getStopAction().equals(action)) {
			this.stop();
		} else if ((this.playlist != null) && this.getNextAction().equals(action)) {
			// Next and previous need a playlist; a -1 from it leaves playback unchanged.
			this.skipTo(this.playlist.next(Playlist.AdvanceReason.MANUAL));
		} else if ((this.playlist != null) && this.getPreviousAction().equals(action)) {
			this.skipTo(this.playlist.previous());
		}
		// The system does not restart the service after killing it unless new commands are
		// waiting.
		return START_NOT_STICKY;
	}

	static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance;
		if (service == null)
			return;
		// The manager calls this on its worker thread; the player is driven from the main thread.
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				Intent play = service.pendingPlay;
				// Only the playlist the parked request names is taken; any other load is ignored
				// and the request stays parked.
				if ((play == null) || !play.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID").equals(loaded.playlistId))
					return;
				service.pendingPlay = null;
				service.setPlaylist(loaded);
				// Forces a fresh start of the track even if the same index was paused in the old
				// playlist.
				service.resuming = false;
				service.play(play.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1));
			}
		});
	}

	static void onPlaylistExpanded(final Playlist expanded) {
		final AudioService service = instance;
		if (service == null)
			return;
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				Playlist own = service.playlist;
				if ((own == null) || !expanded.isSameAs(own))
					return;
				// The feed may have moved the items: the current one is looked up by itself.
				expanded.setCurrentIndex(expanded.items.indexOf(own.getCurrentItem()));
				// setState updates only the held playlist, so the new one gets the current state
				// before it takes over.
				expanded.playerState = service.state;
				service.playlist = expanded;
			}
		});
	}

	/**
	 * Plays the given track; -1 plays the playlist's current track, or its first.
	 */
	private void play(int index) {
		if (this.playlist == null)
			return;
		if (index < 0)
			index = Math.max(this.playlist.getCurrentIndex(), 0);
		// Resuming needs the flag, a paused player and the same track. The flag is reset at once,
		// so a false value lasts for one call only.
		boolean resume = this.resuming && (this.state == PlaybackState.Paused) && this.playlist.isCurrentIndex(index);
		this.resuming = true;
		if (resume) {
			this.player.start();
			this.setState(PlaybackState.Playing);
			return;
		}
		AudioItem item = this.playlist.getItem(index);
		if (item == null)
			return;
		// The old player is released before the index moves, so two players never play at once.
		this.release();
		this.playlist.setCurrentIndex(index);
		this.broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		this.broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
			.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", this.getNowPlayingText()));
		this.player = new MediaPlayer();
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		try {
			AudioCacheMap cacheMap = AudioCacheService.getMap("audio_cache.dat");
			this.streaming = false;
			// A cached copy wins over every other source, assets and addresses alike.
			if ((cacheMap != null) && cacheMap.isCached(item.uri)) {
				this.player.setDataSource(cacheMap.getPath(item.uri));
			} else if (item.isAsset()) {
				String folderName = this.playlist.folderName;
				// Example: folder music and uri a.mp3 open the asset music/a.mp3; with no folder,
				// a.mp3 is opened.
				String path = ((folderName != null) && !folderName.isEmpty()) ? folderName + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = this.getAssets().openFd(path);
				this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor may be closed once setDataSource has returned, because the player
				// no longer needs it.
				fd.close();
			} else {
				this.player.setDataSource(item.uri);
				this.streaming = true;
			}
			// Preparing ends in onPrepared or onError.
			this.player.prepareAsync();
			this.setState(PlaybackState.Preparing);
		} catch (IOException e) {
			this.fail();
		}
	}

	/**
	 * Starts the track a step through the playlist gave; -1 (no step) leaves playback as it is.
	 */
	private void skipTo(int index) {
		if (index >= 0) {
			// Forces a restart even when the target is the paused current track.
			this.resuming = false;
			this.play(index);
		}
	}

	private void stop() {
		this.release();
		this.setState(PlaybackState.Stopped);
	}

	private void release() {
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
	}

	/**
	 * Stops first, so the error message is the last thing the activity shows.
	 */
	private void fail() {
		// An empty title is used in the message when there is no current item.
		AudioItem item = this.getCurrentItem();
		this.stop();
		this.broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
			.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", this.getString(R.string.error_playing_track, (item != null) ? item.title : "")));
	}

	private void setState(PlaybackState newState) {
		// Keeps playlist.playerState in step with the service; PLAYER_TYPE is always 0 here.
		this.state = newState;
		if (this.playlist != null)
			this.playlist.playerState = newState;
		this.broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
			.putExtra(EXTRA_PREFIX + "STATE", newState.name())
			.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		this.setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// ONE_TRACK gives the same track again; past the last one, OFF gives -1.
		int index = (this.playlist != null) ? this.playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
		// A negative index means the playlist has nothing next, so playback stops.
		if (index < 0)
			this.stop();
		else
			this.skipTo(index);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		this.fail();
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not also
		// called.
		return true;
	}

	public Playlist getPlaylist() {
		return this.playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setResuming(boolean resuming) {
		this.resuming = resuming;
	}

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	public AudioItem getCurrentItem() {
		return (this.playlist != null) ? this.playlist.getCurrentItem() : null;
	}

	/**
	 * @return the position in ms, or -1 while no track is prepared.
	 */
	public int getCurrentPosition() {
		// Preparing and Stopped both give -1, since the player has no position then.
		return this.isPrepared() ? this.player.getCurrentPosition() : -1;
	}

	/**
	 * @return the duration in ms, or -1 while it is unknown.
	 */
	public int getDuration() {
		return this.isPrepared() ? this.player.getDuration() : -1;
	}

	private boolean isPrepared() {
		return (this.state == PlaybackState.Playing) || (this.state == PlaybackState.Paused);
	}

	public String getNowPlayingText() {
		AudioItem item = this.getCurrentItem();
		return (item != null) ? item.title : this.getString(R.string.no_track);
	}

	public PlaybackState getState() {
		return this.state;
	}

	public boolean hasCurrentTrack() {
		return this.state != PlaybackState.Stopped;
	}

	public boolean isPlaying() {
		return this.state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return this.state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return this.state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		// True only while Playing from the address itself, not from a cached file or an asset.
		return this.streaming && this.isPlaying();
	}

	public void seekTo(int ms) {
		// Ignored before the track is prepared and after it stops.
		if (this.isPrepared()) {
			this.player.seekTo(ms);
			this.broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
				.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, OFF and SEQUENTIAL are reported and a repeat mode that is set is
		// dropped.
		return (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (this.playlist != null)
			this.playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}

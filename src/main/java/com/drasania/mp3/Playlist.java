/*
 * Holds the playlist model and its persistence. PlaylistExpander turns the track arrays into a
 * PlaylistBuilder and fetches podcast feeds over HTTP along the way; build() then makes a Playlist
 * with a fresh shuffle. PlaylistFile writes a Playlist as one JSON object, and after load reads it
 * back, the Playlist(PlaylistFile, Context) constructor rebuilds the playlist. next and previous
 * walk the play order and update currentIndex, the only navigation state. The expander and the
 * file each expose a volatile state that another thread may set to CANCELLED, and their long loops
 * check it between steps.
 */
package com.drasania.mp3;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks the activity shows and the service plays, with the position in them. Without
 * shuffle the play order is the item order; with SHUFFLE it is shuffleOrder, a permutation of
 * the item indexes.
 */
public class Playlist {

	/**
	 * next treats a null repeat mode like OFF, and previous wraps around only for ALL_TRACKS.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * Any value other than SHUFFLE, null included, plays in item order.
	 */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * MANUAL: the user asked for the next track. TRACK_ENDED: the track played to its end, which
	 * with ONE_TRACK plays the same track again.
	 */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum PlaylistTrigger { AUTOMATIC }

	public String identifier;
	public String playlistId;
	public PlaylistTrigger trigger;
	public String folderName;
	public ShuffleMode shuffleMode;
	public PlaylistBuilder.ExpandStatus expandStatus;
	public RepeatMode repeatMode;
	/** When the playlist was built; a saved copy keeps it. */
	public long timestamp;
	public List<AudioItem> items;
	/**
	 * Read only when shuffleMode is SHUFFLE. It must then hold every item index exactly once, or
	 * indexAt and currentPosition give wrong or out-of-range results. A restored order is not
	 * checked against the items.
	 */
	public List<Integer> shuffleOrder;
	/**
	 * Not saved by PlaylistFile, so a restored playlist starts Stopped.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public String title;
	public String artwork;
	public String description;
	public String category;

	/**
	 * An index into items, not a position in the play order; -1 means no current item.
	 */
	private int currentIndex = -1;


	/**
	 * Only PlaylistBuilder.build creates playlists through this constructor.
	 */
	private Playlist() {
	}


	/**
	 * Rebuilds a playlist from a file that load read.
	 */
	public Playlist(PlaylistFile file, Context context) {
		// Needs a file whose load ended DONE; otherwise json may be null. Enum names go through
		// valueOf, so a stored name that matches no constant throws IllegalArgumentException.
		JSONObject json = file.json;
		playlistId = optString(json, "playlistId");
		identifier = optString(json, "identifier");
		String value = optString(json, "trigger");
		trigger = (value != null) ? PlaylistTrigger.valueOf(value) : null;
		value = optString(json, "shuffleMode");
		shuffleMode = (value != null) ? ShuffleMode.valueOf(value) : null;
		value = optString(json, "repeatMode");
		repeatMode = (value != null) ? RepeatMode.valueOf(value) : null;
		folderName = optString(json, "folderName");
		title = optString(json, "title");
		artwork = optString(json, "artwork");
		description = optString(json, "description");
		category = optString(json, "category");
		// load read this timestamp from the JSON, so the original build time survives a save and
		// reload.
		timestamp = file.timestamp;
		expandStatus = PlaylistBuilder.ExpandStatus.LOADED;
		items = new ArrayList<>();
		JSONArray array = json.optJSONArray("items");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
			builder.fileName = optString(o, "uri");
			builder.title = optString(o, "title");
			builder.description = optString(o, "description");
			value = optString(o, "source");
			builder.type = (value != null) ? AudioItem.AudioItemType.valueOf(value) : null;
			AudioItem item = builder.build();
			// album, artist and year are not builder fields, so they are set on the built item
			// afterwards.
			item.album = optString(o, "album");
			item.artist = optString(o, "artist");
			item.year = optString(o, "year");
			items.add(item);
		}
		// The saved order is restored as it is and not reshuffled, so the play order continues
		// where it left off.
		shuffleOrder = new ArrayList<>();
		array = json.optJSONArray("shuffleOrder");
		for (int i = 0; array != null && i < array.length(); i++)
			shuffleOrder.add(array.optInt(i));
		// Runs after the items are filled, because the range check uses size(). A saved index
		// beyond the restored items leaves no item current.
		setCurrentIndex(json.optInt("currentIndex", -1));
	}


	private static String optString(JSONObject json, String name) {
		// isNull is true both for a missing key and for JSON null, so either one gives null rather
		// than optString's fallback text.
		return json.isNull(name) ? null : json.optString(name);
	}


	/**
	 * True when the shipped track types hold a PODCAST entry.
	 */
	public static boolean isExpandable(Context context) {
		// Compares the entries with the constant's name, so an entry must be spelled exactly
		// PODCAST.
		String[] types = context.getResources().getStringArray(R.array.Audio451257_track_types);
		return Arrays.asList(types).contains(AudioItem.AudioItemType.PODCAST.name());
	}


	/**
	 * A playlist holds no state shared between instances, so there is nothing to check.
	 */
	public static void validateState() {
	}


	public int size() {
		return (items != null) ? items.size() : 0;
	}


	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}


	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}


	public String getUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}


	/** -1 when no item is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}


	/** An index outside the items leaves no item current. */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}


	public boolean isCurrentIndex(int index) {
		// The -1 test keeps a caller that passes -1 from matching when no item is current.
		return index != -1 && index == currentIndex;
	}


	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}


	public boolean isSameAs(Playlist other) {
		// Two playlists match when both identifier and playlistId are equal, nulls counting as
		// equal; the items and position are not compared.
		return other != null && TextUtils.equals(identifier, other.identifier) && TextUtils.equals(playlistId, other.playlistId);
	}


	/**
	 * Draws a new play order for SHUFFLE.
	 */
	public void shuffle() {
		// Starts from the identity order 0..size-1, so every index appears once; with 3 items the
		// result might be [2, 0, 1]. currentIndex is left unchanged.
		shuffleOrder = new ArrayList<>();
		for (int i = 0; i < size(); i++)
			shuffleOrder.add(i);
		Collections.shuffle(shuffleOrder);
	}


	/** The item index at a position of the play order. */
	private int indexAt(int position) {
		// With the order [2, 0, 1], position 0 plays item 2.
		return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.get(position) : position;
	}


	/** The position of the current item in the play order. */
	private int currentPosition() {
		// indexOf searches the list, so with the order [2, 0, 1] and item 0 current, the position
		// is 1. The result is -1 if the index is missing from the order.
		return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.indexOf(currentIndex) : currentIndex;
	}


	/**
	 * Moves to the next item in play order and returns its index. Without a current item it is
	 * the first. Past the last item ALL_TRACKS starts over, OFF returns -1 and keeps the current
	 * item. ONE_TRACK stays on the current item unless the advance is MANUAL, which moves on as
	 * ALL_TRACKS does.
	 */
	public int next(AdvanceReason reason) {
		if (size() == 0)
			return -1;
		// Tested before the end-of-list check, so under ONE_TRACK a track that ends repeats even
		// when it is the last one.
		if (currentIndex != -1 && repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL)
			return currentIndex;
		// Trace with the order [2, 0, 1] and item 1 current: position 2 + 1 = 3 reaches size 3, so
		// ALL_TRACKS wraps to position 0 and returns item 2.
		int position = (currentIndex == -1) ? 0 : currentPosition() + 1;
		if (position >= size()) {
			if (repeatMode == null || repeatMode == RepeatMode.OFF)
				return -1;
			position = 0;
		}
		currentIndex = indexAt(position);
		return currentIndex;
	}


	/**
	 * Moves to the previous item in play order and returns its index. Before the first item
	 * ALL_TRACKS goes to the last; otherwise it returns -1 and keeps the current item.
	 */
	public int previous() {
		if (size() == 0)
			return -1;
		// With no current item the position is 0, so the first item in play order becomes current,
		// as in next.
		int position = (currentIndex == -1) ? 0 : currentPosition() - 1;
		if (position < 0) {
			// Unlike next, a ONE_TRACK or null repeat mode also stops here.
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return -1;
			position = size() - 1;
		}
		currentIndex = indexAt(position);
		return currentIndex;
	}


	/**
	 * A plain holder that expand fills field by field.
	 */
	public static class PlaylistBuilder {

		/** FAILED: build() gives null. */
		public enum ExpandStatus { LOADING, LOADED, CANCELLED, FAILED }

		public String identifier;
		public String playlistId;
		public List<AudioItem> items;
		public long timestamp;
		public PlaylistTrigger trigger;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public ExpandStatus expandStatus;
		public String title;
		public String artwork;
		public String description;
		public String category;


		/**
		 * The context is neither kept nor used; expand passes null.
		 */
		public PlaylistBuilder(Context context) {
		}


		public Playlist build() {
			// CANCELLED still builds a playlist from the items gathered so far.
			if (expandStatus == ExpandStatus.FAILED)
				return null;
			Playlist playlist = new Playlist();
			playlist.identifier = identifier;
			playlist.playlistId = playlistId;
			// The list is shared, not copied, so later changes to builder.items show in the
			// playlist.
			playlist.items = items;
			playlist.timestamp = timestamp;
			playlist.trigger = trigger;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.expandStatus = expandStatus;
			playlist.title = title;
			playlist.artwork = artwork;
			playlist.description = description;
			playlist.category = category;
			// Shuffled at build time whatever the shuffle mode, so a later switch to SHUFFLE
			// already has an order.
			playlist.shuffle();
			return playlist;
		}
	}


	/**
	 * A playlist as JSON in the app's files.
	 */
	public static class PlaylistFile {

		public enum FileStatus { LOADING, SAVING, CANCELLED, FAILED, DONE }

		/**
		 * Volatile so that a cancel made on another thread is seen by load's read loop.
		 */
		public volatile FileStatus state = FileStatus.LOADING;
		/** The playlist's own timestamp. */
		public long timestamp;
		private Playlist playlist;
		/**
		 * Set only by load and read by the Playlist constructor.
		 */
		private JSONObject json;


		public PlaylistFile() {
		}


		/**
		 * Used for writing; the copied timestamp makes write store the playlist's build time.
		 */
		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
			this.timestamp = playlist.timestamp;
		}


		public boolean isCancelled() {
			return state == FileStatus.CANCELLED;
		}


		/**
		 * put with a null value removes the key, and the reader's optString turns the missing key
		 * back into null. Enums are written as their names, so valueOf restores them.
		 */
		public void write(DataOutputStream stream) throws IOException {
			try {
				JSONObject o = new JSONObject();
				o.put("playlistId", playlist.playlistId);
				o.put("identifier", playlist.identifier);
				o.put("trigger", playlist.trigger);
				o.put("shuffleMode", playlist.shuffleMode);
				o.put("repeatMode", playlist.repeatMode);
				o.put("folderName", playlist.folderName);
				o.put("title", playlist.title);
				o.put("artwork", playlist.artwork);
				o.put("description", playlist.description);
				o.put("category", playlist.category);
				// The raw index, -1 included, is restored later through setCurrentIndex.
				o.put("currentIndex", playlist.currentIndex);
				o.put("timestamp", timestamp);
				JSONArray array = new JSONArray();
				for (int i = 0; i < playlist.size(); i++) {
					AudioItem item = playlist.items.get(i);
					JSONObject io = new JSONObject();
					io.put("uri", item.uri);
					io.put("title", item.title);
					io.put("description", item.description);
					io.put("album", item.album);
					io.put("artist", item.artist);
					io.put("year", item.year);
					io.put("source", item.source);
					array.put(io);
				}
				o.put("items", array);
				o.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				// Written as UTF-8 bytes with no length prefix, so load reads to the end of the
				// file.
				stream.write(o.toString().getBytes("UTF-8"));
			}
			catch (JSONException e) {
				// JSON errors are wrapped so that callers handle a single exception type.
				throw new IOException(e);
			}
		}


		/**
		 * Reads a file written by write. A file that is no such JSON leaves the state FAILED.
		 */
		public void load(Context context, String filename) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// A missing file throws FileNotFoundException here and leaves the state LOADING.
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				// Reading stops as soon as another thread cancels, and the partial bytes are then
				// dropped.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
					bytes.write(buffer, 0, n);
			}
			finally {
				in.close();
			}
			// A cancelled load leaves the state CANCELLED.
			if (isCancelled())
				return;
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				// getLong throws when the timestamp is missing, so such a file also ends FAILED.
				timestamp = json.getLong("timestamp");
				state = FileStatus.DONE;
			}
			catch (JSONException e) {
				state = FileStatus.FAILED;
			}
		}
	}


	/**
	 * Builds a playlist's items from the track arrays, replacing each PODCAST entry, the address
	 * of an RSS feed, by the feed's episodes.
	 */
	public static class PlaylistExpander {

		public enum ExpandStatus { PENDING, RUNNING, CANCELLED, DONE, FAILED }

		/**
		 * expand sets this field, and cancel may set it to CANCELLED from another thread.
		 */
		public volatile ExpandStatus state = ExpandStatus.PENDING;
		public String title;
		public String artwork;
		public String description;
		public String category;
		public PlaylistTrigger trigger;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		private final String playlistId;
		private final String identifier;


		public PlaylistExpander(String playlistId, String identifier) {
			this.playlistId = playlistId;
			this.identifier = identifier;
		}


		/** Stops the expansion before its next entry. */
		public void cancel() {
			state = ExpandStatus.CANCELLED;
		}


		public boolean isCancelled() {
			return state == ExpandStatus.CANCELLED;
		}


		/**
		 * A feed that can't be fetched or read fails the whole expansion: the builder's build()
		 * then gives null.
		 */
		public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = ExpandStatus.RUNNING;
			// The builder copies the expander's settings as they are when expand starts.
			PlaylistBuilder builder = new PlaylistBuilder(null);
			builder.playlistId = playlistId;
			builder.identifier = identifier;
			builder.trigger = trigger;
			builder.shuffleMode = shuffleMode;
			builder.repeatMode = repeatMode;
			builder.title = title;
			builder.artwork = artwork;
			builder.description = description;
			builder.category = category;
			builder.expandStatus = PlaylistBuilder.ExpandStatus.LOADING;
			builder.items = new ArrayList<>();
			// The four arrays are read in step by index, so titles, descriptions and types must be
			// at least as long as files.
			for (int i = 0; i < files.length; i++) {
				// Checked once per entry, so a feed that is being fetched finishes first. The
				// returned builder is marked CANCELLED and holds the items gathered so far.
				if (isCancelled()) {
					builder.expandStatus = PlaylistBuilder.ExpandStatus.CANCELLED;
					return builder;
				}
				// valueOf throws for a type name that matches no AudioItemType constant.
				AudioItem.AudioItemType type = AudioItem.AudioItemType.valueOf(types[i]);
				if (type == AudioItem.AudioItemType.PODCAST) {
					try {
						// The podcast entry's own title and description are not used; each episode
						// brings its own.
						addEpisodes(builder.items, files[i]);
					}
					catch (IOException | XmlPullParserException e) {
						e.printStackTrace();
						state = ExpandStatus.FAILED;
						builder.expandStatus = PlaylistBuilder.ExpandStatus.FAILED;
						return builder;
					}
					continue;
				}
				AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
				itemBuilder.fileName = files[i];
				itemBuilder.title = titles[i];
				itemBuilder.description = descriptions[i];
				itemBuilder.type = type;
				builder.items.add(itemBuilder.build());
			}
			// The timestamp is taken only when every entry has been processed.
			builder.timestamp = System.currentTimeMillis();
			builder.expandStatus = PlaylistBuilder.ExpandStatus.LOADED;
			// Only RUNNING becomes DONE, so a cancel that arrives after the last check stays
			// visible in state.
			if (state == ExpandStatus.RUNNING)
				state = ExpandStatus.DONE;
			return builder;
		}


		/**
		 * Each <item> with an <enclosure url="..."> becomes a URL item with the item's title and
		 * description; an item without an enclosure is skipped.
		 */
		static void addEpisodes(List<AudioItem> items, String feedUrl) throws IOException, XmlPullParserException {
			// Passing null as the encoding to setInput lets the parser detect it from the XML
			// itself.
			HttpURLConnection connection = (HttpURLConnection)new URL(feedUrl).openConnection();
			try {
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(connection.getInputStream(), null);
				AudioItem.AudioItemBuilder episode = null;
				// getName is null for text events, so every name comparison puts the constant
				// first.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(name)) {
						episode = new AudioItem.AudioItemBuilder();
						episode.type = AudioItem.AudioItemType.URL;
					}
					else if (event == XmlPullParser.START_TAG && episode != null) {
						if ("title".equals(name))
							episode.title = parser.nextText();
						else if ("description".equals(name))
							episode.description = parser.nextText();
						else if ("enclosure".equals(name))
							episode.fileName = parser.getAttributeValue(null, "url");
					}
					else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						// An episode needs only an enclosure URL, and a missing title stays null.
						if (episode.fileName != null)
							items.add(episode.build());
						episode = null;
					}
				}
			}
			finally {
				connection.disconnect();
			}
		}
	}
}

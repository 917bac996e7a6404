/*
 * Keeps the tracks of one playlist with a cursor and derives a play order from shuffleMode on
 * every move: advance and moveToPrevious find the current index in that order and step through it,
 * following repeatMode. PlaylistBuilder collects a description and tracks and copies them into a
 * new Playlist, while PlaylistLoader moves a Playlist to and from a JSON file in app storage. Both
 * helpers guard their work with a small state machine whose start and finish never overwrite
 * CANCELLED, so a cancel set from another thread stays in force.
 */
package com.elvavex.iwanfals;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor. The item order never changes, because a list position
 * is also a row, a context-menu id and a stored index; shuffling only changes the play order that
 * advance and moveToPrevious follow.
 *
 * A playlist is identified by playlistId (the owning activity's class name) together with name
 * (its resource key). Playlists come from a PlaylistBuilder or from a file read by a
 * PlaylistLoader.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum AdvanceReason {
		// the user asked for the next track
		MANUAL,
		// the current track played to its end
		TRACK_ENDED
	}

	public enum PlaylistType {
		// built from the app's resource arrays
		AUTOMATIC
	}

	/**
	 * playlistId and name together identify the playlist in isSameAs; the other description fields
	 * are carried unchanged by the builder and loader.
	 */
	public String playlistId;
	public String name;
	public String title;
	public String description;
	public String creator;
	public String comment;
	public String homepageUrl;
	public String location;
	public String artworkUrl;
	public String category;
	// Asset folder of the tracks; null or "" is the assets root.
	public String folder;
	public PlaylistType playlistType = PlaylistType.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * playerState is neither saved nor loaded by PlaylistLoader, so a loaded playlist starts as
	 * Stopped.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Kept either -1 or a valid index: setCurrentIndex rejects others and the moves only take
	 * indices from the play order.
	 */
	private int currentIndex = -1;
	// Item indices in shuffled play order, made by shuffle().
	private int[] shuffleOrder;

	Playlist() {
	}

	/**
	 * True when both arrays exist, are not empty and have the same length. Such a playlist is
	 * built by the playlist manager and kept in a file; any other is built in place.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		String[] types = getStringArray(context, typesResId);
		String[] files = getStringArray(context, filesResId);
		// Example: three types and three files give true; three files with two types, or no files,
		// give false; a missing resource counts as null.
		return types != null && files != null && files.length > 0 && types.length == files.length;
	}

	/**
	 * Playlists keep no shared state, so there is nothing to bring in line.
	 */
	public static void checkConsistency() {
	}

	/**
	 * An unknown resource id gives null instead of throwing, and callers treat that as a missing
	 * array.
	 */
	private static String[] getStringArray(Context context, int resId) {
		try {
			return context.getResources().getStringArray(resId);
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Returns null for an index outside the list.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Returns -1 when there is no current item.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * An index outside the list is ignored.
	 */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/**
	 * Compares with equalsItem, not by reference, so an equal item from another instance is found
	 * at its first position.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).equalsItem(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A null uri matches nothing, not even an item whose uri is null.
	 */
	public int indexOfUri(String uri) {
		if (uri != null) {
			for (int i = 0; i < items.size(); i++) {
				if (uri.equals(items.get(i).uri)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Makes a new random play order that starts with the current item, so shuffling never changes
	 * what is playing. The order is followed while shuffleMode is SHUFFLE.
	 */
	public void shuffle() {
		// The current index is kept out of the shuffled rest and put first. Example: four items
		// with current 2 may give [2, 0, 3, 1]; with no current item all indices are shuffled.
		List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				rest.add(i);
			}
		}
		Collections.shuffle(rest);
		int[] order = new int[items.size()];
		int position = 0;
		if (isValidIndex(currentIndex)) {
			order[position++] = currentIndex;
		}
		for (Integer index : rest) {
			order[position++] = index;
		}
		shuffleOrder = order;
	}

	/**
	 * Moves to the next item in play order. A track that ended is played again under ONE_TRACK.
	 * After the last item the cursor wraps to the first only under ALL_TRACKS; otherwise it stays
	 * and false is returned. Without a current item the first item in play order becomes current.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK repeats only after a track ended; a MANUAL advance still moves on, and without
		// a current item the normal step below applies.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int[] order = getPlayOrder();
		// Without a current item positionOf gives -1, so position 0 picks the first item in play
		// order. Example: SEQUENTIAL with 3 items and current 2 reaches position 3, which wraps to
		// 0 under ALL_TRACKS and otherwise returns false with the cursor still on 2.
		int position = positionOf(order, currentIndex) + 1;
		if (position >= order.length) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = order[position];
		return true;
	}

	/**
	 * Moves to the previous item in play order. Before the first item the cursor wraps to the last
	 * only under ALL_TRACKS; otherwise it stays and false is returned. Without a current item the
	 * first item in play order becomes current.
	 */
	public boolean moveToPrevious() {
		if (items.isEmpty()) {
			return false;
		}
		int[] order = getPlayOrder();
		// A missing current item is mapped to position 0 here, since stepping back from -1 would
		// go below the start. Example: order [2, 0, 1] with current 2 steps below position 0 and
		// under ALL_TRACKS wraps to item 1.
		int position = positionOf(order, currentIndex);
		if (position == -1) {
			position = 0;
		} else if (--position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = order.length - 1;
		}
		currentIndex = order[position];
		return true;
	}

	private int[] getPlayOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A shuffle order is made on first use and again whenever its length no longer matches
			// the item count, so it never points past the list.
			if (shuffleOrder == null || shuffleOrder.length != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		// The SEQUENTIAL order 0..size-1 is rebuilt on every call and never cached.
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		return order;
	}

	private static int positionOf(int[] order, int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same logical playlist: equal playlistId and name. Different instances and contents may
	 * still be the same playlist.
	 */
	public boolean isSameAs(Playlist other) {
		// Null ids compare equal to null, so two playlists with no playlistId and no name count as
		// the same.
		return other != null && equal(playlistId, other.playlistId) && equal(name, other.name);
	}

	public boolean isSameInstance(Object other) {
		return this == other;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Collects a playlist's description and tracks, from the resource arrays or from arrays read by
	 * the playlist manager. addTracks may run on a worker thread while cancel is called from the
	 * main thread; a cancelled builder builds nothing.
	 */
	public static class PlaylistBuilder {

		private enum BuildState {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		public String playlistId;
		public String name;
		public String title;
		public String description;
		public String creator;
		public String comment;
		public String homepageUrl;
		public String location;
		public String artworkUrl;
		public String category;
		public PlaylistType playlistType = PlaylistType.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile so a cancel from another thread is seen by the loop in addTracks and by later
		 * calls.
		 */
		private volatile BuildState buildState = BuildState.PENDING;

		public PlaylistBuilder(Context context) {
		}

		/**
		 * Sets the identity isSameAs compares; the Context constructor leaves both null.
		 */
		public PlaylistBuilder(String playlistId, String name) {
			this.playlistId = playlistId;
			this.name = name;
		}

		/**
		 * Adds the tracks named by the four resource arrays. A missing array counts as empty.
		 */
		public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			return addTracks(getStringArray(context, filesResId), getStringArray(context, titlesResId),
					getStringArray(context, descriptionsResId), getStringArray(context, typesResId));
		}

		/**
		 * Adds one track per entry of files. Entries missing from the shorter arrays are null, and a
		 * null type is an asset.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A cancelled builder adds nothing, and the loop stops as soon as a cancel is seen,
			// keeping the tracks added so far.
			if (!start()) {
				return this;
			}
			if (files != null) {
				for (int i = 0; i < files.length && buildState != BuildState.CANCELLED; i++) {
					// Arrays are matched by index. Example: three files with two titles give the
					// third track a null title.
					items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(types, i)));
				}
			}
			// Returns to PENDING rather than DONE, so more tracks can be added and build called
			// later.
			finish(BuildState.PENDING);
			return this;
		}

		/**
		 * Returns a new playlist with the description and tracks collected so far, or null once
		 * cancelled.
		 */
		public Playlist build() {
			if (!start()) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.playlistId = playlistId;
			playlist.name = name;
			playlist.title = title;
			playlist.description = description;
			playlist.creator = creator;
			playlist.comment = comment;
			playlist.homepageUrl = homepageUrl;
			playlist.location = location;
			playlist.artworkUrl = artworkUrl;
			playlist.category = category;
			playlist.playlistType = playlistType;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The items are copied into the new playlist's own list, so later addTracks calls on
			// this builder do not change a built playlist.
			playlist.items.addAll(items);
			finish(BuildState.DONE);
			// A cancel that lands while copying still yields null, since finish leaves CANCELLED
			// in place.
			return isCancelled() ? null : playlist;
		}

		public void cancel() {
			buildState = BuildState.CANCELLED;
		}

		public boolean isCancelled() {
			return buildState == BuildState.CANCELLED;
		}

		public boolean isPending() {
			return buildState == BuildState.PENDING;
		}

		public boolean isRunning() {
			return buildState == BuildState.RUNNING;
		}

		/**
		 * Moves to RUNNING unless cancelled; a false result tells the caller to skip its work.
		 */
		private synchronized boolean start() {
			if (buildState == BuildState.CANCELLED) {
				return false;
			}
			buildState = BuildState.RUNNING;
			return true;
		}

		/**
		 * Leaves CANCELLED in place, so a cancel during the work is not overwritten by the final
		 * state.
		 */
		private synchronized void finish(BuildState newState) {
			if (buildState != BuildState.CANCELLED) {
				buildState = newState;
			}
		}

		/**
		 * Null for a missing array or an index past its end, which lets arrays of different
		 * lengths be combined.
		 */
		private static String entry(String[] array, int index) {
			return array != null && index < array.length ? array[index] : null;
		}
	}

	/**
	 * Reads a playlist file from app storage, or writes one. Each file holds the playlist as JSON
	 * with the time it was saved. state may be set to CANCELLED from another thread; a load then
	 * stops quietly at its next step.
	 */
	public static class PlaylistLoader {

		public enum PlaylistStorageState {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * volatile so a CANCELLED set by another thread is seen by the read loop in load.
		 */
		public volatile PlaylistStorageState state = PlaylistStorageState.PENDING;
		// When the loaded file was saved, in milliseconds since the epoch.
		public long savedTimeMillis;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when the file does not exist, and IOException when it cannot
		 * be read or is not a playlist file.
		 */
		public void load(Context context, String filename) throws IOException {
			// A loader cancelled beforehand returns at once and leaves playlist unchanged.
			if (!start()) {
				return;
			}
			StringBuilder text = new StringBuilder();
			BufferedReader reader;
			try {
				// Opening a missing file throws FileNotFoundException; the state becomes FAILED
				// before it is rethrown.
				reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
			} catch (IOException e) {
				finish(PlaylistStorageState.FAILED);
				throw e;
			}
			try {
				char[] buffer = new char[4096];
				int count;
				// Checking between reads lets a cancel stop a large file early; the text read so
				// far is then dropped below.
				while ((count = reader.read(buffer)) != -1 && state != PlaylistStorageState.CANCELLED) {
					text.append(buffer, 0, count);
				}
			} catch (IOException e) {
				finish(PlaylistStorageState.FAILED);
				throw e;
			} finally {
				reader.close();
			}
			// A cancelled load returns without an exception and without replacing playlist, so
			// callers must check isCancelled to tell it from success.
			if (state == PlaylistStorageState.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				Playlist loaded = fromJson(json);
				// A file without savedTimeMillis falls back to its modification time. playlist is
				// assigned only after parsing succeeds, so a bad file leaves the previous playlist
				// in place.
				savedTimeMillis = json.optLong("savedTimeMillis", context.getFileStreamPath(filename).lastModified());
				playlist = loaded;
			} catch (JSONException | IllegalArgumentException e) {
				finish(PlaylistStorageState.FAILED);
				throw new IOException("Not a playlist file: " + filename, e);
			}
			finish(PlaylistStorageState.DONE);
		}

		/**
		 * The playlist read by the last successful load.
		 */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes the playlist with the current time. The file is written under a temporary name and
		 * then renamed, so a reader never sees half a file.
		 */
		public void save(Context context, String filename) throws IOException {
			start();
			// The .tmp file lives in the same app directory as the target, so the rename stays
			// within one file system.
			String tempFilename = filename + ".tmp";
			try {
				JSONObject json = toJson(playlist);
				// The save time goes into the JSON itself, and load prefers it over the file's
				// modification time.
				json.put("savedTimeMillis", System.currentTimeMillis());
				FileOutputStream out = context.openFileOutput(tempFilename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				File tempFile = context.getFileStreamPath(tempFilename);
				if (!tempFile.renameTo(context.getFileStreamPath(filename))) {
					throw new IOException("Cannot rename " + tempFile + " to " + filename);
				}
			} catch (JSONException e) {
				finish(PlaylistStorageState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				finish(PlaylistStorageState.FAILED);
				throw e;
			}
			finish(PlaylistStorageState.DONE);
		}

		public boolean isCancelled() {
			return state == PlaylistStorageState.CANCELLED;
		}

		/**
		 * True when the last load or save returned without a result and was not cancelled.
		 */
		public boolean hasFailed() {
			// Any state other than DONE or CANCELLED counts, PENDING and RUNNING included.
			return state != PlaylistStorageState.DONE && state != PlaylistStorageState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistStorageState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistStorageState.RUNNING;
		}

		private synchronized boolean start() {
			if (state == PlaylistStorageState.CANCELLED) {
				return false;
			}
			state = PlaylistStorageState.RUNNING;
			return true;
		}

		private synchronized void finish(PlaylistStorageState newState) {
			if (state != PlaylistStorageState.CANCELLED) {
				state = newState;
			}
		}

		/**
		 * currentIndex is saved but playerState and the shuffle order are not, so a loaded SHUFFLE
		 * playlist draws a new order on its first move.
		 */
		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("playlistId", playlist.playlistId);
			json.put("name", playlist.name);
			json.put("title", playlist.title);
			json.put("description", playlist.description);
			json.put("creator", playlist.creator);
			json.put("comment", playlist.comment);
			json.put("homepageUrl", playlist.homepageUrl);
			json.put("location", playlist.location);
			json.put("artworkUrl", playlist.artworkUrl);
			json.put("category", playlist.category);
			json.put("folder", playlist.folder);
			json.put("playlistType", playlist.playlistType.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("currentIndex", playlist.currentIndex);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject track = new JSONObject();
				track.put("uri", item.uri);
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("type", item.source.type);
				track.put("artist", item.artist);
				track.put("album", item.album);
				track.put("year", item.year);
				tracks.put(track);
			}
			json.put("tracks", tracks);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.playlistId = getString(json, "playlistId");
			playlist.name = getString(json, "name");
			playlist.title = getString(json, "title");
			playlist.description = getString(json, "description");
			playlist.creator = getString(json, "creator");
			playlist.comment = getString(json, "comment");
			playlist.homepageUrl = getString(json, "homepageUrl");
			playlist.location = getString(json, "location");
			playlist.artworkUrl = getString(json, "artworkUrl");
			playlist.category = getString(json, "category");
			playlist.folder = getString(json, "folder");
			// getString throws JSONException when one of these keys is missing, and valueOf throws
			// IllegalArgumentException for an unknown name; load turns both into IOException.
			playlist.playlistType = PlaylistType.valueOf(json.getString("playlistType"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(getString(track, "uri"), getString(track, "title"),
						getString(track, "description"), getString(track, "type"));
				item.artist = getString(track, "artist");
				item.album = getString(track, "album");
				item.year = getString(track, "year");
				playlist.items.add(item);
			}
			// Applied after the tracks are added, so the index is checked against the loaded list;
			// a missing or out-of-range value leaves -1.
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			return playlist;
		}

		private static String getString(JSONObject json, String key) {
			// isNull is true both for a missing key and for JSON null, so a field absent from the
			// file loads as null instead of the empty string optString would give.
			return json.isNull(key) ? null : json.optString(key);
		}
	}
}

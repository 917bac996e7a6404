package com.elvavex.iwanfals;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists in the background.
 */
public class Audio362342_PlaylistManager extends IntentService {

	// loads a playlist
	private static final String ACTION_LOAD = "com.elvavex.iwanfals.Audio362342.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.elvavex.iwanfals.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elvavex.iwanfals.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// saves the current playlist
	private static final String ACTION_SAVE = "com.elvavex.iwanfals.Audio362342.PlaylistManager.action.SAVE";

	// expands the current playlist
	private static final String ACTION_EXPAND = "com.elvavex.iwanfals.Audio362342.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.elvavex.iwanfals.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elvavex.iwanfals.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvavex.iwanfals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvavex.iwanfals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvavex.iwanfals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// cancels the current operation
	private static final String ACTION_CANCEL = "com.elvavex.iwanfals.Audio362342.PlaylistManager.action.CANCEL";

	// common extra: current status of the playlist manager
	private static final String EXTRA_STATUS = "com.elvavex.iwanfals.PlaylistManager.extra.STATUS";

	// common extra: ID of the playlist
	private static final String EXTRA_PLAYLIST_ID = "com.elvavex.iwanfals.PlaylistManager.extra.PLAYLIST_ID";

	/*
	 * Broadcast messages
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.elvavex.iwanfals.Audio362342.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elvavex.iwanfals.Audio362342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.elvavex.iwanfals.Audio362342.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elvavex.iwanfals.Audio362342.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.elvavex.iwanfals.Audio362342.PlaylistManager.broadcast.ERROR";

	// the loader object, which does all the work of loading and saving a playlist
	private volatile Playlist.PlaylistLoader loader;

	// the expander object, which does all the work of expanding a playlist
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;

	// the current playlist
	private static Playlist mCurrentPlaylist;

	// status of the playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// true if the current operation got cancelled
	private volatile boolean cancelled;

	// SharedPreferences
	private static final String PREFS_NAME = "com.elvavex.iwanfals.Audio362342.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";


	// common code for creating a LOAD intent
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio362342_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist, so any existing file is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}



	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio362342_PlaylistManager() {
		super("Audio362342_PlaylistManager");
	}

	// loads the current playlist synchronously
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		try {
			// The time is taken before opening the file. A saved time later than this gives a
			// negative age, and that counts as STALE.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			// The status stays LOADING on this path, and onHandleIntent sends NOT_LOADED carrying
			// that status.
			if (loader.isCancelled() || loader.hasFailed()) {
				return pl;
			}
			// validate the age of the playlist file
			final long ageMillis = now - loader.savedTimeMillis;
			// A maximal age of zero or a negative number disables the check.
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			pl = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(pl);
			return pl;
		} catch (final FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}

	/**
	 *  Returns the current status of the playlist manager, as written by the most recently finished or
	 *  currently running operation.
	 */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
        	if (prefs.contains(PREFS_STATUS)) {
        		// valueOf throws IllegalArgumentException for a stored name that is not a
        		// PlaylistStatus constant. Renaming a constant therefore breaks values already
        		// stored.
        		status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        }
		return status;
	}

	/**
	 * @return prefix used by actions and broadcast messages
	 */
	public static String getActionPrefix() {
		// Every action and broadcast constant starts with this prefix. The extra keys use a
		// different one.
		return "com.elvavex.iwanfals.Audio362342.PlaylistManager.";
	}

	// returns the currently played playlist
	static Playlist getCurrentPlaylist() {
		return mCurrentPlaylist;
	}

	// sets the current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		Audio362342_PlaylistManager.mCurrentPlaylist = playlist;
	}

	// saves the given playlist to the given file
	private void savePlaylist(final Playlist pl, final String filename) {
		// A null playlist, or a null or empty filename, skips writing and goes straight to
		// ERROR_SAVING plus an error broadcast.
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
      	// The status goes to SharedPreferences with the synchronous commit, so getStatus in other
      	// components sees it as soon as this returns. It outlives this service instance, so a job
      	// killed mid-way leaves its last value, for example LOADING, in place.
      	final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      	if (prefs != null) {
      		final SharedPreferences.Editor editor = prefs.edit();
      		if (editor != null) {
      			editor.putString(PREFS_STATUS, newStatus.name());
      			editor.commit();
      		}
      	}
    }

	/**
	 * filename and playlistId are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status, so callers must call setStatus before broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

    /**
     * Returns true if the playlist is currently being expanded.
     *
     * @param contextWrapper Context used to read the stored status.
     * @return True if the playlist is being expanded.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
	   // This reads the stored status, so it reflects the last setStatus from any service
	   // instance.
	   final PlaylistStatus status = getStatus(contextWrapper);
	   return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently being loaded or expanded.
     *
     * @param contextWrapper Context used to read the stored status.
     * @return True if the playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
	   final PlaylistStatus status = getStatus(contextWrapper);
	   return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently being saved or expanded.
     *
     * @param contextWrapper Context used to read the stored status.
     * @return True if the playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
	   final PlaylistStatus status = getStatus(contextWrapper);
	   return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left running, so destroying the service does
		// not cut a write short.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.PlaylistStorageState.CANCELLED;
		}
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to one day. createLoadIntent always
			// sends 0, and 0 turns the age check off.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist pl = loadPlaylist(filename, maxAgeMillis);
			// cancelled is never reset, so after one CANCEL every later job in this service
			// instance reports as cancelled.
			if (cancelled
					|| ((loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (pl != null) {
				if (pl != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced only after a load that was not cancelled.
					setCurrentPlaylist(pl);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.playlistId);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist currentPl = getCurrentPlaylist();
			if (currentPl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				final String playlistId = currentPl.playlistId;
				// All four IDs must be given. A missing extra reads as 0, which is not a valid
				// resource ID, and getStringArray then throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				Playlist pl = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// "".equals(null) is false, so a null filename still enables saving. savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfter = (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) { // cancelled before we even start
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPl.playlistId);
					return;
				} else if (currentPl != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(currentPl.playlistId, currentPl.name);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.title = currentPl.title;
							expander.description = currentPl.description;
							expander.creator = currentPl.creator;
							expander.comment = currentPl.comment;
							pl = expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(pl);
					if (pl != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before it is saved.
						// savePlaylist is given pl directly, though, so the save does not depend
						// on this.
						setCurrentPlaylist(pl);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.playlistId);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfter) {	// now save the expanded playlist
						savePlaylist(pl, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist pl = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(pl, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancelling must happen here, on the calling thread, because onHandleIntent runs intents
		// one at a time on the worker thread and a queued CANCEL intent would only be seen after
		// the current job finished. The intent is still passed on and then ignored by
		// onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null)
        		loader.state = Playlist.PlaylistLoader.PlaylistStorageState.CANCELLED;
        	if (expander != null)
        		expander.cancel();
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
	}
}

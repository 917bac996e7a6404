/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome through local broadcasts. It also writes its progress as a status string into
 * shared preferences, so static helpers can query it from any context. onHandleIntent dispatches
 * by action: load reads a file through a Playlist.PlaylistLoader and rejects it when it is too
 * old, expand rebuilds the static current playlist with tracks from string-array resources and can
 * then save it, and save writes the current playlist. Cancel requests are handled in
 * onStartCommand on the main thread while work runs on the worker, which is why the loader,
 * builder and flag are volatile.
 */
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

public class Audio362111_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.elvavex.iwanfals.Audio362111.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.elvavex.iwanfals.Audio362111.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.elvavex.iwanfals.Audio362111.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.elvavex.iwanfals.Audio362111.PlaylistManager.action.CANCEL";
    
	public static final String BROADCAST_PLAYLIST_LOADED = "com.elvavex.iwanfals.Audio362111.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elvavex.iwanfals.Audio362111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elvavex.iwanfals.Audio362111.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.elvavex.iwanfals.Audio362111.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.elvavex.iwanfals.Audio362111.PlaylistManager.broadcast.ERROR";
    
	public static final String EXTRA_FILENAME = "com.elvavex.iwanfals.PlaylistManager.extra.FILENAME";
	/**
	 * Zero or a negative value turns the age check off, because loadPlaylist only compares ages
	 * when this is greater than zero.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.elvavex.iwanfals.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.elvavex.iwanfals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RESOURCE_ID = "com.elvavex.iwanfals.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID = "com.elvavex.iwanfals.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.elvavex.iwanfals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvavex.iwanfals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.elvavex.iwanfals.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.elvavex.iwanfals.PlaylistManager.extra.PLAYLIST_ID";
    
	/**
	 * Doubles as the action prefix returned by getActionPrefix.
	 */
	public static final String PREFS_NAME = "com.elvavex.iwanfals.Audio362111.PlaylistManager";
    
	/**
	 * Stores PlaylistStatus.name(), which getStatus turns back into the enum with valueOf.
	 */
	public static final String PREF_NAME_STATUS = "STATUS";
    
	/**
	 * One day. It applies when a load intent carries no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECONDS = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Static, so it outlives each service instance. handlePlaylistLoaded, handlePlaylistExpanded
	 * and setCurrentPlaylist replace it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the persisted status. broadcastError and the not-loaded broadcast read it,
	 * so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Only onStartCommand assigns it, and always to true.
	 */
	private volatile boolean cancelled;
	
	
	public Audio362111_PlaylistManager() {
		super("Audio362111_PlaylistManager");
	}

	/**
	 * Creates an intent to load the given file
	 */
	static Intent createLoadIntent(Context context, String filenameToLoad) {
        
		Intent loadIntent = new Intent(
                ACTION_LOAD, null, context,Audio362111_PlaylistManager.class);
        
		loadIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
		// With a maximum age of 0 the age test is skipped, so a load started from this intent
		// accepts a saved file of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status is
	 * set for the first three cases and stays LOADING for the last two.
	 */
	private Playlist loadPlaylist(String filename, long maximumAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load so the age is measured from when the request began, not
				// from when reading finished.
				long startTimeMilliseconds = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMilliseconds = startTimeMilliseconds - playlistLoader.savedTimeMillis;
					// Example: a file saved two days ago with a one-day limit gives 172800000 >
					// 86400000, so it is STALE and null is returned. A negative age, meaning a
					// saved time later than now, is also treated as stale.
					if (maximumAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maximumAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before currentPlaylist is replaced
						// in handlePlaylistLoaded.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException extends IOException, so this catch has to come first to
				// get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when there are no preferences or no stored key. A stored string that is not
	 * an enum constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper serviceContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				serviceContext.getSharedPreferences(Audio362111_PlaylistManager.PREFS_NAME,
						Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Audio362111_PlaylistManager.PREF_NAME_STATUS)) {
				String statusString =
						prefs.getString(Audio362111_PlaylistManager.PREF_NAME_STATUS,
								PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}

		return status;
	}

    public static String getActionPrefix() {
            return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
                
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);               
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				// Returning here keeps the error steps below for failure paths only.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the new status is in preferences before any broadcast that
	 * follows. Receivers that call getStatus therefore see it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_NAME_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed. Null filename or id
	 * arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);               
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);		
	}
	
	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so callers need only a context,
	 * not the service instance.
	 */
	static boolean isExpanding(ContextWrapper serviceContext) {
		return (getStatus(serviceContext) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);		
		return (playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is only marked cancelled when the status is not SAVING. The builder is cancelled
	 * whenever it is pending or running.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.PlaylistStorageState.CANCELLED;
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the intent has no max-age extra.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS);
				if (filenameToLoad != null && !"".equals(filenameToLoad)) {
					Playlist playlist =
							loadPlaylist(filenameToLoad, maxAgeMilliseconds);
					// Cancellation is checked after the load returns and overrides any loaded
					// result.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filenameToLoad, null);
					} else {
						if (playlist != null) {
							handlePlaylistLoaded(playlist, filenameToLoad);
						} else {
							// The status extra tells receivers why nothing was loaded, for example
							// STALE or NOT_FOUND.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);               
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					// Reached for a missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameToLoad, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already set by a load or by setCurrentPlaylist.
				// Otherwise the else branch reports ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.playlistId;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null and passes the empty check, but savePlaylist then
					// rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point stops the work before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistBuilder =
									new Playlist.PlaylistBuilder(playlist.playlistId,
											playlist.name);
							if (playlistBuilder != null) {
								String[] filesArray =
										resources.getStringArray(filesResId);
								String[] titlesArray =
										resources.getStringArray(titlesResId);
								String[] descriptionsArray =
										resources.getStringArray(descriptionsResId);
								String[] trackTypesArray =
										resources.getStringArray(trackTypesResId);
								// Header fields are copied from the current playlist, while the
								// tracks come only from the four resource arrays.
								playlistBuilder.title = playlist.title;
								playlistBuilder.description = playlist.description;
								playlistBuilder.artworkUrl = playlist.artworkUrl;
								playlistBuilder.creator = playlist.creator;
								playlistBuilder.category = playlist.category;
								expandedPlaylist =
										playlistBuilder.addTracks(filesArray, titlesArray,
												descriptionsArray, trackTypesArray).build();
							}
						}
					}
	
					// The builder can be cancelled from onStartCommand while addTracks runs, so
					// this is checked before the result is used.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
	                
					if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// Order: persist EXPANDED, notify AudioService, replace currentPlaylist and
					// broadcast, then save if that was requested.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					handlePlaylistExpanded(expandedPlaylist);
					if (saveAfterExpanding) {
	                    savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, but setting it here marks the start even
				// when its checks fail at once.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filenameToSave);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
	 * waiting behind queued work. The super call still queues the cancel intent, which
	 * onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.PlaylistStorageState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Asks the service to stop, which leads to onDestroy cancelling any builder still
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * currentPlaylist is set before the broadcast goes out, so receivers calling
	 * getCurrentPlaylist see the new playlist.
	 */
	private void handlePlaylistLoaded(Playlist playlist, String requestedFilename) {	
		if (playlist != null) {
	        Intent loadedIntent = new Intent();
	        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);               
	        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        currentPlaylist = playlist;
	        
	        loadedIntent.putExtra(EXTRA_FILENAME, requestedFilename);
	        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
	        broadcastManager.sendBroadcast(loadedIntent);		
		}
	}
	
	/**
	 * As with a load, currentPlaylist is replaced before the expanded broadcast is sent.
	 */
	private void handlePlaylistExpanded(Playlist expandedPlaylist) {	
		if (expandedPlaylist != null) {
	        Intent expandedIntent = new Intent();
	        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);               
	        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        currentPlaylist = expandedPlaylist;
	        
	        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
	        broadcastManager.sendBroadcast(expandedIntent);		
		}
	}
}

/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. It keeps one shared
 * Playlist in a static field and reports progress two ways: a status name stored in a private
 * SharedPreferences file, and local broadcasts. onHandleIntent dispatches on the action. LOAD
 * reads a file and checks its age; EXPAND builds a new playlist from four string-array resources
 * plus the current playlist's metadata, optionally saving it afterwards; SAVE writes the current
 * playlist. CANCEL is handled in onStartCommand on the main thread, which sets flags and cancels
 * the loader or builder that the worker checks after it finishes loading or building.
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

public class Audio362232_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and thread; set after a successful LOAD or EXPAND, and used as the
	 * source for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value written by setStatus; broadcastError copies it into the STATUS extra,
	 * so setStatus must be called before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This code never clears the flag, so once a CANCEL arrives, every later LOAD or EXPAND
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	public Audio362232_PlaylistManager() {
		super("Audio362232_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
	 * maxAgeMillisecs is greater than 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent =
	    		new Intent(
	    				"com.elvavex.iwanfals.Audio362232.PlaylistManager.action.LOAD",
	    				null,
	    				context,
	    				Audio362232_PlaylistManager.class);
	    serviceIntent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.FILENAME", filename);
	    serviceIntent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return serviceIntent;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when loading was cancelled or
	 * failed. On cancel or failure the status is left unchanged, and the caller checks the
	 * cancel flags itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				// Captured before load starts, so age is measured from the start of the load
				// rather than its end.
				long now = System.currentTimeMillis();
	            loader.load(this, filename);
	            // Only use the result if loading was neither cancelled nor failed
	            if (!loader.isCancelled() && !loader.hasFailed()) {
	            	// Example: with the one-day default of 86,400,000 ms and a file saved
	            	// 90,000,000 ms ago, the age exceeds the limit and the result is STALE. A
	            	// negative age, meaning the saved time is later than now, is also treated as
	            	// stale.
	            	long ageMillisecs = now - loader.savedTimeMillis;
	            	if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
	            		// Playlist has expired
	            		setStatus(PlaylistStatus.STALE);
	            		return null;
	            	}
	            	// currentPlaylist is not set here; onHandleIntent sets it only after its own
	            	// cancel check passes.
	            	playlist = loader.createPlaylist(this);
	            	setStatus(PlaylistStatus.FRESH);
	            	AudioService.onPlaylistLoaded(playlist);
	            }
	            // On cancel or failure this returns null with the status still LOADING, as
	            // onHandleIntent set it.
	            return playlist;
            } catch (FileNotFoundException e) {
	            newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only the exception paths reach this call.
			setStatus(newStatus);
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted value rather than the instance field, so any component with a context
	 * can query it whether or not the service is running. A missing key yields UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.elvavex.iwanfals.Audio362232.PlaylistManager",
				MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Shared by the action and broadcast strings; the extras use the shorter prefix without the
	 * Audio362232 segment.
	 */
	public static String getActionPrefix() {
		return "com.elvavex.iwanfals.Audio362232.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio362232_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * The status is set to SAVING even when the caller already set it. This also replaces loader,
	 * and onDestroy leaves that loader running because the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
	        loader.save(this, filename);
	        // PLAYLIST_SAVED is only sent after save returns without throwing, and only after the
	        // status reads SAVED.
	        setStatus(PlaylistStatus.SAVED);
	        Intent intent = new Intent();
			intent.setAction("com.elvavex.iwanfals.Audio362232.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
	        e.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
        }
	}
	
	/**
	 * commit() writes synchronously, so the stored status is current before any broadcast sent
	 * right after this returns; a receiver calling getStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(
				"com.elvavex.iwanfals.Audio362232.PlaylistManager",
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The filename and playlist id extras are added only when non-null; the STATUS extra always
	 * comes from the current status field.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
		intent.setAction("com.elvavex.iwanfals.Audio362232.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    // Must be set before any broadcast; onCreate runs before onStartCommand and therefore
	    // before onHandleIntent.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish on destroy; only a running or pending load or
		// expansion is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.PlaylistStorageState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	        String action = intent.getAction();
	        if ("com.elvavex.iwanfals.Audio362232.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.PlaylistStorageState.CANCELLED;
				}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	// The CANCEL intent is still passed to super and queued, but onHandleIntent has no
	        	// branch for it, so nothing further happens.
	        	stopSelf();
	        }
    	}
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		// -------------------------------------------------------------------
		// Load a playlist from storage
		// -------------------------------------------------------------------
	    if ("com.elvavex.iwanfals.Audio362232.PlaylistManager.action.LOAD".equals(action)) {
	    	// Set first so getStatus reports LOADING for the whole load.
	    	setStatus(PlaylistStatus.LOADING);
	    	Playlist playlist = null;
	    	String filename = intent.getStringExtra("com.elvavex.iwanfals.PlaylistManager.extra.FILENAME");
	    	// Without the extra the limit defaults to one day; createLoadIntent passes 0 to
	    	// disable it.
	    	long maxAgeMillisecs = intent.getLongExtra(
	    			"com.elvavex.iwanfals.PlaylistManager.extra.MAX_AGE_MILLISECS",
	    			DateUtils.DAY_IN_MILLIS);
	    	if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
	    	playlist = loadPlaylist(filename, maxAgeMillisecs);
	    	// Checked after loadPlaylist returns, so a cancel overrides whatever status the load
	    	// set, including FRESH.
	    	if (cancelled ||
	    			(loader != null && loader.isCancelled()) ||
	    			(expander != null && expander.isCancelled())) {
	    		// The operation has been cancelled
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(filename, null);
	    		return;
	    	}
			if (playlist != null) {
				// Successfully loaded and parsed
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.elvavex.iwanfals.Audio362232.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Audio362232_PlaylistManager.currentPlaylist = playlist;
					broadcast.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// The playlist hasn't been loaded
				Intent broadcast = new Intent();
				broadcast.setAction("com.elvavex.iwanfals.Audio362232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason recorded by loadPlaylist, for example STALE or NOT_FOUND, or
				// LOADING if the loader reported failure.
				broadcast.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			return;
	    }
	    // -------------------------------------------------------------------
		// Expand a playlist from the metadata in R file
		// -------------------------------------------------------------------
	    if ("com.elvavex.iwanfals.Audio362232.PlaylistManager.action.EXPAND".equals(action)) {
	    	setStatus(PlaylistStatus.EXPANDING);
	    	// Expansion needs a playlist that was already loaded or set.
	    	Playlist sourcePlaylist = Audio362232_PlaylistManager.currentPlaylist;
	    	if (sourcePlaylist == null) {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
	    	}
	    	Playlist playlist = null;
	    	String playlistId = sourcePlaylist.playlistId;
	    	// A missing extra leaves an id of 0, which getStringArray cannot resolve, so it throws
	    	// Resources.NotFoundException.
	    	int fileResId = intent.getIntExtra("com.elvavex.iwanfals.PlaylistManager.extra.FILES_RES_ID", 0);
	    	int titleResId = intent.getIntExtra("com.elvavex.iwanfals.PlaylistManager.extra.TITLES_RES_ID", 0);
	    	int descriptionResId = intent.getIntExtra("com.elvavex.iwanfals.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    	int trackTypeResId = intent.getIntExtra("com.elvavex.iwanfals.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    	String filename = intent.getStringExtra("com.elvavex.iwanfals.PlaylistManager.extra.FILENAME");
    		// "".equals(null) is false, so a null filename with the flag set still yields true,
    		// and savePlaylist then reports ERROR_SAVING.
    		boolean saveExpandedPlaylist =
    				(! "".equals(filename) &&
	    			intent.getBooleanExtra("com.elvavex.iwanfals.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	    	// This is the only cancel check before building; a cancel during the build is caught
	    	// through expander.isCancelled() below.
	    	if (cancelled) {
	    		// The operation has been cancelled
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistId);
	    		return;
	    	} else if (sourcePlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistBuilder(
							sourcePlaylist.playlistId, sourcePlaylist.name);
					if (expander != null) {
						String fileNames[] = res.getStringArray(fileResId);
						String titles[] = res.getStringArray(titleResId);
						String descriptions[] = res.getStringArray(descriptionResId);
						String trackTypes[] = res.getStringArray(trackTypeResId);
						Playlist.PlaylistBuilder builder = expander;
						// These four fields are copied from the source so the expanded playlist
						// keeps the original's metadata alongside the new tracks.
						builder.description = sourcePlaylist.description;
						builder.artworkUrl = sourcePlaylist.artworkUrl;
						builder.creator = sourcePlaylist.creator;
						builder.homepageUrl = sourcePlaylist.homepageUrl;
						playlist = builder
								.addTracks(fileNames, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
	    	if (expander != null && expander.isCancelled()) {
	    		// The operation has been cancelled
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistId);
	    		return;
	    	}
			if (playlist != null) {
				// Successfully expanded
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before currentPlaylist is replaced and before the
				// broadcast is sent.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.elvavex.iwanfals.Audio362232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Audio362232_PlaylistManager.currentPlaylist = playlist;
					broadcast.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Saving comes after the EXPANDED broadcast, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveExpandedPlaylist) {
					savePlaylist(playlist, filename);
				}
			} else {
				// The playlist hasn't been expanded
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
	    }
	    // -------------------------------------------------------------------
	    // Save the current playlist
	    // -------------------------------------------------------------------
	    if ("com.elvavex.iwanfals.Audio362232.PlaylistManager.action.SAVE".equals(action)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	// If no playlist has been loaded or expanded, currentPlaylist is null and savePlaylist
	    	// reports ERROR_SAVING.
	    	savePlaylist(Audio362232_PlaylistManager.currentPlaylist,
	    			intent.getStringExtra("com.elvavex.iwanfals.PlaylistManager.extra.FILENAME"));
	    	return;
	    }
	    // Cancelling is handled in onStartCommand()
    }

}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the current playlist in a static field that callers read and replace through
 * getCurrentPlaylist and setCurrentPlaylist. Each step records a PlaylistStatus both in the
 * instance field and in private shared preferences, so the static helpers such as getStatus can
 * report progress to other components without a service instance. Outcomes go out as local
 * broadcasts carrying the filename, playlist id or status name. A cancel intent is handled on the
 * main thread in onStartCommand by setting a flag and cancelling the live loader or builder, and
 * the worker checks these after its long steps.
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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist requests
 * in a service on a separate handler thread.
 */
public class Audio362053_PlaylistManager extends IntentService {

    /**
     * This is static, so it outlives each service instance and is shared with callers through
     * get/setCurrentPlaylist while the process lives.
     */
    private static Playlist loadedPlaylist; // keep existing playlist to modify it
    /**
     * Set in onCreate; every broadcast in this class goes through it, and the framework calls
     * onCreate before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager; // for notifications
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it;
     * broadcastError also copies its name into every error intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the builder of the expansion in progress so a cancel or onDestroy on the main thread
     * can reach it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Replaced by every load and every save, so it always refers to the most recent storage
     * operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel intent; the load path checks it after loading and the expand path
     * checks it before building.
     */
    private volatile boolean cancelled; 

    public Audio362053_PlaylistManager() {
        super("Audio362053_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A running save is left to finish, while a pending or running load and any expansion are
     * cancelled before the service goes away.
     */
    @Override
    public void onDestroy() {
        // stop any running save or map unless a save was requested
        if (status != PlaylistStatus.SAVING && 
            loader != null && 
            ((loader.isPending() || loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.PlaylistStorageState.CANCELLED;
        }
        
        if (expander != null && 
            (expander.isPending() ||
            expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Cancel is handled here because onStartCommand runs on the main thread at once, whereas
     * onHandleIntent would only see it after the current request finished; the intent is still
     * queued by super, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.PlaylistStorageState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Common prefix of every action and broadcast name below; the extra keys use a different fixed
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.elvavex.iwanfals.Audio362053.PlaylistManager.";
    }

    /**
     * Static initializers may call the static method because it depends on no other static field.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.elvavex.iwanfals.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.elvavex.iwanfals.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.elvavex.iwanfals.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvavex.iwanfals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES_RES_ID = "com.elvavex.iwanfals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elvavex.iwanfals.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvavex.iwanfals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elvavex.iwanfals.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.elvavex.iwanfals.PlaylistManager.extra.STATUS";
    
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    /**
     * setStatus writes and getStatus reads this same file and key, so both must stay in step.
     */
    private static final String PREFS_NAME = "com.elvavex.iwanfals.Audio362053.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * @param context
     * @param playlistSource
     * @return an intent for starting this {@link IntentService} to load a playlist
     */
    static Intent createLoadIntent(final Context context, final String playlistSource) {
        // Max age 0 makes loadPlaylist accept a saved copy of any age; without this extra
        // onHandleIntent would fall back to one day.
        Intent intent = new Intent(ACTION_LOAD, 
                null, context, Audio362053_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistSource);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

    /**
     * @return true if background service is loading or expanding
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // Reads the status from shared preferences rather than the instance field, so it works
        // from any component in the app.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if background service is expanding
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if background service is saving or expanding
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return current playlist status
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has been written yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences preferences = 
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (preferences != null && preferences.contains(PREFS_STATUS)) {
            // valueOf throws if the stored string names no constant; setStatus only ever stores
            // name() values of this enum.
            status = PlaylistStatus.valueOf(
                preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    /**
     * Null until a load or expansion succeeds or a caller sets one.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * Loads a requested playlist, expands the already loaded playlist
     * (as described by resources), or saves the loaded playlist into app storage.
     * Any status updates are saved to shared preferences
     * for use by clients accessing this service's static methods.
     * 
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread, one intent at a time, so load, expand and save never overlap
        // each other.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only to intents built without the extra;
                // createLoadIntent always passes 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation wins over any result, so a playlist loaded just before a cancel
                    // is discarded and the static playlist keeps its old value.
                    if (cancelled ||
                        loader != null && loader.isCancelled() ||
                        expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new one.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left, for example STALE,
                            // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader failed or
                            // was cancelled.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
                else {
                    // A null or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local snapshot so a concurrent setCurrentPlaylist cannot change the
                // source mid-expansion.
                final Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.playlistId;
                    // All four array resource ids must be supplied; getStringArray throws
                    // Resources.NotFoundException for an id that names no array.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResourceId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename leaves it on, and
                    // savePlaylist then reports ERROR_SAVING with the flag set.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // Returns early so no builder is created when a cancel arrived before
                    // expansion began.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.playlistId);
                        return;
                    }
                    else {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field before the slow work starts so
                            // cancel can reach it; only id and name go to the constructor, and the
                            // remaining metadata is copied just below.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.playlistId, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] types = res.getStringArray(typesResourceId);
                                Playlist.PlaylistBuilder builder = expander;
                                builder.title = playlistToExpand.title;
                                builder.creator = playlistToExpand.creator;
                                builder.homepageUrl = playlistToExpand.homepageUrl;
                                builder.description = playlistToExpand.description;
                                builder.location = playlistToExpand.location;
                                playlist = builder.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked before the result so a cancelled builder is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the static playlist is swapped, then
                        // receivers are notified.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(expandedIntent);
                        // Saving runs after the expanded broadcast, moving the status on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Expansion needs a previously loaded playlist; without one it reports an
                    // error with neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves the static playlist; a null playlist or missing filename ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here -- already handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from the given source.
     * 
     * @param playlistSource
     * @param maxAgeMillis maximum age of the loaded playlist; 0 or less for any age
     * @return a loaded playlist or null
     */
    private Playlist loadPlaylist(final String playlistSource, final long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel it
        // while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so age is measured from the request time, not from when
                // reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, playlistSource);
                // If the loader is cancelled or failed, this returns null and the status
                // stays LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) { // not cancelled or failed
                    long age = now - loader.savedTimeMillis;
                    // Example: with a one-day limit, a copy saved two days ago gives age of two
                    // days, which exceeds the limit, so the status is STALE and null is returned;
                    // a saved time in the future gives a negative age, also STALE, and a limit of
                    // 0 accepts any age.
                    if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists, never stale ones.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } 
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves an already loaded playlist to a local file.
     * 
     * @param playlist is an already loaded playlist
     * @param localFile is a local file for use by the same app only
     */
    private void savePlaylist(final Playlist playlist, final String localFile) {
        // Any null or empty input falls through to the error report at the end of the method.
        if (playlist != null && localFile != null && !"".equals(localFile)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader; since the status is now SAVING, onDestroy will not cancel
            // this one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, localFile);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, localFile);
                broadcastManager.sendBroadcast(savedIntent);
                // Returning here skips the error report below, which covers both bad input and a
                // failed write.
                return;
            } 
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(localFile, null);
    }
    
    /**
     * Saves the status into shared preferences for interested clients.
     * 
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcastError and onDestroy read it, not the stored
        // preference.
        this.status = status;
        
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                // commit writes synchronously, so getStatus called after setStatus returns reads
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the error status before calling it;
     * filename and id are attached only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}

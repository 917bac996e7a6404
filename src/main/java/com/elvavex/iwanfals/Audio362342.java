/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService. onCreate either builds the playlist here from
 * resource arrays or asks Audio362342_PlaylistManager to load or expand it, and that service's
 * broadcasts come back to PlaylistManagerReceiver. onStart binds the audio service and registers
 * three local broadcast receivers, and onStop unbinds and unregisters them again. Commands reach
 * the service as intents carrying its own action strings, while state and position updates return
 * through AudioServiceReceiver and a one-second progress poll. The playlist, audioService and the
 * shuffle and repeat modes kept in SharedPreferences are the state most methods share, and
 * long-pressing a row leads to setting a ringtone, notification or alarm sound, sharing, a track
 * info dialog or cache actions.
 */
package com.elvavex.iwanfals;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio362342 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * One static helper serves every instance; isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Intent extra holding the index of a track to play once the service is bound; onCreate reads
     * it into autoPlayTrack, where -1 means none.
     */
    public static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Keys for the saved instance state: onSaveInstanceState writes these values and onCreate
     * reads them back, so the track info dialog, the status text and the refresh action survive
     * recreation. KEY_GETTING_TRACK_INFO holds a Parcelable AudioItem, and the other keys hold
     * strings, booleans or an int.
     */
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * One file name is passed to the playlist manager for load, save and expand, and to
     * createLoadIntent, so all of these use the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio362342_playlist.json";
    /**
     * Request code for the system write-settings screen; onActivityResult matches it. It stays
     * apart from the permission request codes 1, 2 and 3 used for sound types.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * -1 means not yet resolved; onCreate then fills it with the theme accent, and sharing passes
     * it to AppResources.getAppName.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the title is
     * cleared on stop.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private AudioCacheManager cacheManager;
    /**
     * Held so onStop can cancel the background cache reconciliation.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * When true, track 0 is played once the service and the playlist are both ready; onCreate sets
     * it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist is built by the playlist manager instead of in place; this decides
     * the refresh menu action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The toolbar refresh item. It is null until the menu exists, and it stays null when no
     * refresh action is wanted.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner is asked for before the menu exists; onCreateOptionsMenu checks it and
     * starts the spinner then.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * The list's model. The adapter shows it, and after onServiceConnected it may be the very
     * instance the service plays.
     */
    private Playlist playlist;
    /**
     * With pendingTrackIndex, remembers which sound type and track to set while a permission or
     * settings screen is open; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused, and cancelErrorToast hides it.
     */
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound follows the connection callbacks. serviceBinding is set when bindService is
     * called and is cleared in onStop, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu items, and whether the share toolbar action, are
     * offered; onContextItemSelected checks the same flags again.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * Every receiver in this class is registered through this local manager, so it must be set in
     * onCreate before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cached views. onStop and playTrack set titleView and seekBar back to null so the next
     * refresh looks them up again, and a null titleView also makes refreshPlaybackUi take the
     * title from the service.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility that the next blink tick applies to the elapsed time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; lookup
     * callbacks go through it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the intent extra; it is used once and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The item whose info is being fetched. onPrepareDialog(3) reads it to start the lookup, and
     * it is cleared once results arrive or the lookup is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup, kept so cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri whose metadata query last reported a status. A later lookup of the same uri skips
     * the remote query, and volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; onCreate uses it, and the info dialog's listeners clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2) and filled in onPrepareDialog(2).
     */
    View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved while it is open and restored when the description
     * is shown again.
     */
    int trackInfoScrollY;
    /**
     * Text for the fields of the info dialog; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Handles the audio service binding. On connect it reads the service from the binder and
     * refreshes the controls, then settles which playlist instance the service and the list share
     * and runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a LocalBinder, whose serviceReference holds the service.
            Audio362342.this.audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            // The flag is set before the refresh so later playTrack calls see a bound service.
            Audio362342.this.serviceBound = true;
            Audio362342.this.refreshPlaybackUi();
            // A paused service makes the elapsed time blink right away, before any state broadcast
            // arrives.
            if (Audio362342.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                Audio362342.this.startBlink();
            }
            // The playlist is still null while an expandable list is being loaded. Reconciliation
            // then waits for the PLAYLIST_LOADED broadcast, and autoplay waits as well.
            if (Audio362342.this.playlist != null && Audio362342.this.audioService != null) {
                Playlist servicePlaylist = Audio362342.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy when it plays this same playlist
                    if (Audio362342.this.playlist.isSameAs(servicePlaylist)) {
                        // Taking the service's instance means the list and the service share one
                        // current index and player state, so the adapter is pointed at the same
                        // object.
                        Audio362342.this.playlist = servicePlaylist;
                        // The startIndex reset and setAutoPlay(false) pair follows the same
                        // hand-over as in playTrack.
                        Audio362342.this.audioService.startIndex = 0;
                        Audio362342.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio362342.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given ours.
                    Audio362342.this.audioService.setPlaylist(Audio362342.this.playlist);
                    Audio362342.this.audioService.startIndex = 0;
                    Audio362342.this.audioService.setAutoPlay(false);
                }
                // An explicit track from the intent wins over autoPlayFirst, and each is used
                // once. Example: extra AutoPlayTrack 2 gives playTrack(2), after which
                // autoPlayTrack is -1 and autoPlayFirst false, so a later connect plays nothing.
                if (Audio362342.this.autoPlayTrack >= 0) {
                    Audio362342.this.playTrack(Audio362342.this.autoPlayTrack);
                    Audio362342.this.autoPlayTrack = -1;
                    Audio362342.this.autoPlayFirst = false;
                } else if (Audio362342.this.autoPlayFirst) {
                    Audio362342.this.playTrack(0);
                    Audio362342.this.autoPlayFirst = false;
                }
            }
            // The indicators take their modes from preferences first, so they show the user's
            // saved choice.
            Audio362342.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays until onDestroy, and the
            // null checks elsewhere do not catch a disconnected service.
            Audio362342.this.serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding. On connect it calls select with the shared cache file
     * name and then mergeAndDelete with this activity's file name; on disconnect it clears
     * cacheManager.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio362342.this.cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            Audio362342.this.cacheServiceBound = true;
            Audio362342.this.cacheService.select("audio_cache.dat");
            Audio362342.this.cacheService.mergeAndDelete("Audio362342_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio362342.this.cacheServiceBound = false;
            Audio362342.this.cacheManager = null;
        }
    };

    // Toggles the elapsed time view on every tick so it blinks while paused
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        @Override
        public final void run() {
            // Until setCurrentTimeView has found the view, a tick does nothing.
            if (Audio362342.this.currentTimeView != null) {
                if (Audio362342.this.blinkVisible) {
                    Audio362342.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio362342.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying makes consecutive ticks alternate between visible and
                // invisible.
                Audio362342.this.blinkVisible = !Audio362342.this.blinkVisible;
            }
        }
    });

    /**
     * Runs on a worker thread to bring cache entries in line with the files on disk, the network
     * and the service's play state. It returns a Boolean saying whether anything changed, and
     * onPostExecute then redraws the list. The activity field must be set before execute, because
     * doInBackground reads the activity's playlist and services from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio362342 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            // Downloaded state is kept only on Wi-Fi, while queued downloads start on any
            // available network.
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                boolean cachingAllowed = NetworkChecker.isWifiConnected();
                boolean autoDownload = NetworkChecker.isNetworkAvailable();
                if (this.activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so the play-state mirroring at the end of the loop is skipped.
                    boolean isThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    // The loop checks isCancelled on each item, so the cancel from onStop ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.equalsItem(currentItem);
                            if (this.activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A pinned entry keeps its downloaded flag only while on Wi-Fi
                                // and the file still exists.
                                if (cacheItem.pinned) {
                                    if (!(cachingAllowed && this.activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item is fetched automatically only when a network is
                                // available and the item is cacheable and not live.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        this.activity.cacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track mirrors the service: playing and streaming give
                            // STREAMING, playing otherwise gives PLAYING, and paused gives PAUSED.
                            // Any other service state leaves the entry as it was through continue,
                            // so no change is counted.
                            if (isThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pinned and downloaded flags are
                    // reconciled, and play states are left alone.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A pinned entry is left as is when on Wi-Fi with its file
                                // present; otherwise it is marked not downloaded.
                                if (cacheItem.pinned) {
                                    if (cachingAllowed && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    // An unpinned entry in a state other than DOWNLOADED is
                                    // skipped without counting a change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingAllowed && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed to a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is not redrawn after a cancel, or when the activity has no recycler view.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio362342_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gives "audio_event", since "Audio".toLowerCase() is "audio"; callers in this class do not
     * use the value.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Accepts cache broadcasts and ignores every one of them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. A loaded or expanded list replaces the current
     * one and is handed on, a missing one starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvavex.iwanfals.Audio362342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // syncService is true when a service exists and either has no playlist or holds
                // one that isSameAs ours. Traced: null service gives false, service playlist null
                // gives true, same list gives true, different list gives false.
                boolean syncService = !(Audio362342.this.audioService == null
                        || Audio362342.this.audioService.getPlaylist() != null
                        && !Audio362342.this.audioService.getPlaylist().isSameAs(Audio362342.this.playlist));
                // The modes are read before the swap, so the loaded playlist takes the current
                // shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = Audio362342.this.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio362342.this.currentShuffleMode();
                Playlist newPlaylist = Audio362342_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio362342.this.playlist = newPlaylist;
                    Audio362342.this.playlist.repeatMode = repeatMode;
                    Audio362342.this.playlist.shuffleMode = shuffleMode;
                    // This passes the new list to the service, keeping its current track, unless
                    // the service plays a different playlist.
                    Audio362342.this.replacePlaylistKeepingPosition(Audio362342.this.playlist);
                    Audio362342.this.refreshList();
                    Audio362342.this.updateModeIndicators();
                    // A loaded list is saved again here; the expand branch does not save, because
                    // its request asked the manager to save after expanding.
                    Audio362342.this.savePlaylist();
                    if (syncService) {
                        Audio362342.this.audioService.setPlaylist(Audio362342.this.playlist);
                        Audio362342.this.audioService.startIndex = 0;
                    }
                    // The controls are refreshed once the service holds the new list, and blinking
                    // resumes when it is paused on this playlist.
                    Audio362342.this.refreshPlaybackUi();
                    if (Audio362342.this.audioService != null
                            && Audio362342.this.serviceHoldsThisPlaylist()
                            && Audio362342.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio362342.this.startBlink();
                    }
                }
                return;
            }
            if ("com.elvavex.iwanfals.Audio362342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so one is built from the resource arrays.
                Audio362342.this.expandPlaylist();
                return;
            }
            if ("com.elvavex.iwanfals.Audio362342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = !(Audio362342.this.audioService == null
                        || Audio362342.this.audioService.getPlaylist() != null
                        && !Audio362342.this.audioService.getPlaylist().isSameAs(Audio362342.this.playlist));
                Playlist.RepeatMode repeatMode = Audio362342.this.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio362342.this.currentShuffleMode();
                Playlist newPlaylist = Audio362342_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio362342.this.playlist = newPlaylist;
                    Audio362342.this.playlist.repeatMode = repeatMode;
                    Audio362342.this.playlist.shuffleMode = shuffleMode;
                    Audio362342.this.replacePlaylistKeepingPosition(Audio362342.this.playlist);
                    Audio362342.this.refreshList();
                    Audio362342.this.updateModeIndicators();
                    if (syncService) {
                        Audio362342.this.audioService.setPlaylist(Audio362342.this.playlist);
                        Audio362342.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                Audio362342.this.stopRefreshAnimation();
                return;
            }
            // The only status acted on is ERROR_EXPANDING, which stops the spinner. valueOf throws
            // on a status name PlaylistStatus does not define.
            if (!"com.elvavex.iwanfals.Audio362342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elvavex.iwanfals.Audio362342.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.elvavex.iwanfals.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio362342.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Receives both ringtone outcomes; neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.elvavex.iwanfals.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.elvavex.iwanfals.SetRingtoneService.ERROR".equals(action)) {
                    return;
                }
            }
        }
    }

    /**
     * Turns service broadcasts into control updates: state changes switch the buttons, the blink
     * and the seek bar, position broadcasts move the seek bar, and text broadcasts set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped while the service plays some other playlist, so this screen's
            // controls do not follow it.
            if (!Audio362342.this.serviceHoldsThisPlaylist()) {
                return;
            }
            if ("com.elvavex.iwanfals.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.elvavex.iwanfals.extra.STATE");
                intent.getIntExtra("com.elvavex.iwanfals.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState name; valueOf throws on null or an
                // unknown name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // While preparing, the new title is shown, the pause button appears, the blink
                    // stops and the position goes back to 0:00.
                    case Preparing:
                        if (Audio362342.this.audioService != null) {
                            Audio362342.this.setTrackTitle(Audio362342.this.audioService.getTrackTitle());
                        }
                        Audio362342.this.updateControls(true);
                        Audio362342.this.stopBlink();
                        if (Audio362342.this.seekBar != null) {
                            Audio362342.this.seekBar.setProgress(0);
                        }
                        Audio362342.this.setCurrentTimeText("0:00");
                        break;
                    // On stop the title is cleared unless it already shows the no_track text; a
                    // null status text also leaves it unchanged.
                    case Stopped:
                        Audio362342.this.resetProgress();
                        Audio362342.this.updateControls(false);
                        Audio362342.this.stopBlink();
                        if (Audio362342.this.statusText != null
                                && !Audio362342.this.statusText.equals(Audio362342.this.getString(R.string.no_track))) {
                            Audio362342.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi also starts the one-second position poll again,
                        // because the service is now playing.
                        Audio362342.this.refreshPlaybackUi();
                        Audio362342.this.updateControls(true);
                        Audio362342.this.stopBlink();
                        break;
                    case Paused:
                        Audio362342.this.updateControls(false);
                        Audio362342.this.startBlink();
                        break;
                    default:
                        break;
                }
                // After any state change every row is redrawn so row state follows the player.
                // This relies on recyclerView having been set in onCreate.
                RecyclerView.Adapter adapter = Audio362342.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.elvavex.iwanfals.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio362342.this.seekBar != null) {
                    // A missing extra gives 0. The value is in the same units as the seek bar
                    // maximum, which comes from the service's getDuration.
                    int position = intent.getIntExtra("com.elvavex.iwanfals.extra.SEEK_POSITION", 0);
                    Audio362342.this.seekBar.setProgress(position);
                    Audio362342.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.elvavex.iwanfals.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.elvavex.iwanfals.extra.NOW_PLAYING_TEXT");
                // Non-empty text is replaced by "" while the service is stopped, unless the title
                // shows no_track. Empty or missing text is shown as the no_track string.
                if (text != null && text.length() != 0) {
                    if (Audio362342.this.audioService != null
                            && Audio362342.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && Audio362342.this.statusText != null
                            && !Audio362342.this.statusText.equals(Audio362342.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio362342.this.getString(R.string.no_track);
                }
                Audio362342.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is received without action; an ERROR broadcast shows its message as
            // the title when it has one.
            if (!"com.elvavex.iwanfals.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elvavex.iwanfals.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.elvavex.iwanfals.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio362342.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Sets up the views and the playlist. An expandable list is requested from the manager unless
     * the manager is already busy; otherwise the list is built here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);
        setToolbarTitle(R.string.Audio362342_activity_title);
        // With NO_ID as the inflated id, the inflated controls keep the id from their own layout.
        // A stub that inflates nothing is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play, pause, previous, next, shuffle and repeat all report to this activity's onClick,
        // which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton;
        if ((imageButton = (ImageButton) findViewById(R.id.prev)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton) findViewById(R.id.next)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton) findViewById(R.id.indicator_shuffle)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton) findViewById(R.id.indicator_repeat)) != null) {
            imageButton.setOnClickListener(this);
        }
        // A fixed-size recycler with a vertical LinearLayoutManager. layoutManager is kept so
        // savePosition and refreshList can read and set the scroll position.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (themeColor == -1) {
            themeColor = AppResources.resolveAccent(this);
        }
        boolean trackInfoPending;
        // After recreation the dialog and refresh flags come from the bundle. trackInfoPending is
        // true when the info dialog was open or a lookup was in progress.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (this.gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (this.statusText != null) {
                // The old title is shown at once, before the service connects.
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // When the manager is already loading or expanding for an earlier instance, no second
        // request is sent; its broadcast delivers the list to this instance.
        if (!Audio362342_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable decides whether the playlist goes through the manager (expandable)
            // or is built here in place.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio362342_track_types, R.array.Audio362342_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A cached playlist up to a day old is accepted. When the info dialog is or was
                // pending, the maximum age is 0.
                startPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // An inline list takes titles, descriptions and types from resource arrays, uses
                // the saved modes, and uses the class name as its playlistId.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio362342/playlist_829142_681005_362342";
                builder = builder.withResources(this, R.array.Audio362342_track_files, R.array.Audio362342_track_titles, R.array.Audio362342_track_descriptions, R.array.Audio362342_track_types);
                builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.playlistId = getClass().getName();
                this.playlist = builder.build();
                // refreshList attaches the adapter and restores the scroll position.
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, both flags are computed anew; after
            // recreation they were already restored from the bundle.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio362342_track_types, R.array.Audio362342_track_files);
            }
            if (Audio362342_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys control music while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current display rotation is recorded once per creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 asks applyThemeColor to derive the colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Tints the playback controls. -1 makes the active color the contrast color of the toolbar
     * theme, and any other value is used as given. When -1 is passed and no toolbar theme
     * resolves, the previous activeColor stays. The inactive color is a tint of the active one
     * when the theme resolves, else equal to it, and it goes on the shuffle and repeat indicators.
     */
    private void applyThemeColor(int swatchColor) {
        if (swatchColor == -1) {
            int resId = ThemeHelper.resolveThemeRes(this, R.attr.toolbar_theme);
            if (resId != 0) {
                swatchColor = ThemeHelper.getContrastColor(ThemeHelper.getThemeStyle(this, resId));
                this.activeColor = swatchColor;
            }
        } else {
            this.activeColor = swatchColor;
        }
        this.inactiveColor = this.activeColor;
        int resId = ThemeHelper.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resId != 0)
            this.inactiveColor = ThemeHelper.tintedColor(ThemeHelper.getThemeStyle(this, resId), this.activeColor);
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.activeColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        ImageView imageShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageShuffle != null)
            imageShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView imageRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageRepeat != null)
            imageRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView textTotalTime = (TextView) findViewById(R.id.time_total);
        if (textTotalTime != null)
            textTotalTime.setTextColor(this.activeColor);
    }

    /**
     * This fixed file name holds shuffle and repeat. The list position goes to getPreferences,
     * which is keyed by the activity class instead.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("com.elvavex.iwanfals.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saved preference first, then the playlist, then the service, then SEQUENTIAL. Because the
     * stored default is the SEQUENTIAL name, the later fallbacks are reached only when prefs()
     * returns null. valueOf throws if the stored name is not a ShuffleMode.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode type = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            type = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (type != null) {
            return type;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Same order as currentShuffleMode, with OFF as the stored default and the last fallback.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Sets shuffle on our playlist and on the service's, updates the indicator and persists the
     * choice. toastText is the toast text; null or empty shows no toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode type, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = type;
            // Switching to SHUFFLE calls shuffle() on the list; SEQUENTIAL only sets the mode
            // field.
            if (type == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = type;
            if (type == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = true;
                if (this.playlist != null) {
                    // A second shuffle is skipped when the service's playlist is ours, which was
                    // shuffled just above.
                    needsShuffle = !servicePlaylist.isSameInstance(this.playlist);
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The indicator, the preference and the toast follow the change, so the toolbar, the menu
        // radio items and later reads all agree.
        updateShuffleIndicator(type);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", type.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE gets the active tint and keeps the current drawable; every other mode sets the
     * shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode type) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (type) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable, ALL_TRACKS shows the plain repeat drawable active,
     * and OFF or anything else shows it inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode type) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (type) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Both indicators are redrawn from the modes currentShuffleMode and currentRepeatMode report.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    /**
     * Repeat goes to the service through setRepeatMode and to our playlist's field, unlike
     * shuffle, which sets the service's playlist. The indicator, the preference and the optional
     * toast follow.
     */
    private void applyRepeatMode(Playlist.RepeatMode type, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(type);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = type;
        }
        updateRepeatIndicator(type);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", type.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Binds the audio service if it is neither bound nor being bound, and registers the three
     * receivers. Each receiver is created only while its field is null, and onStop clears the
     * fields, so a start after a stop registers them once again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bindService while the first connection is pending. The
        // service is created if it is not running.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 go with the bind intent.
            Intent intent = new Intent("com.elvavex.iwanfals.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elvavex.iwanfals.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elvavex.iwanfals.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elvavex.iwanfals.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elvavex.iwanfals.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elvavex.iwanfals.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elvavex.iwanfals.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elvavex.iwanfals.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elvavex.iwanfals.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elvavex.iwanfals.Audio362342.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elvavex.iwanfals.Audio362342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elvavex.iwanfals.Audio362342.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elvavex.iwanfals.Audio362342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elvavex.iwanfals.Audio362342.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // The controls are refreshed with whatever service reference is held; onServiceConnected
        // refreshes them again once the binding completes.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the service, unregisters all three receivers, forgets cached views and
     * stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio362342_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            // Unbinding also covers a bind still pending, and both flags are reset so the next
            // onStart binds anew.
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // These views are looked up again after restart; a null titleView also makes
        // refreshPlaybackUi take the title from the service.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Replaces the refresh item with an indeterminate progress layout. Before the menu exists the
     * request is only recorded, and onCreateOptionsMenu carries it out.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = false;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
        } else {
            // The menu is not ready yet; start once it has been created
            startWhenReady = true;
        }
        this.startProgressWhenReady = startWhenReady;
    }

    /**
     * Clearing the flag also stops a menu created later from starting the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The age is sent as MAX_AGE_MILLISECS; callers pass DateUtils.DAY_IN_MILLIS (24 h) or 0.
     */
    private void startPlaylistLoad(long maxCacheAgeMillis) {
        Intent intent = new Intent("com.elvavex.iwanfals.Audio362342.PlaylistManager.action.LOAD", null, this, Audio362342_PlaylistManager.class);
        intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
        startService(intent);
    }

    /**
     * statusText is updated even when no title view exists, so the text is saved and restored with
     * the activity.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Syncs the seek bar, times and buttons with the service. Everything is enabled only when the
     * service holds this playlist; otherwise the seek bar is disabled. The seek bar is looked up
     * on each call.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null)
            if (this.audioService != null && serviceHoldsThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The seek bar maximum is the duration, so positions from the service and the
                    // broadcasts map to it directly.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null)
                        setTrackTitle(this.audioService.getTrackTitle());
                    int position = this.audioService.getPosition();
                    // -1 from getPosition shows 0:00. Example: position 75000 goes to
                    // setProgress(75000) and to TimeFormatter.format(75000) for the text.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The first poll is scheduled one second later, and progressUpdater keeps
                    // rescheduling itself while the service plays.
                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser separates drags from the setProgress calls made by the poll and
                        // the receiver, which would otherwise seek the service again. A drag on
                        // another playlist moves only the displayed time.
                        if (fromUser && Audio362342.this.audioService != null) {
                            if (Audio362342.this.serviceHoldsThisPlaylist())
                                Audio362342.this.audioService.seekTo(progress);
                            Audio362342.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // The play or pause button follows the current playing state.
                updateControls(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
    }

    /**
     * False when either the service or the playlist is missing; otherwise it defers to isSameAs,
     * so an equal copy counts as well as the same instance.
     */
    private boolean serviceHoldsThisPlaylist() {
        return (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * Polls the service position once a second. It reschedules itself on the seek bar while the
     * service reports playing, and stops once playback stops or onStop has cleared the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio362342.this.audioService != null)
                if (Audio362342.this.seekBar != null) {
                    int position = Audio362342.this.audioService.getPosition();
                    if (position != -1) {
                        Audio362342.this.seekBar.setProgress(position);
                        Audio362342.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // ProgressBar clamps -1 to its minimum, so the bar shows 0.
                        Audio362342.this.seekBar.setProgress(position);
                        Audio362342.this.setCurrentTimeText("0:00");
                    }
                    if (Audio362342.this.audioService.isPlaying())
                        Audio362342.this.seekBar.postDelayed(Audio362342.this.progressUpdater, 1000L);
                }
        }
    };

    /**
     * The view is looked up on first use and cached; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Used when playback stops: the bar goes to 0 and the time to 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Visibility is restored after stopping the timer, so the time is not left hidden in
     * mid-blink. Nothing happens while currentTimeView has not been found.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A -1 defaultColor leaves the controls' background alone. contentBgColor goes to
     * applyThemeColor, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int contentBgColor) {
        if (defaultColor != -1) {
            this.toolbarColor = defaultColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(contentBgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keeps or removes the share and refresh items. refreshItem is captured here, and a spinner
     * requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without a refresh action, refreshItem is cleared so the spinner methods leave the menu
        // alone.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the radio item of the current shuffle and repeat modes each time the menu opens, so
     * it matches changes made through the toolbar indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleOn, shuffleOff;
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleOff = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                    if (shuffleOff != null) {
                        shuffleOff.setChecked(true);
                    }
                } else {
                    shuffleOn = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                    if (shuffleOn != null) {
                        shuffleOn.setChecked(true);
                    }
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem repeatState;
                switch (currentRepeatMode()) {
                    case ONE_TRACK:
                        repeatState = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        if (repeatState != null) {
                            repeatState.setChecked(true);
                            break;
                        }
                        break;
                    case ALL_TRACKS:
                        repeatState = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        if (repeatState != null) {
                            repeatState.setChecked(true);
                            break;
                        }
                        break;
                    default:
                        repeatState = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        if (repeatState != null) {
                            repeatState.setChecked(true);
                            break;
                        }
                        break;
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds text as "Title (Album, Artist, Year)", dropping missing parts. Example: title "Song",
     * artist "Band", year "1999" and no album give "Song (Band, 1999)". An item with a uri gets it
     * appended after a space. With no title, the uri alone is used, undecorated. The result always
     * passes through the listening_to string.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(title).append(" (");
                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) {
                            builder.append(", ").append(artist);
                        }
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        builder.append(artist);
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                    title = builder.toString();
                }
                nowPlayingText = title;
                if (audioItem.hasUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Each item takes the track index as its item id and a group id as its action: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected relies on this numbering,
     * and an invalid index gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                // The info item is added only when the row has an item; otherwise a generic header
                // is used.
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when hasTelephony reports a phone.
            if (this.showRingtoneItem && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationItem) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmItem) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareItem) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Saves the info dialog state, the refresh flags and the status text. The scroll offset is
     * read from the open dialog's scroll view, and when the dialog is closed the key is not
     * written, so onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (this.gettingTrackInfo != null) {
            state.putParcelable(KEY_GETTING_TRACK_INFO, this.gettingTrackInfo);
        }
        state.putString(KEY_LAST_BAD_7_HTML, this.lastBadHtml);
        state.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                state.putInt(KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        state.putString(KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
        state.putString(KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        state.putString(KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
        state.putString(KEY_TRACK_INFO_YEAR, this.trackInfoYear);
        state.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        state.putString(KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        state.putBoolean(KEY_START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
        state.putBoolean(KEY_NEED_REFRESH_ACTION, this.needRefreshAction);
        state.putBoolean(KEY_PLAYLIST_EXPANDABLE, this.playlistExpandable);
        state.putString(KEY_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles the options menu. Refresh saves the list position and then expands the playlist, the
     * repeat items need a playlist, share builds a text from what is playing, and stop sends the
     * service's stop action. Items left unhandled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String nowPlayingText = "";
                // With a track loaded, the text is listening_to around the service's title unless
                // that equals no_track, followed by a space and the current item's uri when it has
                // one. Example: title "Song" and uri u give listening_to("Song") + " " + u.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = nowPlayingText(this.playlist.getCurrentItem());
                }
                // An empty text falls back to listening_to around the app name.
                String shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to, AppResources.getAppName(this, themeColor))
                        : nowPlayingText;
                // The plain-text SEND intent is started directly, without a chooser.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The item id carries the track index set in onCreateItemContextMenu, and the group id selects
     * the action. An id of -1, or an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (this.showRingtoneItem) {
                    // Setting a sound needs WRITE_SETTINGS first. Without it, requestWriteSettings stores
                    // the group and index, and onActivityResult resumes once access is granted.
                    if (canWriteSettings()) {
                        requestAndSetAudio(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.showNotificationItem) {
                    if (canWriteSettings()) {
                        requestAndSetAudio(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.showAlarmItem) {
                    if (canWriteSettings()) {
                        requestAndSetAudio(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;
            case 4:
                if (this.showShareItem) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        // A missing item shows a toast instead of sharing; a missing playlist
                        // shows a different one.
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String subjectText = nowPlayingText(audioItem);
                            if (subjectText.length() == 0) {
                                subjectText = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", subjectText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // onPrepareDialog(3) reads gettingTrackInfo to start the lookup, so it
                        // must be set before showDialog.
                        this.gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    // Download-and-play is limited to downloadable items that are not live.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets its own id from RequestCodes, so the play intent
                        // and the playlist load intent stay separate.
                        int requestId = RequestCodes.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.elvavex.iwanfals.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.elvavex.iwanfals.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.elvavex.iwanfals.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.elvavex.iwanfals.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.elvavex.iwanfals.extra.PLAYLIST_MANAGER_PREFIX", Audio362342_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elvavex.iwanfals.extra.TITLE", title);
                        }
                        // The play intent carries the playlist id, the manager's action prefix,
                        // the title when present and a PendingIntent that starts the manager's
                        // load of the saved playlist file.
                        Intent playlistIntent = Audio362342_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.elvavex.iwanfals.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.nextId(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service downloads directly with the play intent
                            // attached; otherwise a DOWNLOAD intent with AUTOPLAY true carries it
                            // to the cache service.
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.elvavex.iwanfals.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.elvavex.iwanfals.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.elvavex.iwanfals.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.elvavex.iwanfals.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Downloads without playing, through the bound cache service or an intent
                        // with AUTOPLAY false; live and non-downloadable items are ignored.
                        if (this.cacheService != null) {
                            this.cacheService.requestDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.elvavex.iwanfals.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.elvavex.iwanfals.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.elvavex.iwanfals.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                // Both groups play the selected track the same way as a row tap.
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause is sent only when the service plays this playlist and the selected track
                // is its current one.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                // Stop follows the same rule as pause: only for the current track of this playlist
                // in the service.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                // Resets a track's progress. For the service's current track it also seeks to 0;
                // for other tracks it clears the cached progress alone, and only when the cache
                // service is bound. The list is redrawn when something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent when it is not bound.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.elvavex.iwanfals.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.elvavex.iwanfals.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private boolean hasTelephony() {
        // "phone" is the Context.TELEPHONY_SERVICE name.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the context groups ringtone, notification and alarm. They
        // map to the sound types as in requestAndSetAudio. An empty grantResults array is
        // ignored.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Play hands our playlist to the service and plays the playlist's current index, or 0 without
     * a playlist. Previous and next go to the service when it holds this playlist, and otherwise
     * move the local cursor and redraw. The indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            if (v.getId() == R.id.play) {
                if (this.audioService != null) {
                    // Our playlist replaces whatever the service held, so play works even while
                    // another playlist was loaded.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.elvavex.iwanfals.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.elvavex.iwanfals.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (v.getId() == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (v.getId() == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            } else if (v.getId() == R.id.prev) {
                // Without the service on this list, the local cursor moves instead, and the change
                // shows only in the rows.
                if (serviceHoldsThisPlaylist()) {
                    Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(previousIntent);
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.next) {
                if (serviceHoldsThisPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
                // state.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (v.getId() == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF.
                // Example: starting at OFF, three taps give ONE_TRACK, then ALL_TRACKS, then OFF.
                switch (currentRepeatMode()) {
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Dialog 2 is the track info view, whose OK and cancel listeners clear showingTrackInfo.
     * Dialog 3 is the indeterminate progress dialog shown during a lookup, and cancelling it
     * cancels the task and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio362342.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio362342.this.showingTrackInfo = false;
                            }
                        }).create();

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2 it fills the title and shows or hides the artist, album, year, stream and
     * description sections by whether each value is empty. For dialog 3 it starts the lookup that
     * will replace the progress dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View separator;
                TextView trackTitle = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null) {
                    String displayTitle;
                    // An empty or null title shows the track_has_no_title string.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        displayTitle = getString(R.string.track_has_no_title);
                    } else {
                        displayTitle = this.trackInfoTitle;
                    }
                    trackTitle.setText(displayTitle);
                }
                View artistHeader = this.trackInfoView.findViewById(R.id.artist_heading);
                separator = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeader = this.trackInfoView.findViewById(R.id.album_heading);
                separator = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeader = this.trackInfoView.findViewById(R.id.year_heading);
                separator = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeader = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descHeader = this.trackInfoView.findViewById(R.id.description_heading);
                separator = this.trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descHeader != null) {
                        descHeader.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descHeader != null) {
                    descHeader.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(this.trackInfoDescription);
                    descText.setVisibility(View.VISIBLE);
                    // The scroll is posted to run after the view is laid out; called at once, the
                    // content has no height yet and the offset would not apply.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if (id != 3) {
            return;
        } else {
            // A live item queries the stream's metadata, an asset is read from the APK, and
            // anything else is read from its uri. A null item only removes the progress dialog.
            final AudioItem audioItem = this.gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // An item whose uri equals lastBadHtml, or has a null uri, skips the remote
                    // query and shows the dialog without stream info.
                    if (differsFromLastBad(audioItem.uri)) {
                        this.gettingTrackInfo = audioItem;
                        MetadataFetchTask.TrackRequestCallback shoutcastCallback = new MetadataFetchTask.TrackRequestCallback() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo result) {
                                // A null result becomes ShoutcastInfo.empty(), which showTrackInfo
                                // treats as no stream info.
                                showTrackInfo(audioItem, result != null ? result : ShoutcastInfo.empty());
                            }

                            @Override
                            public void onMetadataStatus(String html, int status) {
                                // The failing uri is remembered so the next open skips the remote
                                // query; onShoutcastInfo(null) then shows the dialog.
                                lastBadHtml = audioItem.uri;
                            }
                        };
                        MetadataFetchTask infoTask = new MetadataFetchTask(shoutcastCallback);
                        this.trackInfoTask = infoTask;
                        infoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                this.gettingTrackInfo = audioItem;
                TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackMetadata result) {
                        // Non-live items show no stream info. The tags fill artist, album and
                        // year; a null result leaves them empty.
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        // The dialog work is posted to the handler, so it runs on the thread the
                        // handler belongs to.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoArtist = result != null ? result.artist : "";
                                    trackInfoAlbum = result != null ? result.album : "";
                                    trackInfoYear = result != null ? result.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String trackToLoad = audioItem.uri;
                        // A playlist still loading after a recreation has no folder yet.
                        String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                        // The folder prefixes the asset path. Example: folder "tracks" and uri
                        // "a.mp3" give "tracks/a.mp3"; with no folder, the uri is the path.
                        String assetPath = playlistFolder != null && !"".equals(playlistFolder)
                                ? playlistFolder + "/" + trackToLoad : trackToLoad;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, including when it is missing.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // On failure the lookup state is cleared and the progress dialog removed,
                        // posted because this runs inside the preparation of that dialog.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are read by StreamInfoTask from their
                // uri.
                StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to look up, only the progress dialog is removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Cancels a running lookup and drops the service reference before the superclass tears down;
     * stopping the blink leaves the time visible.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        stopBlink();
        super.onDestroy();
    }

    /**
     * Only expandable playlists react to a restart. Status EXPANDED makes a fresh expand; SAVED
     * reloads from the stored file, accepting a copy up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio362342_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list's scroll position each time the screen leaves the foreground, and clears
     * retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance marks a retain for a configuration change, and onPause clears it again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the write-settings screen, a granted permission continues the pending sound
     * request and a denied one clears it. Other results go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestAndSetAudio(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Settings.System.canWrite exists from API 23 on; before that, writing settings counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending pair and asks for confirmation. OK opens the system write-settings screen
     * for this app's package and returns to onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
     * Cancel, the negative button or dismissal clears the pair.
     */
    private void requestWriteSettings(int pendingRequestCode, int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.elvavex.iwanfals"));
                        Audio362342.this.startActivityForResult(intent, Audio362342.REQUEST_CODE_WRITE_SETTINGS);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio362342.this.pendingRequestCode = -1;
                        Audio362342.this.pendingTrackIndex = -1;
                        return;
                    default:
                        Audio362342.this.pendingRequestCode = -1;
                        Audio362342.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio362342.this.pendingRequestCode = -1;
                Audio362342.this.pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Registers a playlist with the modes and id and no resource content as the manager's current
     * list, then sends EXPAND with the resource ids and file name. The manager fills it, saves it
     * because of SAVE_AFTER_EXPANDING, and broadcasts PLAYLIST_EXPANDED, which stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elvavex.iwanfals.Audio362342.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio362342_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio362342/playlist_829142_681005_362342";
        builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.playlistId = getClass().getName();
        Audio362342_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.FILES_RES_ID", R.array.Audio362342_track_files);
        intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio362342_track_titles);
        intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio362342_track_descriptions);
        intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio362342_track_types);
        intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Stores the first fully visible row, the player state and the current track in this
     * activity's private preferences. Example: with row 5 the first fully visible row, listIndex
     * becomes 5; with none fully visible, NO_POSITION gives 0.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The manager's static current playlist is set before the SAVE intent goes out, so the manager
     * sees the list to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elvavex.iwanfals.Audio362342.PlaylistManager.action.SAVE", null, this, Audio362342_PlaylistManager.class);
        intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio362342_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist. It then scrolls to
     * the saved listIndex and, when the service is bound, runs any pending autoplay.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio362342));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Autoplay only runs here when the service is already bound; otherwise
            // onServiceConnected handles it. It plays when the service is preparing, or when it is
            // paused on a different playlist; a pause on this playlist is left alone.
            // autoPlayTrack is consumed whether or not it played.
            if (this.autoPlayTrack >= 0) {
                // Example: AutoPlayTrack 3 while the service is paused on another playlist gives
                // playTrack(3); paused on this playlist, nothing plays. Either way autoPlayTrack
                // becomes -1.
                boolean sameService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !sameService)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean isSameService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !isSameService)) {
                    playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the track it is currently on
    private void replacePlaylistKeepingPosition(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. A service holding the very instance we
        // hold keeps its index untouched, and a service on an unrelated playlist keeps it and
        // returns early.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is used when its item there matches the
                    // service's current item. Otherwise the current item is searched in the new
                    // list by item and then by uri. Example: the service plays uri u, found at
                    // index 5 of the new list, so the new list's current index becomes 5.
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    if (itemIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(itemIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            itemIndex = newPlaylist.indexOf(currentItem);
                            if (itemIndex == -1) {
                                itemIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // The new list takes over the service's player state before it is handed over.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * The path is mapped through cacheService.getFilePath and checked on disk; null or empty paths
     * and an unbound cache service give false.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * A null link gives false, so it counts as a failing uri and no query is made.
     */
    private boolean differsFromLastBad(String link) {
        return link != null && !link.equals(this.lastBadHtml);
    }

    /**
     * Clears the lookup state at once, then on the handler removes the progress dialog, fills the
     * dialog fields from the stream info and shows dialog 2. Tag fields are empty for live items.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo result) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText;
                    // The stream info is compared with ShoutcastInfo.empty() by reference, so only
                    // a real result adds stream details.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty stream description goes under the title after a blank line.
                        // Example: title "Radio" with description d gives "Radio", two line
                        // separators, then d.
                        trackInfoTitle = result.getDescription().length() > 0 ? audioItem.title + newline + newline + result.getDescription() : audioItem.title;
                        StringBuilder builder = new StringBuilder();
                        // onlineStatus 0 shows the offline string and any other value the online
                        // one, followed by listener, peak, maximum and bitrate lines.
                        builder.append(getString(result.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline);
                        builder.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newline);
                        builder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(newline);
                        builder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(newline);
                        builder.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));
                        shoutcastText = builder.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Drops the finished lookup and its item, as showTrackInfo does.
     */
    void stopTrackInfoRequest() {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
    }

    /**
     * A newly shown info dialog starts at its top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Cancels a showing toast, so it does not cover the info dialog.
     */
    void cancelErrorToast() {
        if (this.toast != null) {
            this.toast.cancel();
        }
    }

    /**
     * Sets the playlist's current index, then plays only when the adapter has an item at that
     * index and a service reference exists. The playlist goes to the service, a PLAY intent with
     * the index is started, and titleView is cleared so the next refresh takes the title from the
     * service.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem currentAudioItem = adapter != null ? adapter.getItem(index) : null;
        if (currentAudioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.elvavex.iwanfals.extra.TRACK_INDEX", index);
            startService(intent);
            this.titleView = null;
            // While not bound, the same intent also binds the service and the refresh is left to
            // onServiceConnected; when bound, the controls refresh right away.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm. requestCode doubles as the
     * permission request code, so onRequestPermissionsResult maps it the same way. The pending
     * pair stays set while asking and is cleared after the direct path.
     */
    private void requestAndSetAudio(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // With storage permission the sound is set right away. Otherwise a rationale dialog asks
        // first when the system says one should be shown, and the permission is requested directly
        // when not.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio362342.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio362342.this.pendingRequestCode);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Audio362342.this.pendingRequestCode = -1;
                                    Audio362342.this.pendingTrackIndex = -1;
                                    return;
                                default:
                                    Audio362342.this.pendingRequestCode = -1;
                                    Audio362342.this.pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio362342.this.pendingRequestCode = -1;
                            Audio362342.this.pendingTrackIndex = -1;
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by which; dismissal goes to the
     * cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Checks that external storage is mounted, the index is valid, the item is not live and, for
     * ringtones, the device has telephony. SetRingtoneService is then started with the item, the
     * playlist folder and the sound type, and each failed check shows its own toast instead.
     */
    private void setAudioAs(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.elvavex.iwanfals.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.elvavex.iwanfals.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    setRingtoneIntent.putExtra("com.elvavex.iwanfals.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Any type other than RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM throws.
     */
    private String typeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Looked up on first use and cached, like the other time view.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * When both buttons are found, one of play and pause is visible and the other gone; playing on
     * another playlist counts as not playing.
     */
    private void updateControls(boolean playing) {
        // Show the pause button only while this playlist is the one playing
        boolean showPause = playing && serviceHoldsThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
}

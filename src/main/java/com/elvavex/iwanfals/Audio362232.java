/*
 * Shows one audio playlist as a scrolling list with player controls, and drives a separately
 * running playback service through start intents while reading its state through a bound reference
 * and local broadcasts. The playlist is either built at once from resource arrays or loaded and
 * expanded by a playlist manager service, whose broadcasts replace the activity's list, hand it to
 * the player service with its current track kept selected, and redraw the rows. onStart binds the
 * player and registers the receivers, and onStop saves, unbinds and unregisters them, so broadcast
 * handling happens only between those two calls. Shuffle and repeat modes are stored in
 * preferences and read back whenever a control or menu needs them. Context menu commands set
 * ringtones through a two-step permission flow, share, download or delete cached copies, and open
 * a track info dialog whose metadata is fetched by background tasks and restored across
 * recreation.
 */
package com.elvavex.iwanfals;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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

public class Audio362232 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Last swatch color other than -1 received from the toolbar, painted behind the music
     * controls.
     */
    private int swatchColor;
    /**
     * Text last put in the track title view. It is saved and restored with the instance state, and
     * compared with the no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;
    /**
     * Taken from the binder when the player connection completes and cleared in onDestroy. Almost
     * every control checks it for null, because the bind finishes some time after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the cache commands in the context menu fall back to start intents for the
     * cache service instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so a running pass ends with the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the info dialog's layout, inflated in onCreateDialog and searched by onPrepareDialog
     * and onSaveInstanceState for its sections and scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view; captured on save, reapplied after layout
     * in onPrepareDialog, and reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These texts feed the info dialog. Each null or empty section is hidden, and all of them are
     * saved with the instance state so a recreated activity shows the same dialog content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved with the
     * instance state and cleared when a result arrives or the fetch is cancelled.
     */
    AudioItem gettingTrackItem;
    /**
     * Running fetch for the info dialog; kept so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned no info. Such a stream is not
     * fetched again and its dialog opens with empty info; volatile makes a write from the fetch
     * callback visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager service instead of being built here; saved
     * across recreation and checked on restart and stop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next player connection or adapter refresh with a service present starts track
     * 0, then clears the flag.
     */
    private boolean refreshPending;
    /**
     * Set while the instance is being retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item; null until the options menu is built and whenever the menu removes
     * it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be on screen; cleared by its OK button or cancel, and
     * saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * List shown by the adapter. onServiceConnected may replace it with the very object the
     * service holds, so changes to one then show in the other.
     */
    private Playlist playlist;
    private AudioCacheManager cacheManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate resolves it from the theme, and the share fallback
     * passes it to getAppName.
     */
    int accentColor = -1;
    /**
     * -1 when no sound request is pending; otherwise 1, 2 or 3 for ringtone, notification or
     * alarm. It is kept with pendingTrackIndex across the settings screen, the rationale dialog
     * and the permission prompt.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from the podcast preferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for buttons, title and time labels. The starting value stays only until
     * applyThemeColors finds a color from the theme or the toolbar.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; derived from activeColor
     * in applyThemeColors.
     */
    private int inactiveColor = -536870913;
    /**
     * True only while the connection is live; onServiceDisconnected and onStop clear it.
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop. Together with serviceBound it keeps onStart and
     * playTrack from binding twice, and tells onStop to unbind even when the connection never
     * completed.
     */
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu: each one false hides its entry in
     * onCreateItemContextMenu and makes its handler fall through.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share action is pinned to the toolbar or removed from the options menu.
     */
    private boolean showShareAction = true;
    private boolean timeLabelVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from background callbacks
     * run where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is used once, by the
     * player connection or by the first adapter refresh with a service present, and then reset to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connects this screen to the running player. On connect it shares or hands over the playlist,
     * refreshes the controls and starts any pending track; on disconnect it only clears
     * serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the service's LocalBinder, and its reference yields the running
            // service object that every later call on audioService uses.
            Audio362232.this.audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            Audio362232.this.serviceBound = true;
            // updateSeekBar reads audioService, so it must run after the assignment above.
            Audio362232.this.updateSeekBar();
            // For a paused player the blink timer is stopped, so the time label keeps its last
            // visibility.
            if (Audio362232.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                Audio362232.this.pauseTimeBlink();
            }
            // When the service holds an equal list (isSameAs), the activity adopts the service's
            // object and the adapter shows it, so both share one instance. A service without a
            // list, or with an empty one, receives the activity's list. A service holding a
            // different list is left alone.
            if (Audio362232.this.playlist != null && Audio362232.this.audioService != null) {
                Playlist servicePlaylist = Audio362232.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio362232.this.playlist.isSameAs(servicePlaylist)) {
                        Audio362232.this.playlist = servicePlaylist;
                        Audio362232.this.audioService.startIndex = 0;
                        Audio362232.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio362232.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio362232.this.audioService.setPlaylist(Audio362232.this.playlist);
                    Audio362232.this.audioService.startIndex = 0;
                    Audio362232.this.audioService.setAutoPlay(false);
                }
                // A pending auto-play index wins over refreshPending, and both are cleared so the
                // start happens once. Example: launched with AutoPlayTrack 3, the first connection
                // plays track 3 and sets autoPlayTrack back to -1.
                if (Audio362232.this.autoPlayTrack >= 0) {
                    Audio362232.this.playTrack(Audio362232.this.autoPlayTrack);
                    Audio362232.this.autoPlayTrack = -1;
                    Audio362232.this.refreshPending = false;
                } else if (Audio362232.this.refreshPending) {
                    Audio362232.this.playTrack(0);
                    Audio362232.this.refreshPending = false;
                }
            }
            // Repaints both mode indicators from the stored modes, whether or not a list was
            // present.
            Audio362232.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio362232.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio362232.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            Audio362232.this.cacheBound = true;
            // Runs on every connection: select is called before mergeAndDelete with the two cache
            // file names.
            Audio362232.this.audioCacheService.select("audio_cache.dat");
            Audio362232.this.audioCacheService.mergeAndDelete("Audio362232_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio362232.this.cacheBound = false;
            Audio362232.this.cacheManager = null;
        }
    };
    // Toggles the current time label on each tick
    private RepeatingTimer blinkController = new RepeatingTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until the time view has been looked up; showCurrentTime starts these
            // ticks and pauseTimeBlink stops them.
            if (Audio362232.this.currentTimeView != null) {
                if (Audio362232.this.timeLabelVisible) {
                    Audio362232.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio362232.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is read before it flips: with timeLabelVisible false the next tick hides
                // the label and the one after shows it.
                Audio362232.this.timeLabelVisible = !Audio362232.this.timeLabelVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time label once, then reposts itself one second (1000 ms) later
     * only while the service is still playing, so the chain ends by itself on pause or stop.
     * updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio362232.this.audioService != null) {
                if (Audio362232.this.seekBar != null) {
                    int position = Audio362232.this.audioService.getPosition();
                    // -1 means the service reports no position; the label then shows 0:00.
                    if (position != -1) {
                        Audio362232.this.seekBar.setProgress(position);
                        Audio362232.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio362232.this.seekBar.setProgress(position);
                        Audio362232.this.setCurrentTimeText("0:00");
                    }
                    if (Audio362232.this.audioService.isPlaying()) {
                        Audio362232.this.seekBar.postDelayed(Audio362232.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. For example, title
     * "Song", artist "Band", an empty album and year "1999" give "Song (Band, 1999)", followed by
     * a space and the uri when there is one.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present, joined by comma and space in that order. Example: title "Song" with
                // only album "Hits" gives "Song (Hits)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The uri, when present, follows the title after one space.
                if (audioItem.hasUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    text = title + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // Request codes 1, 2 and 3 stand for ringtone types 1, 2 and 4
    private void requestRingtonePermission(int permissionRequest, int trackIndex) {
        // Kept in fields because the dialog buttons and the permission callback arrive later and
        // need both values.
        this.permissionRequestCode = permissionRequest;
        this.pendingTrackIndex = trackIndex;
        // When permission is already granted, the sound is set right away.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first when the system says one should be shown: OK asks
            // for the permission with the stored code, while Cancel or back clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio362232.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio362232.this.permissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio362232.this.permissionRequestCode = -1;
                                Audio362232.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio362232.this.permissionRequestCode = -1;
                        Audio362232.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: ask directly; onRequestPermissionsResult finishes the request.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequest);
            return;
        }
        // Permission already granted: act now and clear the pending request, as
        // onRequestPermissionsResult does after a prompt. Any code other than 1, 2 or 3 sets
        // nothing.
        switch (permissionRequest) {
            case 1:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with the given age limit.
     * onCreate passes 0 while the info dialog is showing or being restored, and DAY_IN_MILLIS
     * (86,400,000 ms) otherwise; PlaylistManagerReceiver reacts to PLAYLIST_NOT_LOADED by
     * expanding the list.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.elvavex.iwanfals.Audio362232.PlaylistManager.action.LOAD", null, this, Audio362232_PlaylistManager.class);
        loadIntent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.FILENAME", "Audio362232_playlist.json");
        loadIntent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Fills the info dialog texts for a live stream and clears artist, album and year so those
     * sections hide. With non-empty info, a non-empty stream description follows the title after a
     * blank line; the details are five lines: status (online when onlineStatus is not 0), current
     * and unique listeners, peak, maximum and bitrate, with no separator after the last.
     */
    private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        String details;
        // empty() is compared by identity, so only that exact object counts as no info; a null
        // info also takes the plain branch.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            this.trackInfoTitle = info.getDescription().length() > 0 ? item.title + newLine + newLine + info.getDescription() : item.title;
            details = new StringBuilder()
                    .append(getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            details = "";
        }
        this.trackInfoShoutcast = details;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata fetch callback. The dialog work is posted to the handler so it runs
     * on the main thread, and dialog 3 is removed rather than dismissed, so the next showDialog(3)
     * builds it anew through onCreateDialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared at once, before the posted work runs, so a save in between does not record a
        // finished fetch as still running.
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio362232.this.removeDialog(3);
                    Audio362232.this.fillShoutcastInfo(item, info);
                    Audio362232.this.trackInfoScrollY = 0;
                    Audio362232.this.showingTrackInfo = true;
                    Audio362232.this.showDialog(2);
                    Audio362232.this.differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the finished lookup and its item, as showTrackInfo does.
     */
    void stopTrackInfoRequest() {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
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
     * SHUFFLE keeps whatever icon the button has and only tints it with activeColor, while
     * SEQUENTIAL resets the icon and uses inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, shuffling each for
     * SHUFFLE, then repaints the indicator, stores the mode under PLAYLIST_MODE and shows the
     * toast if one is given. getShuffleMode reads that stored name back, so it decides later
     * toggles.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (this.playlist != null) {
                    // The service list is not shuffled again when it is this.playlist, which was
                    // just shuffled above. onServiceConnected may have made the two lists one
                    // object.
                    if (servicePlaylist.isSameInstance(this.playlist)) {
                        shuffle = false;
                    }
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored in the named preference file from getPrefs, which getShuffleMode reads.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning, so the next getShuffleMode sees the new mode.
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. OFF is
     * tinted inactiveColor, the others activeColor; the last setColorFilter call is the one that
     * stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the activity's list, repaints the indicator, and stores
     * it under REPEAT_MODE, where getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service's
     * list is this screen's list, so playing another screen's list still shows play. Both views
     * are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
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
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a cache service or for a null or empty path; otherwise the path from the cache
     * service is checked on disk.
     */
    private boolean cachedFileExists(String filePath) {
        return this.audioCacheService != null && filePath != null && filePath.length() > 0 && new File(this.audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * True for a non-null uri other than the last one whose metadata came back empty; a null uri
     * is treated like a bad one.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step of the sound flow on API 23 and above when the app may not change system
     * settings. OK opens the system write-settings screen for this package with request code 50,
     * and onActivityResult goes on from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.elvavex.iwanfals"));
                        Audio362232.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio362232.this.permissionRequestCode = -1;
                        Audio362232.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio362232.this.permissionRequestCode = -1;
                Audio362232.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over without a service or a new list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When isSameInstance reports the service already holds this.playlist, no index is
                // carried over. A different list that is not isSameAs the new one makes the method
                // return before setPlaylist, leaving the service untouched.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only while its item is still the
                    // service's current item. Otherwise the new list is searched, first for an
                    // equal item, then for one with the same uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: the service is on item B at index 2 of its list, and the new list
                    // has B at index 5, so setCurrentIndex(5) keeps B selected. If B is gone, both
                    // lookups give -1 and the new list's index stays as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // savePlaybackState later stores the name of this state.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            // Also reached when the service has no list at all, so a fresh service receives the
            // new list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one showing; null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 asks for the contrast color of the toolbar theme; any other value is taken as the active
     * color. The inactive color starts equal to it and is tinted from the toolbar theme when there
     * is one, and both are painted onto the controls, the indicators getting the inactive color
     * until updateModeIndicators repaints them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeAttr = ThemeHelper.resolveThemeRes(this, R.attr.toolbar_theme);
            // With no toolbar theme, activeColor keeps its previous value.
            if (themeAttr != 0) {
                color = ThemeHelper.getContrastColor(ThemeHelper.getThemeStyle(this, themeAttr));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeHelper.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeHelper.tintedColor(ThemeHelper.getThemeStyle(this, toolbarTheme), this.activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * Last step of the sound flow. It checks in order for mounted external storage, a playlist, a
     * valid index, a non-live source and, for ringtones only, a cellular radio; the first failed
     * check shows a long toast. Passing all, SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // A live stream cannot become a sound; the toast names the sound type through
                    // getSoundTypeName.
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.elvavex.iwanfals.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.elvavex.iwanfals.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.elvavex.iwanfals.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts the track at index through the service. Nothing is sent unless the adapter has an
     * item there and the service reference exists; the service gets this screen's list first, so
     * playing from here always switches it to this list.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            // The list's selection moves even when nothing can be played.
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.elvavex.iwanfals.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar fetch the title from the
            // service.
            this.trackTitleView = null;
            // bindRequested stops onStart from binding a second time.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound: refresh now; after a new bind, onServiceConnected calls updateSeekBar
            // instead.
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types used by this screen to their names; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is kept even when the view is missing, so it can still be saved and restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager service to build the playlist from the four resource arrays and
     * save it to the JSON file afterwards. A builder-made list with the name, id and current modes
     * is handed to setCurrentPlaylist before the intent is sent, and the refresh spinner starts;
     * PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elvavex.iwanfals.Audio362232.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio362232_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio362232/playlist_829142_681005_362232";
        builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio362232_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.FILES_RES_ID", R.array.Audio362232_track_files);
        intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio362232_track_titles);
        intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio362232_track_descriptions);
        intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio362232_track_types);
        intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.FILENAME", "Audio362232_playlist.json");
        intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and later only swaps its list, then scrolls to the row
     * saved by savePlaybackState (0 if none). With both a list and a service, a pending
     * autoPlayTrack or refreshPending is consumed here, and playback starts only when the service
     * is preparing, or paused on another list.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio362232));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is private to this activity class, unlike the named file from getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // This reads as isPreparing() || (isPaused() && !isSamePlaylist), because && binds
                // tighter than ||.
                if (this.audioService.isPreparing() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Neither autoPlayTrack nor refreshPending is set, so there is nothing to start.
                if (!this.refreshPending) {
                    return;
                }
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            this.refreshPending = false;
        }
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE; the list position and current
     * track go to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elvavex.iwanfals.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored name first, with OFF when none is stored. valueOf never returns null, so the playlist
     * and service fallbacks are reached only if getPrefs gives null; a stored name matching no
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retValue = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            retValue = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (retValue == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            retValue = Playlist.RepeatMode.OFF;
        }
        return retValue;
    }

    /**
     * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retValue = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            retValue = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (retValue == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            retValue = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return retValue;
    }

    /**
     * Called on pause and before a refresh. It stores the first fully visible row as listIndex,
     * which refreshPlaylistAdapter reads back, plus the list's player state name and current index
     * when a list exists; nothing is stored without a layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // This is NO_POSITION when no row is fully visible, as on an empty list, and is
            // stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service exists and its list is isSameAs this screen's list, whether or not it
     * is playing. Many handlers use it to ignore a service that is busy with another list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Shows the label at once and starts the blink timer, which then toggles it on each tick.
     */
    private void showCurrentTime() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 there is no write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a radio. PHONE_TYPE_NONE means
     * there is none, so ringtones are refused.
     */
    private boolean hasCellularRadio() {
        // A missing TelephonyManager counts as having a radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item for an indeterminate progress view. Before the menu exists the
     * request is kept in startProgressWhenReady, and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
        boolean startLater;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            startLater = false;
        } else {
            startLater = true;
        }
        this.startProgressWhenReady = startLater;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears the kept request, so a later menu build does not restart the spinner.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The bar is enabled only when the service plays this screen's list: max becomes the duration,
     * the title is filled if its view is not cached, the position and total labels are set (0:00
     * for -1), and progressUpdater is posted a second later while playing. Otherwise the bar is
     * disabled and left as it is.
     */
    private void updateSeekBar() {
        // Looked up on every call, because onStop clears the cached bar.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // User drags always update the label but seek only while the service plays this
                // list; progress set from code is ignored here.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio362232.this.audioService != null) {
                            if (Audio362232.this.isPlayingCurrentPlaylist()) {
                                Audio362232.this.audioService.seekTo(progress);
                            }
                            Audio362232.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * The list is handed to setCurrentPlaylist before the SAVE intent is sent, and the file name
     * matches the one used for loading.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elvavex.iwanfals.Audio362232.PlaylistManager.action.SAVE", null, this, Audio362232_PlaylistManager.class);
        intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.FILENAME", "Audio362232_playlist.json");
        Audio362232_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void pauseTimeBlink() {
        if (this.blinkController != null) {
            this.blinkController.stop();
        }
    }

    /**
     * Repaints both indicators from the stored modes, not from the list or the service.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int viewId) {
        // viewId is the row's track index and becomes every item's id; the group id names the
        // command, matching the groups handled in onContextItemSelected.
        if (this.playlist != null && this.playlist.isValidIndex(viewId)) {
            AudioItem selectedItem = this.playlist.getItem(viewId);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, viewId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a cellular radio, matching the check in
            // setRingtoneOrSound.
            if (this.ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, viewId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, viewId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, viewId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, viewId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio362232_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen opened by requestWriteSettingsPermission. If the app may
        // now write settings and a request is pending, the flow continues with the storage
        // permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestRingtonePermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends this screen's list and its current index (0 without a list) to the service, while
     * pause and stop only send actions. Nothing is sent for these three without a service
     * reference.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.elvavex.iwanfals.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.elvavex.iwanfals.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service only when it plays this list; otherwise
                // they only move the list's selection and redraw the rows, without playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes read back from preferences.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The item id is the track index set in onCreateItemContextMenu, and -1 goes to super.
        // Group 6 opens track info, and every other handled path returns true.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean changed = false;
                menuSwitch:
                switch (groupId) {
                    // Groups 1 to 3 start the sound flow: with write-settings access it goes
                    // straight to the storage permission step, otherwise through the settings
                    // screen first. The track index travels along as pendingTrackIndex.
                    case 1:
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    // Share uses describeItem, or the app name formatted into listening_to when
                    // that gives an empty string.
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    String description = describeItem(selectedItem);
                                    String shareText = description.length() == 0
                                            ? getString(R.string.listening_to, AppResources.getAppName(this, this.accentColor)) : description;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        // Groups 11 to 19 are cache and playback commands. A plain break in them
                        // leaves only this inner switch and reaches the analytics lines and true,
                        // while break menuSwitch leaves both switches.
                        switch (groupId) {
                            // 11 downloads a downloadable, non-live item with autoplay set. The
                            // PendingIntent carries the track index, list id, manager prefix,
                            // title and a second PendingIntent that loads the saved playlist file.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                                        // Two separate codes from RequestCodes.nextId() keep the
                                        // load and play PendingIntents distinct. PendingIntents
                                        // with the same code and an equal intent would be shared.
                                        int requestCode = RequestCodes.nextId();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selectedItem.title;
                                        Intent playIntent = new Intent("com.elvavex.iwanfals.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.elvavex.iwanfals.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.elvavex.iwanfals.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.elvavex.iwanfals.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                                        }
                                        playIntent.putExtra("com.elvavex.iwanfals.extra.PLAYLIST_MANAGER_PREFIX", Audio362232_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.elvavex.iwanfals.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio362232_PlaylistManager.createLoadIntent(this, "Audio362232_playlist.json");
                                        playIntent.putExtra("com.elvavex.iwanfals.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextId(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // A bound cache service is called directly; otherwise
                                            // the same request goes out as a DOWNLOAD start intent
                                            // with AUTOPLAY true.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.elvavex.iwanfals.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.elvavex.iwanfals.extra.FROM_URI", selectedItem.uri);
                                            downloadIntent.putExtra("com.elvavex.iwanfals.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.elvavex.iwanfals.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            // 12 asks for a download without autoplay, directly or through a
                            // DOWNLOAD start intent, for downloadable, non-live items only.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.requestDownload(selectedItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.elvavex.iwanfals.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.elvavex.iwanfals.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("com.elvavex.iwanfals.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            // 13 cancels a download, and only with a bound cache service.
                            case 13:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    if (selectedItem != null) {
                                        this.audioCacheService.cancelDownload(selectedItem.uri);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            // 14 and 15 both play the track.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            // 16 and 17 pause or stop only when the index is the current track of
                            // the list the service plays; otherwise nothing is sent.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuSwitch;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuSwitch;
                            // 18 restarts the item: for the current track the player seeks to 0,
                            // and with a cache service the item's saved progress is set to 0. The
                            // rows are redrawn only if one of these happened.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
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
                                break menuSwitch;
                            // 19 deletes the cached copy, directly or through a DELETE start
                            // intent.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    if (selectedItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCachedFile(selectedItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.elvavex.iwanfals.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.elvavex.iwanfals.extra.FROM_URI", selectedItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                // Group 6: the item is stored for onPrepareDialog, and showing the progress dialog
                // starts the info fetch there.
                AudioItem selectedItem = this.playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.source.isLive();
                    this.gettingTrackItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receivers registered in onStart and removed in onStop use this manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);
        setToolbarTitle(R.string.Audio362232_activity_title);
        // The controls are inflated into the stub before any of their buttons are looked up.
        // View.NO_ID keeps the inflated root's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Used without a null check, so the layout from setContentView must contain this view.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; a value other than -1 is kept.
        if (this.accentColor == -1) {
            this.accentColor = AppResources.resolveAccent(this);
        }
        boolean restoringTrackInfo;
        // Restores the info dialog texts and flags. A saved item that was still being fetched also
        // counts as restoring, which gives the playlist load a zero age limit below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // -1 means no auto-play; the value is used once the service or the adapter is ready.
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        // If the manager is idle, an expandable list is loaded from its saved file and a fixed
        // list is built at once from the four resource arrays. While a load or expand is running
        // nothing new starts: a fresh start only works out the flags, and a running expand shows
        // the spinner.
        if (!Audio362232_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio362232_track_types, R.array.Audio362232_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: a first start with no dialog passes DAY_IN_MILLIS, while recreation
                // with the info dialog open passes 0.
                loadPlaylistIfStale(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio362232/playlist_829142_681005_362232";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Audio362232_track_files, R.array.Audio362232_track_titles,
                        R.array.Audio362232_track_descriptions, R.array.Audio362232_track_types);
                tracksBuilder.playlistType = Playlist.PlaylistType.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.playlistId = getClass().getName();
                this.playlist = tracksBuilder.build();
                // audioService is still null here, so this only fills the list; starting
                // autoPlayTrack is left to onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation the flags come from the saved state instead.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio362232_track_types, R.array.Audio362232_track_files);
            }
            if (Audio362232_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys adjust playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // getSystemService("window") is the window manager; the rotation is kept in
        // displayRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 derives the colors from the toolbar theme; onToolbarSwatchReady repaints later with
        // the primary color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info
        // is fetched.
        switch (dialogId) {
            case 2:
                // The inflated root is kept so onPrepareDialog can fill it on every show and
                // onSaveInstanceState can read its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        Audio362232.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio362232.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops a running fetch, clears its item and removes the dialog; with
                // no task running the cancel does nothing more.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio362232.this.trackInfoTask != null) {
                            Audio362232.this.trackInfoTask.cancel(true);
                            Audio362232.this.trackInfoTask = null;
                            Audio362232.this.gettingTrackItem = null;
                            Audio362232.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Either pins the share action to the toolbar with its icon or removes it.
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists, and a spinner requested before the
        // menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        pauseTimeBlink();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // goto_current_track only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position, then re-expands the list from resources with the
            // spinner running.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items count as handled only with a list; without one, super sees them.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share prefers the service's track: its title, unless it is the no_track text,
            // followed by its uri. Without a service track the list's current item goes through
            // describeItem, and with nothing at all the app name is used.
            case R.id.share: {
                String description = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    description = describeItem(this.playlist.getCurrentItem());
                }
                String shareText = description.length() == 0
                        ? getString(R.string.listening_to, AppResources.getAppName(this, this.accentColor)) : description;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items are applied and still passed to super, because handled stays
            // false.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop sends the stop action when a service exists and counts as handled either way.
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
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saves the list position and track each time the screen leaves the foreground.
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dlg) {
        super.onPrepareDialog(dialogId, dlg);
        // Dialog 2 is filled only while showingTrackInfo is set and its view exists; the title
        // falls back to the track_has_no_title string.
        if (dialogId == 2) {
            // Each section (artist, album, year, Shoutcast, description) is shown only when its
            // text is non-empty, and set to GONE otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the text height is
                        // known; only the description section applies the saved position.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio362232.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (dialogId == 3) {
            // Dialog 3 picks a fetcher: live streams use MetadataFetchTask unless the uri is the
            // last one that gave nothing, asset items read the file from assets, and other items
            // go to StreamInfoTask with their uri. Each path stores its task so the progress
            // dialog's cancel can stop it.
            final AudioItem trackItem = this.gettingTrackItem;
            if (trackItem != null) {
                if (trackItem.source.isLive()) {
                    if (differsFromLastBadHtml(trackItem.uri)) {
                        this.gettingTrackItem = trackItem;
                        MetadataFetchTask.TrackRequestCallback shoutcastListener = new MetadataFetchTask.TrackRequestCallback() {
                            @Override
                            public void onMetadataStatus(String streamUri, int metadataStatus) {
                                // Any failure is recorded below, when the info comes back null.
                            }

                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                // An empty or missing reply marks the uri, so opening info for the
                                // same stream again skips the fetch.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    Audio362232.this.lastBadHtml = trackItem.uri;
                                }
                                Audio362232.this.showTrackInfo(trackItem, info);
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    // A stream already known to give nothing opens the dialog with empty info,
                    // without a fetch.
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }
                this.gettingTrackItem = trackItem;
                TrackInfoCallback infoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackMetadata info) {
                        Audio362232.this.trackInfoTask = null;
                        Audio362232.this.gettingTrackItem = null;
                        if (Audio362232.this.handler != null) {
                            Audio362232.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // A null result, or a file without a title tag, falls back to
                                    // the item's own fields; the description always comes from the
                                    // item.
                                    Audio362232.this.removeDialog(3);
                                    Audio362232.this.trackInfoTitle = info != null && info.title != null ? info.title : trackItem.title;
                                    Audio362232.this.trackInfoArtist = info != null ? info.artist : trackItem.artist;
                                    Audio362232.this.trackInfoAlbum = info != null ? info.album : trackItem.album;
                                    Audio362232.this.trackInfoYear = info != null ? info.year : trackItem.year;
                                    Audio362232.this.trackInfoShoutcast = "";
                                    Audio362232.this.trackInfoDescription = trackItem.description;
                                    Audio362232.this.trackInfoScrollY = 0;
                                    Audio362232.this.showingTrackInfo = true;
                                    Audio362232.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset items have their file opened here and passed to the task as a descriptor.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String url = trackItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with a null
                        // or empty folder the uri alone is opened.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio362232.this.removeDialog(3);
                                    Audio362232.this.trackInfoTitle = trackItem.title;
                                    Audio362232.this.trackInfoArtist = trackItem.artist;
                                    Audio362232.this.trackInfoAlbum = trackItem.album;
                                    Audio362232.this.trackInfoYear = trackItem.year;
                                    Audio362232.this.trackInfoShoutcast = "";
                                    Audio362232.this.trackInfoDescription = trackItem.description;
                                    Audio362232.this.trackInfoScrollY = 0;
                                    Audio362232.this.showingTrackInfo = true;
                                    Audio362232.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items, and assets reached after the branch above, fetch their info from
                // the uri.
                StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[]{trackItem.uri});
                return;
            }
            // No item to fetch: the removal is posted rather than called, as this runs while the
            // dialog is being prepared.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio362232.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu items matching the stored modes are checked.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem checkedItem = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatModeSubMenu.findItem(menuId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestRingtonePermission. A grant finishes the request for the
        // stored track, while a denial or an empty result array does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every path, other codes included.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists: after an expand the list is expanded again, after a save it is
        // reloaded with a one-day age limit.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio362232_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a fetch still running saves its item, and onCreate treats a restored item as
        // restoring the info.
        if (this.gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise no key is
        // written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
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
    protected void onStart() {
        super.onStart();
        // Refreshed on every start, so a preference change takes effect on return.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start, creating the service if needed; the intent names the START action
        // and player type 0.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent playIntent = new Intent("com.elvavex.iwanfals.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.elvavex.iwanfals.extra.PLAYER_TYPE", 0);
            bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when onStop has cleared it, so a start
        // never registers one twice.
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
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.elvavex.iwanfals.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.elvavex.iwanfals.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.elvavex.iwanfals.Audio362232.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.elvavex.iwanfals.Audio362232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.elvavex.iwanfals.Audio362232.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.elvavex.iwanfals.Audio362232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.elvavex.iwanfals.Audio362232.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // A service kept from an earlier start lets the bar refresh now; a fresh bind refreshes it
        // again on connect.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio362232_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling makes the pass stop at its next isCancelled check and skip onPostExecute's
        // redraw.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds even when the connection never completed, because bindRequested was set at the
        // bind call.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        // -1 means no swatch; the music controls keep their background and only the theme colors
        // are reapplied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; the handler
     * only reads the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.elvavex.iwanfals.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elvavex.iwanfals.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the activity's
     * list, keeps the stored modes, is synced to the service and redrawn; a missing saved list
     * triggers an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.elvavex.iwanfals.Audio362232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean serviceUsingPlaylist = true;
            if (loaded) {
                // Decided before the swap: the service counts as using the list unless it is
                // missing or holds a different non-null list. A missing service makes it false, so
                // the setPlaylist call below never runs without one.
                if (Audio362232.this.audioService == null
                        || Audio362232.this.audioService.getPlaylist() != null && !Audio362232.this.audioService.getPlaylist().isSameAs(Audio362232.this.playlist)) {
                    serviceUsingPlaylist = false;
                }
                // Modes are read before the swap, from preferences unless getPrefs fails, so the
                // stored choice overrides whatever the loaded list holds.
                Playlist.RepeatMode oldRepeat = Audio362232.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffle = Audio362232.this.getShuffleMode();
                Playlist loadedPlaylist = Audio362232_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio362232.this.playlist = loadedPlaylist;
                    Audio362232.this.playlist.repeatMode = oldRepeat;
                    Audio362232.this.playlist.shuffleMode = oldShuffle;
                    Audio362232.this.syncServicePlaylist(Audio362232.this.playlist);
                    Audio362232.this.refreshPlaylistAdapter();
                    Audio362232.this.updateModeIndicators();
                    // The loaded list is written back through the manager right away.
                    Audio362232.this.savePlaylist();
                    // The service is given the new object itself, not just the carried-over index
                    // from syncServicePlaylist.
                    if (serviceUsingPlaylist) {
                        Audio362232.this.audioService.setPlaylist(Audio362232.this.playlist);
                        Audio362232.this.audioService.startIndex = 0;
                    }
                    Audio362232.this.updateSeekBar();
                    if (Audio362232.this.audioService != null && Audio362232.this.isPlayingCurrentPlaylist()
                            && Audio362232.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio362232.this.pauseTimeBlink();
                    }
                }
                return;
            }
            // No saved list to load: build it from resources instead.
            if ("com.elvavex.iwanfals.Audio362232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio362232.this.expandPlaylist();
                return;
            }
            // Same swap as for a loaded list, without saving or refreshing the seek bar, and the
            // spinner stops afterwards.
            if ("com.elvavex.iwanfals.Audio362232.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio362232.this.audioService == null
                        || Audio362232.this.audioService.getPlaylist() != null && !Audio362232.this.audioService.getPlaylist().isSameAs(Audio362232.this.playlist)) {
                    serviceUsingPlaylist = false;
                }
                Playlist.RepeatMode oldRepeat = Audio362232.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffle = Audio362232.this.getShuffleMode();
                Playlist expandedPlaylist = Audio362232_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio362232.this.playlist = expandedPlaylist;
                    Audio362232.this.playlist.repeatMode = oldRepeat;
                    Audio362232.this.playlist.shuffleMode = oldShuffle;
                    Audio362232.this.syncServicePlaylist(Audio362232.this.playlist);
                    Audio362232.this.refreshPlaylistAdapter();
                    Audio362232.this.updateModeIndicators();
                    if (serviceUsingPlaylist) {
                        Audio362232.this.audioService.setPlaylist(Audio362232.this.playlist);
                        Audio362232.this.audioService.startIndex = 0;
                    }
                }
                // Stops the spinner even when the manager returned no list.
                Audio362232.this.stopRefreshProgress();
                return;
            }
            // Saved broadcasts need nothing. For ERROR only an ERROR_EXPANDING status has an
            // effect, stopping the spinner; a missing status is ignored.
            if (!"com.elvavex.iwanfals.Audio362232.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elvavex.iwanfals.Audio362232.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.elvavex.iwanfals.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio362232.this.stopRefreshProgress();
                            return;
                        default:
                            return;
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

    /**
     * Mirrors the player's local broadcasts in the controls, but ignores all of them while the
     * service plays another screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio362232.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.elvavex.iwanfals.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.elvavex.iwanfals.extra.STATE");
                intent.getIntExtra("com.elvavex.iwanfals.extra.PLAYER_TYPE", 0);
                // Preparing shows the title and the pause button with the time at 0:00; Stopped
                // resets the bar and blanks the title unless it shows no_track; Playing refreshes
                // the bar; Paused shows play and stops the blinking.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (Audio362232.this.audioService != null) {
                            Audio362232.this.setTrackTitle(Audio362232.this.audioService.getTrackTitle());
                        }
                        Audio362232.this.updatePlayPauseButtons(true);
                        Audio362232.this.showCurrentTime();
                        if (Audio362232.this.seekBar != null) {
                            Audio362232.this.seekBar.setProgress(0);
                        }
                        Audio362232.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio362232.this.resetSeekBar();
                        Audio362232.this.updatePlayPauseButtons(false);
                        Audio362232.this.showCurrentTime();
                        if (Audio362232.this.statusText != null
                                && !Audio362232.this.statusText.equals(Audio362232.this.getString(R.string.no_track))) {
                            Audio362232.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio362232.this.updateSeekBar();
                        Audio362232.this.updatePlayPauseButtons(true);
                        Audio362232.this.showCurrentTime();
                        break;
                    case Paused:
                        Audio362232.this.updatePlayPauseButtons(false);
                        Audio362232.this.pauseTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so they can show the new state.
                RecyclerView.Adapter adapter = Audio362232.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Moves the bar and label to the reported position; 0 when the extra is missing.
            if ("com.elvavex.iwanfals.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio362232.this.seekBar != null) {
                    int pos = intent.getIntExtra("com.elvavex.iwanfals.extra.SEEK_POSITION", 0);
                    Audio362232.this.seekBar.setProgress(pos);
                    Audio362232.this.setCurrentTimeText(TimeFormatter.format(pos));
                }
                return;
            }
            // An empty or missing text shows no_track. A non-empty text is blanked when the player
            // is stopped and the title holds something other than no_track.
            if ("com.elvavex.iwanfals.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.elvavex.iwanfals.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio362232.this.audioService != null && Audio362232.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && Audio362232.this.statusText != null
                            && !Audio362232.this.statusText.equals(Audio362232.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio362232.this.getString(R.string.no_track);
                }
                Audio362232.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs nothing here; ERROR shows its message as the title when one is
            // given.
            if (!"com.elvavex.iwanfals.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elvavex.iwanfals.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.elvavex.iwanfals.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio362232.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for every list item with the
     * files on disk and the network state, and returns whether any record changed. activity must
     * be set before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before the task runs; it is read on the background thread and again in
         * onPostExecute.
         */
        Audio362232 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a list or a cache service nothing is checked and false is returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean wifiConnected = NetworkChecker.isWifiConnected();
                boolean networkAvailable = NetworkChecker.isNetworkAvailable();
                // With a service, playback state is also written to the records; without one, only
                // the stored copies are checked.
                if (activity.audioService != null) {
                    boolean playlistIsSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another screen's list an empty item is compared instead; both later uses
                    // of playingCurrently also require playlistIsSame.
                    AudioItem currentItem = playlistIsSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked for each item, so onStop's cancel ends the loop
                    // early.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem trackItem = activity.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String itemUrl = trackItem.uri;
                            boolean playingCurrently = trackItem.equalsItem(currentItem);
                            if (activity.audioCacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                // A pinned record stays downloaded only on Wi-Fi with its file on
                                // disk. Example: a pinned item with Wi-Fi off gets
                                // setDownloaded(false), and changed becomes true.
                                if (cacheItem.pinned) {
                                    if (!(wifiConnected && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the record fetched before the updates
                                // above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote tracks that are not live are requested again only
                                // when a network is available.
                                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.source.isLive()) {
                                        activity.audioCacheService.requestDownload(trackItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsSame || !playingCurrently)) {
                                    // A record still shown as playing or streaming that is not the
                                    // service's current item becomes STOPPED.
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; any other player state leaves its record unchanged.
                            if (playlistIsSame && playingCurrently) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(itemUrl, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // The same pinned and downloaded checks without playback; records that need no
                    // update skip the changed flag through continue.
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                        AudioItem trackItem = activity.playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            String itemUrl = trackItem.uri;
                            if (activity.audioCacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.pinned) {
                                    if (wifiConnected && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(itemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or no change leaves the rows alone; otherwise they are redrawn on
            // the main thread.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

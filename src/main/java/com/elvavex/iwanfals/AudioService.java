/*
 * Keeps one MediaPlayer for the current track of a shared Playlist and moves it between Stopped,
 * Preparing, Playing and Paused. Commands arrive in onStartCommand. A PLAY for the held playlist
 * plays at once. A PLAY naming another playlist fires the supplied load intent and waits until a
 * playlist manager calls onPlaylistLoaded or reports failure. Every state change goes through
 * setPlayerState, which mirrors the state into the playlist, enters or leaves the foreground,
 * restarts the position ticker and broadcasts. Static callbacks are posted to the main thread, and
 * callbacks from a player that has been replaced are ignored by comparing it with mediaPlayer.
 */
package com.elvavex.iwanfals;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one Playlist with a MediaPlayer: assets (opened as folder + "/" + uri),
 * remote files and live streams. Screens bind it for the getters below and drive it with the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT intents. Every state change, the position (every second
 * while playing, and after a seek), the track title and errors are sent as local broadcasts.
 * While a track is preparing or playing the service runs in the foreground with a notification.
 */
public class AudioService extends Service {
    /**
     * Sent by name() in STATE_CHANGED broadcasts, so renaming a constant changes what listeners
     * receive.
     */
    public enum PlayerState {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    /**
     * Handed out by the getters below, so screens build their intents without access to these
     * constants.
     */
    private static final String ACTION_PLAY = "com.elvavex.iwanfals.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.elvavex.iwanfals.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.elvavex.iwanfals.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.elvavex.iwanfals.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.elvavex.iwanfals.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.elvavex.iwanfals.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.elvavex.iwanfals.extra.PLAYLIST_ID";
    /**
     * Prefixed to "broadcast.PLAYLIST_NOT_LOADED" and "broadcast.ERROR" in requestPlaylist to form
     * the manager actions to listen for.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.elvavex.iwanfals.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.elvavex.iwanfals.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.elvavex.iwanfals.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.elvavex.iwanfals.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.elvavex.iwanfals.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.elvavex.iwanfals.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.elvavex.iwanfals.extra.ERROR_MESSAGE";
    private static final String EXTRA_MANAGER_STATUS = "com.elvavex.iwanfals.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_STATE_CHANGED = "com.elvavex.iwanfals.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.elvavex.iwanfals.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.elvavex.iwanfals.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.elvavex.iwanfals.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.elvavex.iwanfals.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 362001;
    /**
     * Time between position broadcasts while Playing.
     */
    private static final int POSITION_INTERVAL_MILLISECONDS = 1000;

    // The live service, for the playlist managers' static callbacks on their worker threads.
    private static WeakReference<AudioService> runningService;

    /**
     * The track a PLAY intent asked for while its playlist is being loaded. It is played when that
     * playlist arrives, unless setAutoPlay(false) was called in between.
     */
    public volatile int startIndex;
    /**
     * Set by requestPlaylist and cleared when the awaited playlist is played; setAutoPlay(false)
     * during the wait lets the load finish without starting playback.
     */
    private volatile boolean autoPlay;
    /**
     * The playlist id being awaited; null means no load is pending, and both the arrival and the
     * failure paths return early then.
     */
    private volatile String pendingPlaylistId;

    /**
     * Shared with the bound screen; setPlaylist and setPlayerState write its playerState.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlayerState playerState = PlayerState.Stopped;
    private volatile MediaPlayer mediaPlayer;
    /**
     * False until onPrepared for the current player; getPosition, getDuration, seekTo and resume
     * check it before touching the player.
     */
    private volatile boolean prepared;
    private volatile boolean streaming;
    private volatile String trackTitle;
    /**
     * Reported only while no playlist is held; once one is set, getRepeatMode answers with the
     * playlist's own mode.
     */
    private volatile Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * Bound to the main looper, so the position ticker and the work of the static callbacks run on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver playlistManagerReceiver;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once the state leaves Playing; setPlayerState also removes
            // it on every change, so at most one tick is queued.
            if (playerState != PlayerState.Playing)
                return;
            broadcastPosition(getPosition());
            handler.postDelayed(this, POSITION_INTERVAL_MILLISECONDS);
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer player) {
            // A callback from a player that has since been replaced or released is ignored.
            if (player != mediaPlayer)
                return;
            prepared = true;
            // A pause that came while preparing leaves the prepared track paused.
            if (playerState == PlayerState.Preparing) {
                player.start();
                setPlayerState(PlayerState.Playing);
            }
        }
    };

    /**
     * The playlist decides what follows: the same track under ONE_TRACK, the next in play order,
     * the first again after the last under ALL_TRACKS, and nothing (stop) after the last under OFF.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            if (player != mediaPlayer)
                return;
            Playlist current = playlist;
            // advance moves the playlist's cursor before startTrack reads it; false means nothing
            // follows, and stopPlayback also stops the service.
            if (current != null && current.advance(Playlist.AdvanceReason.TRACK_ENDED))
                startTrack(current.getCurrentIndex());
            else
                stopPlayback();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            // Unlike stopPlayback, failTrack leaves the service running.
            if (player == mediaPlayer)
                failTrack();
            // Handled, so no completion follows.
            return true;
        }
    };

    /**
     * Called by a playlist manager on its worker thread once it has loaded a playlist file. A
     * service waiting for that playlist plays the requested track from it on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        // The weak reference gives null once the service has been collected, and the call is then
        // dropped.
        final AudioService service = getRunningService();
        if (service == null || loadedPlaylist == null)
            return;
        // Posted because the caller is on a worker thread, while the service changes its state and
        // broadcasts on the main thread.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.playLoadedPlaylist(loadedPlaylist);
            }
        });
    }

    /**
     * Called by a playlist manager on its worker thread once it has expanded a playlist. A service
     * holding that playlist takes the expanded one on the main thread, keeping its modes and its
     * current track.
     */
    public static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        final AudioService service = getRunningService();
        if (service == null || expandedPlaylist == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.takeExpandedPlaylist(expandedPlaylist);
            }
        });
    }

    /**
     * Synchronized because worker threads read the reference while the main thread sets it in
     * onCreate and onDestroy.
     */
    private static synchronized AudioService getRunningService() {
        return runningService != null ? runningService.get() : null;
    }

    private static synchronized void setRunningService(AudioService service) {
        runningService = service != null ? new WeakReference<AudioService>(service) : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        trackTitle = getString(R.string.no_track);
        // Notification channels exist only from Android O; IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Registered last, so the static callbacks only reach a service that is fully set up.
        setRunningService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder over this service, through which the screen reaches the
        // getters.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when missing, which play turns into the current track or the first.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            Playlist current = playlist;
            // A PLAY for another playlist (sent later through a PendingIntent) loads it first.
            if (playlistId != null && (current == null || !playlistId.equals(current.playlistId)))
                requestPlaylist(intent, playlistId, index);
            else
                play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            Playlist current = playlist;
            // moveToPrevious and advance move the cursor and return false when there is nowhere to
            // go, in which case nothing happens.
            if (current != null && current.moveToPrevious())
                changeTrack(current.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            Playlist current = playlist;
            if (current != null && current.advance(Playlist.AdvanceReason.MANUAL))
                changeTrack(current.getCurrentIndex());
        }
        // Not restarted by the system after being killed; playback resumes only on a new PLAY
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * A stopped service only moves the cursor, and the repeated Stopped state redraws the rows;
     * otherwise the new track plays.
     */
    private void changeTrack(int index) {
        if (playerState == PlayerState.Stopped)
            setPlayerState(PlayerState.Stopped);
        else
            startTrack(index);
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points here, so a newer instance's registration is kept.
        if (getRunningService() == this)
            setRunningService(null);
        unregisterPlaylistManagerReceiver();
        handler.removeCallbacks(positionUpdater);
        // A final Stopped broadcast is sent only when a player or a non-Stopped state remains, and
        // setPlayerState also leaves the foreground.
        if (mediaPlayer != null || playerState != PlayerState.Stopped) {
            releasePlayer();
            setPlayerState(PlayerState.Stopped);
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service keeps this very instance, so the screen and the service share its cursor, modes
     * and player state. The track that plays goes on playing.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The old playlist, which a screen may still draw, is marked Stopped so its rows lose the
        // state icon, and the new one takes the current state.
        Playlist oldPlaylist = playlist;
        if (oldPlaylist != null && oldPlaylist != newPlaylist)
            oldPlaylist.playerState = PlayerState.Stopped;
        playlist = newPlaylist;
        if (newPlaylist != null)
            newPlaylist.playerState = playerState;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return playerState == PlayerState.Preparing;
    }

    /**
     * True while the current track comes from the network rather than from the app's assets.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * True while a track is preparing, playing or paused.
     */
    public boolean hasTrack() {
        return mediaPlayer != null && playerState != PlayerState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    /**
     * Milliseconds, or -1 before the track is prepared.
     */
    public int getPosition() {
        MediaPlayer player = mediaPlayer;
        // Read once into a local so the null check and the call use the same player.
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, or -1 before the track is prepared.
     */
    public int getDuration() {
        MediaPlayer player = mediaPlayer;
        return player != null && prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        MediaPlayer player = mediaPlayer;
        if (player == null || !prepared)
            return;
        // Broadcast at once instead of waiting for the next tick, so a paused track also reports
        // its new position.
        player.seekTo(position);
        broadcastPosition(position);
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist current = playlist;
        // The playlist's mode wins; the service field answers only while no playlist is held.
        return current != null ? current.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Also kept in the service, so a mode chosen before any playlist exists is still reported.
        repeatMode = mode;
        Playlist current = playlist;
        if (current != null)
            current.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist current = playlist;
        // Without a playlist the answer is always SEQUENTIAL.
        return current != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * An index outside the playlist plays its current track, or the first. The paused current
     * track resumes, and the preparing or playing one goes on.
     */
    private void play(int index) {
        Playlist current = playlist;
        if (current == null || current.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // For example, index 7 in a five-track list with current index 2 plays track 2, and with
        // no valid current index it plays track 0.
        if (!current.isValidIndex(index))
            index = current.isValidIndex(current.getCurrentIndex()) ? current.getCurrentIndex() : 0;
        // Sameness is judged by uri and title through isSameTrack, so the current song is not
        // restarted; the cursor still moves to index.
        if (mediaPlayer != null && AudioItem.isSameTrack(current.getItem(index), currentItem)) {
            current.setCurrentIndex(index);
            if (playerState == PlayerState.Paused)
                resume();
            // Only a Stopped state falls through and starts the track again.
            if (playerState != PlayerState.Stopped)
                return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        Playlist current = playlist;
        // A missing playlist or a null item sends an error and leaves the current player as it is.
        AudioItem item = current != null ? current.getItem(index) : null;
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The cursor moves before the broadcasts below, so screens redrawn by them already mark
        // the new row.
        current.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        // STREAM and LIVE both count as streaming.
        streaming = !item.isAsset();
        trackTitle = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Listeners receive the track change, then Preparing, then the new title, in that order.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setPlayerState(PlayerState.Preparing);
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, trackTitle);
        broadcast(textIntent);

        MediaPlayer player = new MediaPlayer();
        // Stored before the data source is set, so the listeners' identity checks accept this
        // player and failTrack releases it.
        mediaPlayer = player;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                String folder = current.folder;
                AssetFileDescriptor descriptor = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    // The AssetFileDescriptor overload exists only from Android N; older versions
                    // pass the descriptor with offset and length, because an asset lies inside a
                    // larger file.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        player.setDataSource(descriptor);
                    else
                        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // The caller must close the descriptor, and closing it once setDataSource has
                    // returned is allowed.
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            failTrack();
        } catch (RuntimeException e) {
            // setDataSource and prepareAsync also throw IllegalArgumentException and
            // IllegalStateException.
            failTrack();
        }
    }

    private void pause() {
        // While Preparing only the state changes; onPrepared then sees Paused and does not start
        // the player.
        if (playerState == PlayerState.Playing) {
            mediaPlayer.pause();
            setPlayerState(PlayerState.Paused);
        } else if (playerState == PlayerState.Preparing) {
            setPlayerState(PlayerState.Paused);
        }
    }

    private void resume() {
        // When not yet prepared, the state goes back to Preparing and onPrepared starts playback
        // once the player is ready.
        if (prepared) {
            mediaPlayer.start();
            setPlayerState(PlayerState.Playing);
        } else {
            setPlayerState(PlayerState.Preparing);
        }
    }

    private void stopPlayback() {
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
        // A bound screen keeps the service alive past stopSelf until it unbinds.
        stopSelf();
    }

    private void failTrack() {
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
        // Unlike stopPlayback, the service is not stopped.
        broadcastError(getString(R.string.error_could_not_get_selected_item));
    }

    private void releasePlayer() {
        MediaPlayer player = mediaPlayer;
        // Cleared before release, so callbacks from the old player fail the identity check.
        mediaPlayer = null;
        prepared = false;
        if (player != null)
            player.release();
    }

    /**
     * The state goes to the playlist first, so the rows redrawn on the broadcast show it.
     */
    private void setPlayerState(PlayerState state) {
        playerState = state;
        Playlist current = playlist;
        if (current != null)
            current.playerState = state;

        // Foreground only while Preparing or Playing; Paused and Stopped drop both the foreground
        // status and the notification.
        if (state == PlayerState.Preparing || state == PlayerState.Playing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else
            stopForeground(true);

        handler.removeCallbacks(positionUpdater);
        if (state == PlayerState.Playing)
            handler.post(positionUpdater);

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // Always 0 from this service.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(trackTitle)
                .setOngoing(true);
        // Tapping the notification opens the app's launch activity; without one, the notification
        // has no action.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null)
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, 0));
        return builder.build();
    }

    /**
     * Fires the PLAY intent's load intent and remembers the track until the playlist manager has
     * loaded that playlist (onPlaylistLoaded) or reports that it could not.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        // A PLAY naming another playlist but carrying no load intent cannot be served and only
        // reports an error.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        pendingPlaylistId = playlistId;
        startIndex = index;
        // Set on every request, so a setAutoPlay(false) from an earlier wait does not carry over.
        autoPlay = true;

        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Any receiver from an earlier wait is dropped first, so at most one is registered.
        unregisterPlaylistManagerReceiver();
        if (prefix != null) {
            // For example, a prefix "p." listens for "p.broadcast.PLAYLIST_NOT_LOADED" and
            // "p.broadcast.ERROR".
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Of the manager's errors only a failed or cancelled load ends the wait.
                    String status = intent.getStringExtra(EXTRA_MANAGER_STATUS);
                    if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")
                            || PlaylistStatus.ERROR_LOADING.name().equals(status)
                            || PlaylistStatus.CANCELLED_LOADING.name().equals(status))
                        playlistNotLoaded();
                }
            };
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        try {
            // A cancelled PendingIntent ends the wait at once with an error.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            playlistNotLoaded();
        }
    }

    private void playLoadedPlaylist(Playlist loadedPlaylist) {
        String playlistId = pendingPlaylistId;
        // A playlist other than the awaited one is ignored, and so is any playlist when nothing is
        // awaited.
        if (playlistId == null || !playlistId.equals(loadedPlaylist.playlistId))
            return;
        pendingPlaylistId = null;
        unregisterPlaylistManagerReceiver();
        // The wait ends either way, but without auto play the playlist is not taken and nothing
        // plays.
        if (!autoPlay)
            return;
        autoPlay = false;
        // The playlist is set before play, because play reads the playlist field.
        setPlaylist(loadedPlaylist);
        play(startIndex);
    }

    private void takeExpandedPlaylist(Playlist expandedPlaylist) {
        Playlist current = playlist;
        // Only a different instance of the held playlist, as judged by isSameAs, replaces it.
        if (current == null || current == expandedPlaylist || !current.isSameAs(expandedPlaylist))
            return;
        expandedPlaylist.repeatMode = current.repeatMode;
        expandedPlaylist.shuffleMode = current.shuffleMode;
        // The current item is looked up with indexOf, so the cursor follows the track even if the
        // expansion moved its index.
        expandedPlaylist.setCurrentIndex(expandedPlaylist.indexOf(current.getCurrentItem()));
        setPlaylist(expandedPlaylist);
    }

    private void playlistNotLoaded() {
        // Nothing is reported when no load is pending, such as a manager error after the playlist
        // has already arrived.
        if (pendingPlaylistId == null)
            return;
        pendingPlaylistId = null;
        unregisterPlaylistManagerReceiver();
        broadcastError(getString(R.string.error_no_playlist));
    }

    private void unregisterPlaylistManagerReceiver() {
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets the DEFAULT category, so receivers whose filters list it, like the
        // one in requestPlaylist, match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}

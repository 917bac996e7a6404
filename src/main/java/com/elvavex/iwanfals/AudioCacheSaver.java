/*
 * Runs on a worker thread in the foreground. It looks up the in-memory cache map that
 * AudioCacheService holds for the requested file name and writes it to storage through
 * AudioCacheMap.save. It then reports the outcome to local listeners with a broadcast that echoes
 * the file name. onStartCommand must enter the foreground before the base class queues the intent,
 * and onHandleIntent then works through queued intents one at a time. onDestroy sets the cancelled
 * flag that onHandleIntent reads before writing, and the notification built here is shared with
 * AudioCacheUpdater.
 */
package com.elvavex.iwanfals;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in app storage and
 * reports SAVED, CANCELLED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Listeners tell outcomes apart by these actions, and each one also carries EXTRA_FILENAME so
     * a result can be matched to its request.
     */
    public static final String BROADCAST_SAVED = "com.elvavex.iwanfals.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.elvavex.iwanfals.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.elvavex.iwanfals.AudioCacheSaver.broadcast.ERROR";

    /**
     * Read from the start intent and copied into every broadcast exactly as read.
     */
    public static final String EXTRA_FILENAME = "com.elvavex.iwanfals.extra.FILENAME";

    // distinct from the download notification of AudioCacheService
    private static final int NOTIFICATION_ID = 7301;

    // set when the service is stopped while it works
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it must enter the foreground at once
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        // The base class queues the intent for onHandleIntent on its worker thread, so
        // startForeground above runs for every start before any work begins.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing is broadcast for a null intent.
        if (intent == null)
            return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // With no map registered under this name there is nothing to write, and that is reported
        // as ERROR.
        if (map == null) {
            send(BROADCAST_ERROR, filename);
            return;
        }
        // Checked once, after the lookup and before writing, so a stop that comes while save runs
        // does not interrupt it and SAVED or ERROR still follows.
        if (cancelled) {
            send(BROADCAST_CANCELLED, filename);
            return;
        }
        try {
            AudioCacheMap.save(this, filename, map);
            send(BROADCAST_SAVED, filename);
        } catch (IOException e) {
            // Only an IOException from save becomes ERROR.
            send(BROADCAST_ERROR, filename);
        }
    }

    @Override
    public void onDestroy() {
        // Volatile, so an onHandleIntent still running on the worker thread sees the flag at its
        // check.
        cancelled = true;
        super.onDestroy();
    }

    /** The notification that the saver and the updater show while they work. */
    static Notification foregroundNotification(Context context) {
        // Ongoing and without a timestamp; each service passes it to startForeground under its own
        // id, so each shows its own copy.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void send(String action, String filename) {
        Intent broadcastIntent = new Intent(action);
        // The DEFAULT category lets receivers whose filters list that category match, and
        // LocalBroadcastManager delivers the broadcast only inside this app's process.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

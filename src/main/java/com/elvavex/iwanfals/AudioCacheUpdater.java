/*
 * Runs on a worker thread in the foreground and works in a fixed order: check the action and the
 * three extras, find a map (registered, then loaded, then new), check for cancellation, change the
 * entry, and save. Each step that fails ends the request with a single local broadcast and skips
 * the rest. Because the broadcast copies the request's extras, a caller gets back whatever it put
 * in, for example what to play once the entry is recorded. onStartCommand must enter the
 * foreground before the base class queues the intent, and onDestroy sets the flag checked just
 * before the entry is changed.
 */
package com.elvavex.iwanfals;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the current one: the map registered
 * under AUDIO_CACHE_FILENAME, else the file itself, gets KEY as downloaded to PATH and is written
 * back. SAVED, CANCELLED and ERROR carry all extras of the request (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT, ...). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * The only action handled; an intent with any other action is dropped without a broadcast.
     */
    public static final String ACTION_SET_DOWNLOADED = "com.elvavex.iwanfals.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "com.elvavex.iwanfals.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.elvavex.iwanfals.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.elvavex.iwanfals.AudioCacheUpdater.broadcast.ERROR";

    /**
     * All three must be present and non-empty, otherwise ERROR is sent and no file is touched.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.elvavex.iwanfals.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.elvavex.iwanfals.extra.KEY";
    public static final String EXTRA_PATH = "com.elvavex.iwanfals.extra.PATH";

    // distinct from the download and saver notifications
    private static final int NOTIFICATION_ID = 7302;

    // set when the service is stopped while it works
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it must enter the foreground at once
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        // The base class queues the intent for onHandleIntent, so the foreground is entered on
        // every start before any work.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing or different action ends here silently, unlike the extra checks below, which
        // send ERROR.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        // An empty value is treated like a missing one.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            send(intent, BROADCAST_ERROR);
            return;
        }
        try {
            // A registered map is preferred, so the entry is set on the very object
            // AudioCacheService holds, and that object is what gets saved.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // Any IOException other than a missing file falls to the outer catch and sends
                    // ERROR.
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // no file yet: it is created with this entry
                    map = new AudioCacheMap(null);
                }
            }
            // Checked after a map is found and before it is changed, so a cancelled request leaves
            // both the map and the file as they were.
            if (cancelled) {
                send(intent, BROADCAST_CANCELLED);
                return;
            }
            // Only the last path segment is stored: a PATH of "/a/b/track.mp3" records
            // "track.mp3", and the folders are dropped.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is written under the requested file name, not just this entry.
            AudioCacheMap.save(this, filename, map);
            send(intent, BROADCAST_SAVED);
        } catch (IOException e) {
            // Covers a failed load other than a missing file and a failed save; if save fails, a
            // map taken from AudioCacheService still holds the changed entry in memory.
            send(intent, BROADCAST_ERROR);
        }
    }

    @Override
    public void onDestroy() {
        // Volatile, so the worker thread sees the flag at its check.
        cancelled = true;
        super.onDestroy();
    }

    private void send(Intent request, String action) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so listeners read KEY, PATH and anything else the caller
        // added; a request without extras gives a broadcast with none.
        if (request.getExtras() != null)
            broadcastIntent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

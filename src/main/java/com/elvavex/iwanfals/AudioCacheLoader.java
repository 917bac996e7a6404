/*
 * An IntentService, so intents are handled one at a time on its worker thread, each naming a cache
 * file in EXTRA_FILENAME. The file is read with AudioCacheMap.load, and the map goes into
 * AudioCacheService's registry under that name before LOADED is broadcast, so a receiver of LOADED
 * can fetch it. Every outcome goes out as a local broadcast carrying the same name and merge flag,
 * which lets the receiver match the reply to its request.
 */
package com.elvavex.iwanfals;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from app storage into an AudioCacheMap, registers it with
 * AudioCacheService under the file name and then reports LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Actions of the reply broadcasts; a receiver filters on these strings.
     */
    public static final String BROADCAST_LOADED = "com.elvavex.iwanfals.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.elvavex.iwanfals.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.elvavex.iwanfals.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.elvavex.iwanfals.AudioCacheLoader.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.elvavex.iwanfals.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.elvavex.iwanfals.extra.MERGE_AND_DELETE";

    // set when the service is stopped while it works
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the call with no broadcast at all.
        if (intent == null)
            return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // A missing or empty name is reported as ERROR, with the name echoed as it arrived,
        // possibly null.
        if (filename == null || filename.length() == 0) {
            send(BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // Checked after the read, so a service stopped during the read reports CANCELLED and
            // never registers the map.
            if (cancelled) {
                send(BROADCAST_CANCELLED, filename, mergeAndDelete);
                return;
            }
            // the service takes the map from the registry when LOADED arrives
            AudioCacheService.registerCacheMap(filename, map);
            send(BROADCAST_LOADED, filename, mergeAndDelete);
        } catch (FileNotFoundException e) {
            send(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
        } catch (IOException e) {
            send(BROADCAST_ERROR, filename, mergeAndDelete);
        }
    }

    @Override
    public void onDestroy() {
        // Sets the flag that onHandleIntent reads on the worker thread; volatile makes the write
        // visible there.
        cancelled = true;
        super.onDestroy();
    }

    private void send(String action, String filename, boolean mergeAndDelete) {
        Intent broadcastIntent = new Intent(action);
        // Every category of an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get these broadcasts.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        // LocalBroadcastManager delivers only to receivers registered within this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

/*
 * Keeps an in-memory cache of audio items for one current cache file and coordinates four helper
 * services around it: AudioCacheLoader reads a saved file into a map, AudioCacheSaver writes one
 * out, FileDownloader fetches a uri to a local path, and AudioCacheUpdater records a finished
 * download in a cache file that is not current. Requests arrive through the AudioCacheManager
 * methods or through onStartCommand, and each one starts the matching helper. The helpers answer
 * with local broadcasts, which the four inner receivers turn into map updates and into this
 * service's own AudioCache broadcasts. Maps are shared by file name through a static registry,
 * which is filled before each save. Change and save times decide whether a save is needed, and a
 * download count keeps the service in the foreground until it falls back to zero.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Handles the loader's answers. A plain load is accepted only when it names the current file,
     * while a merge-and-delete answer concerns some other file. Cancel, not-found and error
     * answers clear the busy marker only when they name the file held in loadingFileName, so
     * answers for an earlier load are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvavex.iwanfals.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elvavex.iwanfals.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.elvavex.iwanfals.extra.MERGE_AND_DELETE", false)) {
                        // check if it's new file
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            // delete file from disk and merge to current
                            AudioCacheMap targetMap = AudioCacheService.getCacheMap(filename);
                            // A merge result that names the current file, or whose name has no map
                            // in the registry, is dropped: nothing is merged, deleted from disk or
                            // flagged as not found.
                            if (targetMap != null) {
                                if (targetMap != null) {
                                    // The loaded map takes this service's listeners, has merge
                                    // called on it with the current map, and then becomes current.
                                    // It is registered under the current file name, so the
                                    // registry entry for currentFileName now points at it.
                                    targetMap.removalListener = removalListener;
                                    targetMap.statusListener = statusListener;
                                    if (targetMap != cacheMap && cacheMap != null) {
                                        targetMap.merge(cacheMap);
                                    }
                                    cacheMap = targetMap;
                                    registerCacheMap(currentFileName, cacheMap);
                                }

                                // The merged file is removed from disk in the background, and the
                                // callback ignores the result.
                                File cacheFile = getFileStreamPath(filename);
                                String cacheFileName = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // do nothing
                                        }
                                    }).execute(cacheFileName);
                                }

                                // Flagging the name as not found makes later mergeAndDelete calls
                                // for it return before starting the loader. Dropping its registry
                                // entry makes getCacheMap(filename) return null until something
                                // registers that name again.
                                markNotFound(AudioCacheService.this, filename);

                                // unregister the merged file
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // Moving the change time makes hasChanged true, so the merged
                                // entries reach disk on the next saveIfChanged for the current
                                // file.
                                lastChangedTime = System.currentTimeMillis();

                                sendLoaded(filename);
                            }
                        }
                    } else {
                        // check if it's current file
                        if (filename.equals(currentFileName)) {
                            // Only a load of the current file gets here. A load of any other file
                            // is ignored and leaves loadingFileName set, so startLoader skips that
                            // name until a different load replaces the marker.
                            selectFile(filename, true);

                            if (filename.equals(pendingLoadFileName)) {
                                pendingLoadFileName = ""; // pending has been resolved
                            }

                            // The freshly loaded entries count as a change, so the next
                            // saveIfChanged writes the combined map back.
                            lastChangedTime = System.currentTimeMillis();

                            sendLoaded(filename);

                            // not busy anymore
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.elvavex.iwanfals.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // The cancel is passed on only when it names the file currently loading. Clearing
                // loadingFileName lets startLoader accept that name again.
                String filename = intent.getStringExtra("com.elvavex.iwanfals.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    sendCancelled(filename);

                    // not busy anymore
                    loadingFileName = "";
                }
            } else if ("com.elvavex.iwanfals.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elvavex.iwanfals.extra.FILENAME");
                // In merge mode the absent file is only remembered in preferences and nothing is
                // broadcast. For a plain load the miss is reported as the generic error, and only
                // for the file in loadingFileName. markNotFound ignores a null or empty name.
                if (intent.getBooleanExtra("com.elvavex.iwanfals.extra.MERGE_AND_DELETE", false)) {
                    // mark filename is not found in disk, so that next time can skip the task
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    sendError();

                    // not busy anymore
                    loadingFileName = "";
                }
            } else if ("com.elvavex.iwanfals.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elvavex.iwanfals.extra.FILENAME");
                // Errors from a merge-and-delete run are dropped without flagging the file, so a
                // later mergeAndDelete for the same name starts the loader again unless that name
                // has become current.
                if (!intent.getBooleanExtra("com.elvavex.iwanfals.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        sendError();

                        // not busy anymore
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's answers for the file in savingFileName; answers naming any other file
     * are ignored. All three outcomes clear the busy marker and then start the load named in
     * pendingLoadFileName, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvavex.iwanfals.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elvavex.iwanfals.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a successful save advances lastSavedTime, to the time the save
                    // started, so a change made while it ran is saved next time. After CANCELLED
                    // or ERROR, hasChanged stays true and the next saveIfChanged retries.
                    lastSavedTime = savingStartTime;
                    sendSaved(filename);

                    // not busy anymore
                    savingFileName = "";

                    // check if there's any selection when the saver is busy
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // start loader for new file if any
                        startLoader(pendingLoadFileName);
                        // startLoader already clears pendingLoadFileName when it launches that
                        // name. Clearing it here also drops the name when startLoader skipped it
                        // because that file was already loading.
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.elvavex.iwanfals.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elvavex.iwanfals.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A cancelled save goes out under the same AudioCache CANCELLED action that a
                    // cancelled load uses, carrying the file name.
                    sendCancelled(filename);

                    // not busy anymore
                    savingFileName = "";

                    // check if there's any selection when the saver is busy
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // start loader for new file if any
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.elvavex.iwanfals.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elvavex.iwanfals.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    sendError();

                    // not busy anymore
                    savingFileName = "";

                    // check if there's any selection when the saver is busy
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // start loader for new file if any
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Turns downloader events into map updates and AudioCache broadcasts. An event is handled when
     * its AUDIO_CACHE_FILENAME still equals currentFileName, or when the current map holds the uri
     * anyway. DOWNLOADED, CANCELLED and ERROR also settle the pending set and the download count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // download() stamps the file that was current when the download began. For example, a
            // download started while "a" was current carries "a"; if "b" was selected meanwhile,
            // is_current is false, and the event touches the map only when the map for "b" also
            // holds the uri.
            String eventFileName = intent.getStringExtra("com.elvavex.iwanfals.extra.AUDIO_CACHE_FILENAME");
            // isCounted decides whether this event lowers activeDownloadCount. It is true for the
            // current file, or for a uri still in pendingDownloads.
            boolean isCounted = false;

            // check to see if the broadcast is intended for current audio cache filename
            final boolean is_current = eventFileName != null
                    && eventFileName.equals(currentFileName);

            if ("com.elvavex.iwanfals.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from_uri = intent.getStringExtra("com.elvavex.iwanfals.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0) {
                    // trackPending adds to a set, so a uri that download() has already added stays
                    // a single entry.
                    if (is_current || cacheMap.contains(from_uri)) {
                        // dapetin path dari extra
                        final String to_path = intent.getStringExtra("com.elvavex.iwanfals.extra.TO_PATH");

                        cacheMap.setStatus(from_uri, CacheItem.CacheState.DOWNLOADING);
                        trackPending(from_uri);

                        sendDownloading(from_uri, to_path);
                    }
                }
            }

            if ("com.elvavex.iwanfals.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.elvavex.iwanfals.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current || cacheMap.contains(from_uri)) {
                        // dapetin path dari extra
                        final String to_path = intent.getStringExtra("com.elvavex.iwanfals.extra.TO_PATH");
                        cacheMap.setDownloaded(from_uri, true);
                        cacheMap.setStatus(from_uri, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay PendingIntent comes through from download() and is fired
                        // once the file is in place. A PendingIntent that has been cancelled is
                        // ignored.
                        if (intent.getBooleanExtra("com.elvavex.iwanfals.extra.AUTOPLAY", false)){
                            PendingIntent playIntent = intent.getParcelableExtra("com.elvavex.iwanfals.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // isCounted has to be read before the uri leaves pendingDownloads below.
                        // After removal, isPending returns false, and a download of another file
                        // would not be counted down here.
                        isCounted = is_current || isPending(from_uri);

                        // The set is dropped once it is empty, and isPending treats null as not
                        // pending.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        sendDownloaded(from_uri, to_path);

                        // When the count reaches zero, the service saves any changes and leaves
                        // the foreground, which removes the progress notification. Clamping at
                        // zero keeps an extra event from driving the count negative, so the next
                        // download() starts again from one.
                        if (isCounted) {
                            activeDownloadCount--;

                            // check if all downloads are finished
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another audio cache file, update its persistent copy
                    if (!is_current) {
                        // dapetin path dari extra
                        final String to_path = intent.getStringExtra("com.elvavex.iwanfals.extra.TO_PATH");

                        // This runs whether or not the current map held the uri. A uri present in
                        // both maps is therefore updated in memory above and in its own cache file
                        // here. A uri pending only for the other file is counted down when the
                        // updater answers, in AudioCacheUpdaterReceiver.
                        if (eventFileName != null && !eventFileName.isEmpty() && from_uri != null && !from_uri.isEmpty()
                                && to_path != null && !to_path.isEmpty()) {
                            // pass data for update on persistent cache
                            Intent updaterEvent = new Intent("com.elvavex.iwanfals.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterEvent.putExtras(intent.getExtras());
                            // putExtras runs first, so the explicit extras set here replace any
                            // copied extras that share their keys.
                            updaterEvent.putExtra("com.elvavex.iwanfals.extra.AUDIO_CACHE_FILENAME", eventFileName);
                            updaterEvent.putExtra("com.elvavex.iwanfals.extra.KEY", from_uri);
                            updaterEvent.putExtra("com.elvavex.iwanfals.extra.PATH", to_path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterEvent);
                        }
                    }
                }
            } else if ("com.elvavex.iwanfals.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification; the map, the pending set and the count
                // are left alone.
                final String from_uri = intent.getStringExtra("com.elvavex.iwanfals.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0) {

                    if (is_current || cacheMap.contains(from_uri)) {
                        final long progress_bytes = intent.getLongExtra("com.elvavex.iwanfals.extra.PROGRESS_BYTES", 0),
                                total_bytes = intent.getLongExtra("com.elvavex.iwanfals.extra.TOTAL_BYTES", 0);
                        String file_name = intent.getStringExtra("com.elvavex.iwanfals.extra.TO_PATH");
                        // The notification shows the last path segment: "a/b/song.mp3" becomes
                        // "song.mp3". A backslash is used as the separator only when the path has
                        // no '/', and a path with neither separator is shown whole.
                        if (file_name != null) {
                            int separatorIndex = file_name.lastIndexOf('/');
                            if (separatorIndex < 0)
                                separatorIndex = file_name.lastIndexOf('\\');
                            if (separatorIndex >= 0)
                                file_name = file_name.substring(separatorIndex + 1);
                        } else
                            file_name = "";

                        // Notification
                        final Notification notification = buildNotification()
                                .setContentText(file_name)
                                .setProgress((int) total_bytes, (int) progress_bytes, false)
                                .build();
                        // The builder is shared, and posting under the id that download() gave
                        // startForeground replaces the foreground notification in place. Byte
                        // counts are narrowed to int for setProgress.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }
            } else if ("com.elvavex.iwanfals.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Unlike DOWNLOADED, the uri leaves pendingDownloads only when the event is
                // counted, and this branch sends no broadcast of its own.
                final String from_uri = intent.getStringExtra("com.elvavex.iwanfals.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current || cacheMap.contains(from_uri)) {
                        cacheMap.setStatus(from_uri, CacheItem.CacheState.CANCELLED);

                        if (is_current || isPending(from_uri)) {
                            isCounted = true;
                        }

                        if (isCounted) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloadCount--;

                            // check if all downloads are finished
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.elvavex.iwanfals.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from_uri = intent.getStringExtra("com.elvavex.iwanfals.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current || cacheMap.contains(from_uri)) {
                        cacheMap.setStatus(from_uri, CacheItem.CacheState.ERROR);
                        String error_message = intent.getStringExtra("com.elvavex.iwanfals.extra.ERROR_MESSAGE");

                        // A message from the downloader travels in the ERROR_MESSAGE extra, with
                        // the uri in FILE. Without one, sendError broadcasts an empty FILE.
                        if (error_message != null && error_message.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.elvavex.iwanfals.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.elvavex.iwanfals.extra.ERROR_MESSAGE", error_message);
                            broadcastIntent.putExtra("com.elvavex.iwanfals.extra.FILE", from_uri);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            sendError();
                        }

                        // The count is settled exactly as for a cancel: only a current-file uri or
                        // a pending uri lowers it.
                        if (is_current || isPending(from_uri)) {
                            isCounted = true;
                        }

                        if (isCounted) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloadCount--;

                            // check if all downloads are finished
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles answers from AudioCacheUpdater. These answers never touch the current map; they are
     * matched against pendingDownloads by the KEY extra. SAVED also fires autoplay and reports the
     * download, while all three outcomes release a uri that is still pending and lower the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.elvavex.iwanfals.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elvavex.iwanfals.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.elvavex.iwanfals.extra.PATH");

                    if (intent.getBooleanExtra("com.elvavex.iwanfals.extra.AUTOPLAY", false)){
                        PendingIntent playIntent = intent.getParcelableExtra("com.elvavex.iwanfals.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    boolean isCounted = false;
                    if (isPending(key)) {
                        isCounted = true;
                    }

                    if (isCounted) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                    }

                    // The download is reported on every SAVED, counted or not, with the path the
                    // updater sent back.
                    sendDownloaded(key, path);

                    if (isCounted) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.elvavex.iwanfals.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update is not broadcast; it only releases the pending uri and the
                // count.
                String key = intent.getStringExtra("com.elvavex.iwanfals.extra.KEY");

                if (key != null && key.length() > 0) {
                    boolean isCounted = false;
                    if (isPending(key)) {
                        isCounted = true;
                    }
                    if (isCounted) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.elvavex.iwanfals.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one, with no broadcast.
                String key = intent.getStringExtra("com.elvavex.iwanfals.extra.KEY");
                if (key != null && key.length() > 0) {

                    boolean isCounted = false;
                    if (isPending(key)) {
                        isCounted = true;
                    }

                    if (isCounted) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registry from cache file name to map, shared by every instance of the service and created on
     * first registration. ConcurrentHashMap refuses null keys and null values, which is why
     * registerCacheMap ignores empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate. Every send and every receiver registration goes through this in-process
     * broadcaster, so none of these events leave the app.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Number of started downloads not yet finished. The service stays in the foreground while this
     * is above zero.
     */
    private int activeDownloadCount;

    /**
     * currentFileName names the file the current map belongs to, with "" meaning none yet.
     * savingFileName and loadingFileName name the file whose save or load is running, or "" when
     * idle; they stay null until onCreate registers the receivers. pendingLoadFileName names a
     * load to start once the saver answers.
     */
    private String currentFileName = "", savingFileName, loadingFileName, pendingLoadFileName = "";

    /**
     * All three hold System.currentTimeMillis values. lastChangedTime moves on every status change
     * and after loads. lastSavedTime moves only on a successful save, and it moves to
     * savingStartTime, the moment that save began.
     */
    private long lastSavedTime, lastChangedTime, savingStartTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Uris whose downloads still await a final event. The set is null when empty and created
     * lazily by trackPending.
     */
    private Set<String> pendingDownloads;

    // receivers
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // event listener
    private StatusListener listener;

    // removal listener
    private AudioCacheMap.EntryRemovalListener removalListener = new AudioCacheMap.EntryRemovalListener() {

        // Reports each removal the map performs: a successful delete goes out as DELETED with its
        // path, and a failed one as ERROR with the unable_to_delete_file text formatted with that
        // path. The field sits before cacheMap because the cacheMap initializer passes it, and
        // Java runs field initializers in order.
        @Override
        public void onEntryRemoved(String from_uri, String path, boolean success) {
            if (success) {
                sendDeleted(from_uri, path);
            } else {
                sendErrorMessage(from_uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // internal cache map
    AudioCacheMap cacheMap = new AudioCacheMap(removalListener);

    /**
     * Every status change in the attached map marks the cache changed, goes out as a STATUS_CHANGE
     * broadcast, and is handed to listener when one is set. onCreate and each switch of maps
     * attach this listener to the map that becomes current.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            markChanged();
            sendStatusChanged(key, status);
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    // public static method for cache
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        // Null or empty names are ignored, and a null map removes the name's entry. The registry
        // is created on first use, so getCacheMap returns null before any registration.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    // select the given file as the current cache
    private void selectFile(String filename, boolean copy_to_new) {
        // With no map registered for filename, a fresh map (holding the current entries when
        // copy_to_new is set) becomes current at once and the loader fills it. The LOADED event then calls back here with copy_to_new true, merging
        // anything gathered meanwhile into the registered map.
        AudioCacheMap targetMap = getCacheMap(filename);
        if (targetMap == null) {
            // make a loader to fetch saved cache
            AudioCacheMap newMap = new AudioCacheMap(removalListener);
            if (copy_to_new) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
            cacheMap.statusListener = statusListener;

            // register new cache in manager
            registerCacheMap(filename, cacheMap);

            // start loader
            startLoader(filename);
        } else {
            // A registered map becomes current at once, with no load. It is given this service's
            // listeners because onDestroy clears them from the map it leaves behind in the
            // registry.
            targetMap.removalListener = removalListener;
            targetMap.statusListener = statusListener;
            if (copy_to_new) {
                if (targetMap != cacheMap && cacheMap != null) {
                    targetMap.merge(cacheMap);
                }
            }
            cacheMap = targetMap;
        }

        currentFileName = filename;
    }

    /**
     * For example, a save that starts at 1000 sets lastSavedTime to 1000 when it succeeds. A
     * status change at 1500 during that save leaves lastChangedTime at 1500, so this returns true
     * and the change is saved again. With both times at their initial 0, it returns false.
     */
    private boolean hasChanged() {
        return lastChangedTime > lastSavedTime;
    }

    private void markChanged() {
        lastChangedTime = System.currentTimeMillis();
    }

    // saver
    private void saveCache(String filename) {
        startSaver(filename, this.cacheMap);
    }

    /**
     * Saves the current map under currentFileName. startSaver skips an empty name, so with no
     * current file nothing is written, even when changes exist.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveCache(currentFileName);
        }
    }

    /**
     * Static, so it needs only a Context. The flag is stored under "notfound_" plus the file name
     * in the service's private preferences, which mergeAndDelete reads. apply updates the
     * in-memory preferences at once and writes them to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // select given file from persistent cache
    @Override
    public final void select(String filename) {
        // filename must not be null, since its length is read first; an empty name does nothing.
        // Selecting the file that is already current returns at once. With no current file yet,
        // the current map is carried over to the new name without being saved.
        if (filename.length() > 0) {
            // skip caching current map if it's from the same cache
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // no current file yet, carry the current map over
                    selectFile(filename, true);
                    return;
                }
                // Otherwise the outgoing map is registered and saved under its own name before the
                // switch. For example, going from "a" to "b" saves "a", then makes the registered
                // map for "b" current, or loads "b" into a new empty map. When cacheMap is null,
                // the save is skipped.
                registerCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }

            selectFile(filename, false);
        }
    }

    // merge saved cache with current cache and delete it from disk afterward
    @Override
    public final void mergeAndDelete(String filename) {
        // filename must not be null. The loader is started in merge mode only for a name that is
        // neither flagged as not found nor current. Its answer arrives at
        // AudioCacheLoaderReceiver; nothing here changes state or reports back.
        if (filename.length() > 0) {
            boolean not_found = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = AudioCacheService.this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    not_found = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            // check if not yet in not found file
            if (!not_found) {
                if (!filename.equals(currentFileName)) {
                    // launch merge and delete operation
                    Intent startIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    startIntent.putExtra("com.elvavex.iwanfals.extra.FILENAME", filename);
                    startIntent.putExtra("com.elvavex.iwanfals.extra.MERGE_AND_DELETE", true);
                    startService(startIntent);
                }
            }
        }
    }

    // downloader
    private void trackPending(String from_uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(from_uri);
    }

    /**
     * Checks both the set and the uri for null, so it returns false before any download has been
     * tracked.
     */
    final boolean isPending(String from_uri) {
        return pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri);
    }

    private NotificationCompat.Builder buildNotification() {
        // One builder is created lazily and reused for every download notification, so callers set
        // the content text each time. Its channel id matches the channel that onCreate creates on
        // Android O and later.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // caching operation
    @Override
    public final void setStatus(String from_uri, CacheItem.CacheState status) {
        // This and the other map delegates do nothing once onDestroy has set cacheMap to null.
        if (cacheMap != null)
            cacheMap.setStatus(from_uri, status);
    }

    // caching operation
    @Override
    public final void setProgress(String from_uri, int percent) {
        if (cacheMap != null)
            cacheMap.setProgress(from_uri, percent);
    }

    @Override
    public final void setDownloaded(String from_uri, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(from_uri, downloaded);
    }

    @Override
    public final boolean requestDownload(String from_uri) {
        // A plain request never overwrites and never autoplays.
        return download(from_uri, false, false, null);
    }

    @Override
    public final void cancelDownload(String from_uri) {
        // Only a QUEUED or DOWNLOADING item is cancelled. The status is not changed here; it
        // changes when the downloader answers with CANCELLED, which also lowers the download
        // count. The timestamp and the current file name travel with the request, as in
        // download().
        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
            final CacheItem.CacheState status = cacheMap.getStatus(from_uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                // send cancel download event to file downloader
                final Intent cancelEvent = new Intent("com.elvavex.iwanfals.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelEvent.putExtra("com.elvavex.iwanfals.extra.FROM_URI", from_uri);
                cancelEvent.putExtra("com.elvavex.iwanfals.extra.TIMESTAMP", System.currentTimeMillis());
                cancelEvent.putExtra("com.elvavex.iwanfals.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelEvent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(final String from_uri) {
        // Returns false when there is no map, the uri is empty, the network checker reports no
        // connection, or the item is not cached. Otherwise it returns true without waiting for the
        // deletion.
        if (cacheMap != null && from_uri != null && from_uri.length() > 0
                && NetworkChecker.isNetworkAvailable() && cacheMap.isCached(from_uri)) {
            final String path = cacheMap.getFilePath(from_uri);
            // An empty path leaves the item untouched. A path whose file no longer exists resets
            // the item to not downloaded and READY at once, with no DELETED broadcast.
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // delete in background and report the result
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            // The item is reset and DELETED is broadcast only on success. A failed
                            // delete leaves the item as it was and reports the formatted error.
                            if (success) {
                                cacheMap.setDownloaded(from_uri, false);
                                cacheMap.setStatus(from_uri, CacheItem.CacheState.READY);
                                sendDeleted(from_uri, path);
                                return;
                            }
                            sendErrorMessage(from_uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                }
                cacheMap.setDownloaded(from_uri, false);
                cacheMap.setStatus(from_uri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean download(final String from_uri, final boolean overwrite, final boolean play, PendingIntent playIntent) {
        // discard request if the request is already pending
        if (isPending(from_uri))
            return true;

        // The content text is reset here so a file name left by an earlier progress update does
        // not show on the new foreground notification.
        final Notification notification = buildNotification()
                .setContentText("")
                .build();

        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
            // With overwrite unset, a cached uri whose file still exists is marked READY and
            // reported as already in cache. A cached entry whose file has gone falls through to a
            // new download, and with overwrite set this check is skipped.
            if (!overwrite && cacheMap.isCached(from_uri)) {
                // check if uri is already cached
                String path = cacheMap.getFilePath(from_uri);
                if (new File(path).exists()) { // only notify if the file is exist
                    cacheMap.setStatus(from_uri, CacheItem.CacheState.READY);
                    sendAlreadyInCache(from_uri, path);
                    return true;
                }
            }

            // A request made without a connection returns false and starts nothing.
            if (NetworkChecker.isNetworkAvailable()) {
                // Only a download that starts raises the count; its DOWNLOADED, CANCELLED or ERROR
                // event lowers it again.
                activeDownloadCount++;
                // This id is the same one PROGRESS notifications post under, and each new download
                // calls startForeground again.
                startForeground(R.id.audio_download_notification, notification);

                // The item is queued and given its file name before the downloader starts, so
                // getFilePath below yields the target for TO_PATH inside the map's directory.
                cacheMap.setStatus(from_uri, CacheItem.CacheState.QUEUED);
                new File(cacheMap.getDirectoryPath()).mkdirs();

                cacheMap.setFileName(from_uri, cacheMap.makeFileName(from_uri));

                // dloader
                final Intent downloadEvent = new Intent(this, FileDownloader.class);
                downloadEvent.putExtra("com.elvavex.iwanfals.extra.FROM_URI", from_uri);
                downloadEvent.putExtra("com.elvavex.iwanfals.extra.TO_PATH", cacheMap.getFilePath(from_uri));
                downloadEvent.putExtra("com.elvavex.iwanfals.extra.ACCEPT_HEADER", "audio/*");
                downloadEvent.putExtra("com.elvavex.iwanfals.extra.AUTOPLAY", play);
                // AUDIO_CACHE_FILENAME records which cache file was current when the download
                // began. FileDownloaderReceiver compares it with currentFileName to decide where
                // the result belongs.
                downloadEvent.putExtra("com.elvavex.iwanfals.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadEvent.putExtra("com.elvavex.iwanfals.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    downloadEvent.putExtra("com.elvavex.iwanfals.extra.AUTOPLAY_INTENT", playIntent);
                }
                downloadEvent.putExtra("com.elvavex.iwanfals.extra.OVERWRITE", false);
                // skip text/html responses
                final ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
                unacceptable_mime_types.add("text/html");
                downloadEvent.putStringArrayListExtra("com.elvavex.iwanfals.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
                startService(downloadEvent);

                // Tracking the uri lets the isPending check at the top reject a second request for
                // it until the download's final event removes it.
                trackPending(from_uri);
                return true;
            }
        }
        return false;
    }

    // caching operation
    @Override
    public final CacheItem getItem(String from_uri) {
        // With no map, lookups return CacheItem.empty(), false or an empty path instead of null.
        if (cacheMap != null)
            return cacheMap.getItem(from_uri);
        return CacheItem.empty();
    }

    // caching operation
    @Override
    public final boolean containsItem(String from_uri) {
        if (cacheMap != null)
            return cacheMap.contains(from_uri);
        return false;
    }

    // caching operation
    @Override
    public final boolean isCached(String from_uri) {
        if (cacheMap != null)
            return cacheMap.isCached(from_uri);
        return false;
    }

    // caching operation
    @Override
    public final String getFilePath(String from_uri) {
        if (cacheMap != null)
            return cacheMap.getFilePath(from_uri);
        return "";
    }

    /**
     * The status travels as the name of its enum constant, so a receiver rebuilds it with valueOf;
     * FILE carries the uri.
     */
    void sendStatusChanged(String from_uri, CacheItem.CacheState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elvavex.iwanfals.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elvavex.iwanfals.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.elvavex.iwanfals.extra.FILE", from_uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * DOWNLOADING, DOWNLOADED, DELETED and ALREADY_IN_CACHE share one shape: the uri in FROM_URI
     * and the local path in TO_PATH.
     */
    void sendDownloading(String from_uri, String to_path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elvavex.iwanfals.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elvavex.iwanfals.extra.FROM_URI", from_uri);
        broadcastIntent.putExtra("com.elvavex.iwanfals.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void sendDownloaded(String from_uri, String to_path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elvavex.iwanfals.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elvavex.iwanfals.extra.FROM_URI", from_uri);
        broadcastIntent.putExtra("com.elvavex.iwanfals.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void sendDeleted(String from_uri, String to_path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elvavex.iwanfals.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elvavex.iwanfals.extra.FROM_URI", from_uri);
        broadcastIntent.putExtra("com.elvavex.iwanfals.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void sendAlreadyInCache(String from_uri, String to_path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elvavex.iwanfals.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elvavex.iwanfals.extra.FROM_URI", from_uri);
        broadcastIntent.putExtra("com.elvavex.iwanfals.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // loader
    // start loading cache from saved cache
    final void startLoader(String filename) {
        // A null or empty name, or the name already loading, is skipped. Only one load is tracked,
        // so starting a different file replaces loadingFileName, and later cancel, not-found or
        // error answers for the earlier file no longer match and are ignored.
        if (filename != null
                && filename.length() > 0
                && !filename.equals(loadingFileName)) {

            // launch loader operation from saved cache to current cache
            Intent startIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            startIntent.putExtra("com.elvavex.iwanfals.extra.FILENAME", filename);
            // The marker is set before the service starts, so the busy check applies from this
            // point on.
            loadingFileName = filename;
            startService(startIntent);
            // resolve previous pending if potential conflict
            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Sent both for a plain load of the current file and for a finished merge, carrying the loaded
     * file's name in either case.
     */
    final void sendLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elvavex.iwanfals.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elvavex.iwanfals.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // saver
    private void startSaver(String filename, AudioCacheMap toSaveMap) {
        // A save is skipped for an empty name, a null map, or a name already being saved. The map
        // is registered under the name first; then the name and start time are recorded, so the
        // saver receiver can match the answer and advance lastSavedTime.
        if (filename != null
                && filename.length() > 0
                && toSaveMap != null
                && !filename.equals(savingFileName)) { // no concurrent save for file with same name
            // launch saver operation from current cache to selected file filename
            Intent startIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCacheMap(filename, toSaveMap);
            startIntent.putExtra("com.elvavex.iwanfals.extra.FILENAME", filename);
            savingFileName = filename;
            savingStartTime = System.currentTimeMillis();
            // The answer, SAVED, CANCELLED or ERROR, is handled by AudioCacheSaverReceiver.
            ContextCompat.startForegroundService(this, startIntent);
        }
    }

    void sendSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elvavex.iwanfals.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elvavex.iwanfals.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for both a cancelled load and a cancelled save; the FILENAME extra alone does not say
     * which.
     */
    final void sendCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elvavex.iwanfals.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elvavex.iwanfals.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // event
    final void sendError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elvavex.iwanfals.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elvavex.iwanfals.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The FILE extra gets whatever name the caller passes; every caller in this class passes a
     * uri.
     */
    final void sendErrorMessage(String filename, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elvavex.iwanfals.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elvavex.iwanfals.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.elvavex.iwanfals.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcaster and the network checker are set up before anything below that sends
        // broadcasts or registers receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // make sure to create notification channel here
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    importance);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // init internal audio cache map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(removalListener);

        // A null map, or the shared EMPTY map, has just been replaced, so the listener is not
        // attached to EMPTY. The field initializer passes only the removal listener, so without
        // this line status changes would neither mark the cache changed nor be broadcast.
        cacheMap.statusListener = statusListener;


        // Each receiver is created and registered only while its field is null, and onDestroy
        // clears the fields after unregistering.
        if (downloaderReceiver == null) {
            // setup download listener
            final IntentFilter downloaderFilter = new IntentFilter("com.elvavex.iwanfals.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.elvavex.iwanfals.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.elvavex.iwanfals.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.elvavex.iwanfals.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.elvavex.iwanfals.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.elvavex.iwanfals.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.elvavex.iwanfals.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.elvavex.iwanfals.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Registering the saver and loader receivers also moves savingFileName and
                // loadingFileName from null to "", marking both idle.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.elvavex.iwanfals.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.elvavex.iwanfals.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.elvavex.iwanfals.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.elvavex.iwanfals.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // setup updater listener
            final IntentFilter updaterFilter = new IntentFilter("com.elvavex.iwanfals.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.elvavex.iwanfals.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.elvavex.iwanfals.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper answer reaches the map while it is being
        // released.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before the final save lets startSaver proceed even when an
            // earlier save of the same file never answered.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // store changes if necessary
        saveIfChanged();

        // clear cache internal listeners just in case
        if (cacheMap != null) {
            // When anything changed, the final save has already registered this map under
            // currentFileName, so the map stays in the registry without listeners until selectFile
            // reattaches them. The saver's answer is no longer received, so lastSavedTime does not
            // move.
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, as both are dereferenced at once. START and
        // SET_ITEM are accepted and do nothing, and an unknown action is ignored.
        final String action = intent.getAction();
        if (action.equals("com.elvavex.iwanfals.AudioCache.action.START")) {
            // start not implemented yet
        } else if (action.equals("com.elvavex.iwanfals.AudioCache.action.SAVE_CACHE")) {

            // An empty or absent FILENAME falls back to currentFileName. With ONLY_IF_CHANGED set,
            // the save runs only when hasChanged is true; without it, the current map is saved
            // under that name regardless. For example, a request with no name and ONLY_IF_CHANGED,
            // when nothing has changed, writes nothing.
            String filename = intent.getStringExtra("com.elvavex.iwanfals.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;

            if (!intent.getBooleanExtra("com.elvavex.iwanfals.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(filename);
            }

        } else if (action.equals("com.elvavex.iwanfals.AudioCache.action.LOAD_CACHE")) {

            // A load with no name uses the current file and passes through the same busy check as
            // any other startLoader call.
            String filename = intent.getStringExtra("com.elvavex.iwanfals.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;

            startLoader(filename);

        } else if (action.equals("com.elvavex.iwanfals.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.elvavex.iwanfals.AudioCache.action.DOWNLOAD")) {
            final String from_uri = intent.getStringExtra("com.elvavex.iwanfals.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.elvavex.iwanfals.extra.OVERWRITE", false);
            final boolean playBack = intent.getBooleanExtra("com.elvavex.iwanfals.extra.AUTOPLAY", false);
            final PendingIntent playIntent = intent.getParcelableExtra("com.elvavex.iwanfals.extra.AUTOPLAY_INTENT");

            // The result is discarded; an offline or empty request starts nothing.
            download(from_uri, overwrite, playBack, playIntent);

        } else if (action.equals("com.elvavex.iwanfals.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.elvavex.iwanfals.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not recreate the service for these commands if
        // its process is killed.
        return START_NOT_STICKY;
    }
}

/*
 * Cache operations keyed by a stream's remote uri (from_uri), while select and mergeAndDelete take
 * a cache file name instead. StatusListener reports each status change for a key, as
 * AudioCacheMap.setStatus calls it.
 */
package com.elvavex.iwanfals;

import android.app.PendingIntent;

/**
 * The cache operations AudioCacheService offers to its clients.
 */
public interface AudioCacheManager {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void select(String filename);

    void mergeAndDelete(String filename);

    void setStatus(String from_uri, CacheItem.CacheState status);

    void setProgress(String from_uri, int percent);

    void setDownloaded(String from_uri, boolean downloaded);

    boolean requestDownload(String from_uri);

    void cancelDownload(String from_uri);

    boolean deleteCachedFile(String from_uri);

    boolean download(String from_uri, boolean overwrite, boolean play, PendingIntent playIntent);

    CacheItem getItem(String from_uri);

    boolean containsItem(String from_uri);

    boolean isCached(String from_uri);

    String getFilePath(String from_uri);
}

/*
 * Holds the mutable per-track record kept by an AudioCacheMap; callers read and assign its public
 * fields directly, and empty() gives a fresh default record so a lookup of an unknown key never
 * returns null.
 */
package com.elvavex.iwanfals;

/**
 * One entry of an AudioCacheMap: the state of a remote track, its downloaded flag, the name of
 * its file in the cache directory and its progress.
 */
public class CacheItem {
    /**
     * The names are broadcast (AudioCacheService sends status.name()) and written to the cache
     * files, so they must stay stable.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every new item, including one from empty(), starts in NONE.
     */
    public CacheState state = CacheState.NONE;

    // downloaded flag, set through AudioCacheMap.setDownloaded
    public boolean pinned;

    // file name inside the cache directory, "" when none
    public String filePath = "";

    public int progress;

    // neutral item returned for unknown keys
    static CacheItem empty() {
        return new CacheItem();
    }
}

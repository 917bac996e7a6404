/*
 * Holds one status reading as immutable fields that package code reads directly, with the song
 * title behind a getter that never returns null.
 */
package com.elvavex.iwanfals;

/**
 * One reading of a SHOUTcast v1 server's status page (/7.html): its listener counts, its stream
 * status, its bitrate and the song it plays now. empty() is one shared instance that the screens
 * compare by reference to mean "no data".
 */
final class ShoutcastInfo {

    /**
     * All zeros and an empty title. Screens test for this exact instance, so a new reading whose
     * values are all zero still counts as data.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /**
     * The stream status of the page; any non-zero value means the source is online.
     */
    final int onlineStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /**
     * In kbit/s.
     */
    final int bitrate;
    private final String description;

    ShoutcastInfo(int currentListeners, int onlineStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.onlineStatus = onlineStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", which is how getDescription keeps its non-null promise.
        this.description = description != null ? description : "";
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song title the server reports; never null, "" when it reports none.
     */
    String getDescription() {
        return description;
    }
}

package com.elvavex.iwanfals;

/**
 * Receives the tags an AssetInfoTask or StreamInfoTask read, once, on the main thread.
 */
interface TrackInfoCallback {

    /**
     * metadata is null when the file's tags could not be read.
     */
    void onTrackInfo(TrackMetadata metadata);
}

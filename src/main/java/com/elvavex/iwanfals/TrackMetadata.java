/*
 * Copies the title, artist, album and year out of a retriever once, in the constructor. It picks
 * from fallback tags where the first tag is absent.
 */
package com.elvavex.iwanfals;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one media file, read with a MediaMetadataRetriever whose data source is set. Every
 * field is null when the file has no such tag.
 */
final class TrackMetadata {

    String title;
    String artist;
    String album;
    String year;
    /**
     * No retriever key holds a description, so this stays null.
     */
    String description;

    TrackMetadata(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // Order of preference: artist, then album artist, then author. The first tag present wins.
        if (artist == null)
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        if (artist == null)
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            // A date such as "20080101T000000.000Z" gives its year.
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // Only a date that starts with four digits gives a year, so "2008" and "2008-05-01"
            // both give "2008", while "08/05/2008" leaves year null.
            if (date != null && date.matches("\\d{4}.*"))
                year = date.substring(0, 4);
        }
    }
}

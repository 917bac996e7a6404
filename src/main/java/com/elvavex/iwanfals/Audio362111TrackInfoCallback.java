/*
 * Receives the tags a TrackInfoTask read for one item of an Audio362111 screen and puts them into
 * the screen's trackInfo fields. The pending lookup is cleared before the fields change, and
 * dialog 2 is shown only after every field is set.
 */
package com.elvavex.iwanfals;

  /**
   * This removes dialog 3, fills every trackInfo field for the item, and then shows dialog 2.
   */
  final class Audio362111TrackInfoCallback implements TrackInfoCallback {

    final Audio362111 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata)
    {
        activity.removeDialog(3);
        // Clearing the lookup here leaves a later cancel of the progress dialog with no request to
        // stop.
        activity.stopTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        // Null metadata sets artist, album and year to empty strings, so no values from an earlier
        // track remain.
        if (trackMetadata != null)
        {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // This path never has shoutcast data, so the field is always emptied.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // This route calls cancelErrorToast after the fields are filled, just before the dialog
        // appears.
        activity.cancelErrorToast();
        activity.showDialog(2);
    }

    Audio362111TrackInfoCallback(Audio362111 audio362111, AudioItem audioItem)
    {
        activity = audio362111;
        item = audioItem;
    }
}

package com.elvavex.iwanfals;

  /**
   * This matches the null-metadata result of the TrackInfoCallback, except that showTrackInfoRunnable
   * runs before the fields are filled rather than after.
   */
  final class Audio362053$18 implements Runnable {

    final Audio362053 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopTrackInfoRequest();
        activity.showTrackInfoRunnable();
        activity.trackInfoTitle = item.title;
        // The metadata fields are always cleared here, whatever the item holds.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.dismissTrackInfoRunnable();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio362053$18(Audio362053 audio362053, AudioItem audioitem)
    {
        activity = audio362053;
        item = audioitem;
    }
}

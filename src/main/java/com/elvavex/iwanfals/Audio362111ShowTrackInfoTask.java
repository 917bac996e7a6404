/*
 * A Runnable that shows info dialog 2 of an Audio362111 screen for one item with only its title
 * and description, after dropping progress dialog 3 and the pending lookup. Scroll is reset and
 * showingTrackInfo set before the dialog appears.
 */
package com.elvavex.iwanfals;

  /**
   * This matches the null-metadata result of the TrackInfoCallback, except that cancelErrorToast
   * runs before the fields are filled rather than after.
   */
  final class Audio362111ShowTrackInfoTask implements Runnable {

    final Audio362111 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopTrackInfoRequest();
        activity.cancelErrorToast();
        activity.trackInfoTitle = item.title;
        // The metadata fields are always cleared here, whatever the item holds.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        // The description is taken from the item as it is, so it may be null or empty.
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio362111ShowTrackInfoTask(Audio362111 audio362111, AudioItem audioItem)
    {
        activity = audio362111;
        item = audioItem;
    }
}

/*
 * A Runnable posted to an Audio362232 screen that swaps progress dialog 3 for info dialog 2 of one
 * item. It first clears the pending lookup, then fills the trackInfo fields from the item alone,
 * resets the scroll and sets showingTrackInfo.
 */
package com.elvavex.iwanfals;

/**
 * Shows track info for item with only title and description. Artist, album, year and Shoutcast
 * stay empty.
 */
final class Audio362232ShowTrackInfoTask implements Runnable {
    final Audio362232 owner;
    final AudioItem item;

            Audio362232ShowTrackInfoTask(Audio362232 owner, AudioItem audioItem) {
                    this.owner = owner;
                    this.item = audioItem;
            }

            @Override
            public final void run() {
                    this.owner.removeDialog(3);
                // The lookup is cleared before the fields change, so a cancel of the progress
                // dialog no longer finds a request to stop.
                this.owner.stopTrackInfoRequest();
                // Here cancelErrorToast comes before resetTrackInfoScroll, the reverse of
                // the order in Audio362232TrackInfoCallback.
                this.owner.cancelErrorToast();
                    this.owner.trackInfoTitle = this.item.title;
                    this.owner.trackInfoArtist = "";
                    this.owner.trackInfoAlbum = "";
                    this.owner.trackInfoYear = "";
                    this.owner.trackInfoShoutcast = "";
                    this.owner.trackInfoDescription = this.item.description;
                this.owner.resetTrackInfoScroll();
                    this.owner.showingTrackInfo = true;
                    this.owner.showDialog(2);
            }
}

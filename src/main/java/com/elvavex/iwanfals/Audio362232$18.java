package com.elvavex.iwanfals;

/**
 * Shows track info for item with only title and description. Artist, album, year and Shoutcast
 * stay empty.
 */
final class Audio362232$18 implements Runnable {
    final Audio362232 owner;
    final AudioItem item;

            Audio362232$18(Audio362232 audio362222, AudioItem audioItem) {
                    this.owner = audio362222;
                    this.item = audioItem;
            }

            @Override
            public final void run() {
                    this.owner.removeDialog(3);
                this.owner.stopTrackInfoRequest();
                // Here showTrackInfoRunnable comes before dismissTrackInfoRunnable, the reverse of
                // the order in Audio362232$17.
                this.owner.showTrackInfoRunnable();
                    this.owner.trackInfoTitle = this.item.title;
                    this.owner.trackInfoArtist = "";
                    this.owner.trackInfoAlbum = "";
                    this.owner.trackInfoYear = "";
                    this.owner.trackInfoShoutcast = "";
                    this.owner.trackInfoDescription = this.item.description;
                this.owner.dismissTrackInfoRunnable();
                    this.owner.showingTrackInfo = true;
                    this.owner.showDialog(2);
            }
}

package com.elvavex.iwanfals;

  /**
   * This callback is bound to one AudioItem, and a reply goes to showTrackInfoDialog together
   * with that item.
   */
  final class Audio362111$16 implements MetadataFetchTask.TrackRequestCallback {

    final Audio362111 activity;
    final AudioItem item;

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        activity.showTrackInfoDialog(item, shoutcastinfo);
    }

    @Override
    public final void onMetadataStatus(String s, int i)
    {
        // keep the response only for these error codes
        if (i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
        }
    }

    Audio362111$16(Audio362111 audio362111, AudioItem audioitem)
    {
        activity = audio362111;
        item = audioitem;
    }
}

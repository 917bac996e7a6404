package com.elvavex.iwanfals;

  /**
   * This callback is bound to one AudioItem, and a reply goes to showTrackInfoDialog together
   * with that item.
   */
  final class Audio362053$16 implements MetadataFetchTask.TrackRequestCallback {

    final Audio362053 activity;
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

    Audio362053$16(Audio362053 audio362053, AudioItem audioitem)
    {
        activity = audio362053;
        item = audioitem;
    }
}

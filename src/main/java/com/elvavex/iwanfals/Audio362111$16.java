package com.elvavex.iwanfals;

  /**
   * This callback is bound to one AudioItem, and a successful reply goes to access$3300 together
   * with that item.
   */
  final class Audio362111$16 implements RemoteInfoTask.TrackRequestCallback {

    final Audio362111 activity;
    final AudioItem item;

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastinfo)
    {
        Audio362111.access$3300(activity, item, shoutcastinfo);
    }

    @Override
    public final void onRequestFailed(String s, int i)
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

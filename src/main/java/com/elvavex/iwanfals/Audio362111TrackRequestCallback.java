/*
 * Ties a Shoutcast metadata request to one item of an Audio362111 screen: a reply goes to
 * showTrackInfoDialog together with that item. For the two error statuses it records the stream
 * uri in lastBadHtml.
 */
package com.elvavex.iwanfals;

  /**
   * This callback is bound to one AudioItem, and a reply goes to showTrackInfoDialog together
   * with that item.
   */
  final class Audio362111TrackRequestCallback implements MetadataFetchTask.TrackRequestCallback {

    final Audio362111 activity;
    final AudioItem item;

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
    {
        // A null or empty ShoutcastInfo also ends here; showTrackInfoDialog then shows only the
        // item's title and description.
        activity.showTrackInfoDialog(item, shoutcastInfo);
    }

    @Override
    public final void onMetadataStatus(String streamUri, int status)
    {
        // keep the response only for these error codes
        if (status == MetadataFetchTask.STATUS_UNEXPECTED_CONTENT || status == MetadataFetchTask.STATUS_NO_STATUS_PAGE)
        {
            activity.lastBadHtml = streamUri;
        }
    }

    Audio362111TrackRequestCallback(Audio362111 audio362111, AudioItem audioItem)
    {
        activity = audio362111;
        item = audioItem;
    }
}

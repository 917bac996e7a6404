/*
 * Holds the state behind the track-info dialog of the Audio362053 list. The trackInfo fields are
 * what info dialog 2 shows, and dialog 3 is the progress dialog shown while a lookup runs. Three
 * routes fill the fields and swap dialog 3 for dialog 2: showTrackInfoDialog for Shoutcast
 * replies, TrackInfoCallback for tags read by a TrackInfoTask, and ShowTrackInfoTask for a
 * title-and-description view, while ErrorToastTask ends a failed lookup with a toast. Each success
 * route removes dialog 3, clears the pending lookup, resets the scroll and sets showingTrackInfo
 * before dialog 2 appears.
 */
package com.elvavex.iwanfals;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

/**
 * The track-info state of the Audio362053 list, which only its PlaylistManager and the helper
 * classes below use. It is not a screen: it has no layout and no manifest entry, and it
 * holds just the fields and methods those helpers call.
 */
public class Audio362053 extends Activity
{
	/**
	 * Created with the activity, so it posts to the thread that constructed it, normally the main
	 * thread; showTrackInfoDialog uses it so the dialog work runs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Scroll offset of the info dialog's content; resetTrackInfoScroll sets it back to 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line stream status block built by showTrackInfoDialog, and "" on every other route.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set true by each route that shows dialog 2; no code shown here sets it back to false.
	 */
	boolean showingTrackInfo;
	/**
	 * pendingTrackItem and trackInfoTask describe a lookup still running; stopTrackInfoRequest
	 * nulls both.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Written by TrackRequestCallback.onMetadataStatus; volatile so the value written is visible
	 * to any thread that reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * Clears the pending fetch first, then posts the swap from the progress dialog (3) to the info
	 * dialog (2). Null and ShoutcastInfo.empty() both give the plain title and no stream block.
	 */
	void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info)
	{
		stopTrackInfoRequest();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(3);

				String metaInfo;
				// The check against empty() compares references, so only the shared empty instance
				// takes the plain branch.
				if (info != null && info != ShoutcastInfo.empty())
				{
					String sep = System.getProperty("line.separator");
					// With title "Radio" and description "Jazz" the title becomes "Radio", two
					// line separators, then "Jazz"; an empty description leaves just "Radio".
					trackInfoTitle = info.getDescription().length() > 0 ?
							item.title + sep + sep + info.getDescription() : item.title;
					// Any nonzero onlineStatus reads as online; the five lines are joined by the
					// platform line separator, with none after the last.
					metaInfo = getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
							getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
							getString(R.string.metadata_bitrate, info.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					metaInfo = "";
				}

				trackInfoShoutcast = metaInfo;
				// Stream replies carry no tags, so artist, album and year are emptied to keep an
				// earlier track's tags from showing.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;

				// Scroll and flag are set before showDialog(2), so the dialog builds from the new
				// state.
				resetTrackInfoScroll();
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/**
	 * Drops the finished lookup and its item, so a cancel of the progress dialog has nothing left
	 * to stop.
	 */
	void stopTrackInfoRequest()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * A newly shown info dialog starts at its top.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * This class shows no toast of its own, so there is none to cancel before the info dialog.
	 */
	void cancelErrorToast()
	{
	}

  /**
   * This callback is bound to one AudioItem, and a reply goes to showTrackInfoDialog together
   * with that item.
   */
  static final class TrackRequestCallback implements MetadataFetchTask.TrackRequestCallback {

    /**
     * Both fields are fixed at construction, so one callback serves one item for its whole life.
     */
    final Audio362053 activity;
    final AudioItem item;

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
    {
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

    TrackRequestCallback(Audio362053 audio362053, AudioItem audioItem)
    {
        activity = audio362053;
        item = audioItem;
    }
  }

  /**
   * This removes dialog 3, fills every trackInfo field for the item, and then shows dialog 2.
   */
  static final class TrackInfoCallback implements com.elvavex.iwanfals.TrackInfoCallback {

    final Audio362053 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata)
    {
        activity.removeDialog(3);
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
        activity.cancelErrorToast();
        activity.showDialog(2);
    }

    TrackInfoCallback(Audio362053 audio362053, AudioItem audioItem)
    {
        activity = audio362053;
        item = audioItem;
    }
  }

  /**
   * This matches the null-metadata result of the TrackInfoCallback, except that cancelErrorToast
   * runs before the fields are filled rather than after.
   */
  static final class ShowTrackInfoTask implements Runnable {

    final Audio362053 activity;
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
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    ShowTrackInfoTask(Audio362053 audio362053, AudioItem audioItem)
    {
        activity = audio362053;
        item = audioItem;
    }
  }

  /**
   * Ends a failed lookup with a long toast; no trackInfo field changes and dialog 2 is not shown.
   */
  static final class ErrorToastTask implements Runnable {

    final Audio362053 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    ErrorToastTask(Audio362053 audio362053)
    {
        activity = audio362053;
    }
  }
}

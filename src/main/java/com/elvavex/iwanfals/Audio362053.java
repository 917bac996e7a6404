package com.elvavex.iwanfals;

import android.app.Activity;
import android.os.Handler;

/**
 * The track-info state of the Audio362053 list, which only its PlaylistManager and its helpers
 * Audio362053$16..$19 use. It is not a screen: it has no layout and no manifest entry, and it
 * holds just the fields and methods those helpers call.
 */
public class Audio362053 extends Activity
{
	private final Handler handler = new Handler();
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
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
				if (info != null && info != ShoutcastInfo.empty())
				{
					String sep = System.getProperty("line.separator");
					trackInfoTitle = info.getDescription().length() > 0 ?
							item.title + sep + sep + info.getDescription() : item.title;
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
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;

				dismissTrackInfoRunnable();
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
	void dismissTrackInfoRunnable()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * This class shows no toast of its own, so there is none to cancel before the info dialog.
	 */
	void showTrackInfoRunnable()
	{
	}
}

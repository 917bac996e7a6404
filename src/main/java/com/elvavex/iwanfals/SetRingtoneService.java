/*
 * Takes a track, its asset folder and a sound type from the intent and runs the work on the
 * IntentService worker thread. copyTrack opens the source through openTrack, writes it with copy
 * into shared storage and returns a MediaStore uri, which onHandleIntent sets as the default
 * sound. Any failure, from an unknown type to a refused insert, ends in the same catch and becomes
 * an ERROR broadcast. The type is sent in both broadcasts, so a receiver can tell which sound the
 * result is for.
 */
package com.elvavex.iwanfals;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets one track as the default ringtone, notification sound or alarm. The track (an asset under
 * the playlist folder, or a remote file) is copied to the public directory of its sound type
 * (Ringtones, Notifications or Alarms), inserted into the MediaStore with the matching flag and
 * set through RingtoneManager. The outcome is sent as a local RINGTONE_SET broadcast, or as ERROR
 * with a message. The callers have already checked the storage, the permissions, live streams and
 * phone service.
 */
public class SetRingtoneService extends IntentService {
	private static final String EXTRA_AUDIO_ITEM = "com.elvavex.iwanfals.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.elvavex.iwanfals.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.elvavex.iwanfals.SetRingtoneService.RINGTONE_TYPE";
	private static final String EXTRA_MESSAGE = "com.elvavex.iwanfals.SetRingtoneService.MESSAGE";

	private static final String BROADCAST_RINGTONE_SET = "com.elvavex.iwanfals.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.elvavex.iwanfals.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent ends the call without any broadcast.
		if (intent == null)
			return;

		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// 1 ringtone, 2 notification and 4 alarm, the RingtoneManager.TYPE_* values.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		Intent result;
		try {
			// A missing item fails here with a NullPointerException, which the RuntimeException
			// branch reports as ERROR.
			Uri uri = copyTrack(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			result = new Intent(BROADCAST_RINGTONE_SET);
			result.putExtra(EXTRA_RINGTONE_TYPE, type);
		}
		catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = new Intent(BROADCAST_ERROR);
			result.putExtra(EXTRA_RINGTONE_TYPE, type);
			// String.valueOf turns a null message into "null", so the extra is never missing.
			result.putExtra(EXTRA_MESSAGE, String.valueOf(e.getMessage()));
		}
		// A local broadcast reaches only receivers in this process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Maps the RingtoneManager type to its public directory, for example TYPE_NOTIFICATION (2) to
	 * Notifications. copyTrack calls this first, so an unknown type throws before any stream is
	 * opened or any row is made.
	 */
	private static String getDirectoryType(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * An asset is opened as folder + "/" + uri, or as the bare uri when the folder is null or "".
	 * Any other track is read from its uri (http or https).
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			String path = item.uri;
			if (folder != null && !"".equals(folder))
				path = folder + "/" + path;
			return getAssets().open(path);
		}
		// URL.openStream throws MalformedURLException, an IOException, for a uri it cannot parse,
		// and that becomes an ERROR broadcast.
		return new URL(item.uri).openStream();
	}

	/**
	 * Copies the track, under the file name of its uri, into the public directory of the sound type
	 * and returns its MediaStore uri, flagged as that type. From API 29 the MediaStore places the
	 * file from RELATIVE_PATH and the copy is written through the new row; before that the file is
	 * written first and inserted by its path (a row left by an earlier copy to the same path is
	 * removed first).
	 */
	private Uri copyTrack(AudioItem item, String folder, int type) throws IOException {
		String directoryType = getDirectoryType(type);
		String name = Uri.parse(item.uri).getLastPathSegment();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name)));

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// Exactly one of the three sound flags is true, matching the type that getDirectoryType
		// has accepted.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri uri = null;
		// The source is opened before the try, so if opening fails there is nothing to close and
		// no row to remove.
		InputStream in = openTrack(item, folder);
		OutputStream out = null;
		// Set only after every step succeeds. Otherwise the finally block removes a row that has
		// been inserted, so the MediaStore never keeps an entry for a half-written copy.
		boolean copied = false;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
				// The row is inserted before any data is written. The copy then goes into the
				// stream that the MediaStore opens for that row.
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
					throw new IOException("MediaStore refused " + name);
				out = resolver.openOutputStream(uri);
				copy(in, out);
				// Closed inside the try, so an error on the final flush counts as a failed copy.
				// The second close in finally has no effect on a stream that is already closed.
				out.close();
			}
			else {
				File dir = Environment.getExternalStoragePublicDirectory(directoryType);
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new IOException("Cannot create " + dir);
				File file = new File(dir, name);
				// FileOutputStream truncates a file of the same name, so a second copy replaces
				// the first.
				out = new FileOutputStream(file);
				copy(in, out);
				out.close();
				// Path and size are set after the close, so SIZE is the final length of the file.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				values.put(MediaStore.MediaColumns.SIZE, file.length());
				resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
				// A null answer is turned into an IOException, so it reaches the ERROR broadcast
				// like any other failure.
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
					throw new IOException("MediaStore refused " + file);
			}
			copied = true;
		}
		finally {
			in.close();
			if (out != null)
				out.close();
			if (!copied && uri != null)
				resolver.delete(uri, null, null);
		}
		return uri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// read may return fewer bytes than the buffer holds, so only count bytes are written each
		// time. An empty source gives an empty file.
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
	}
}

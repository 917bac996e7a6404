package com.elvavex.iwanfals;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * the playlist folder, or a remote file) is copied to the public directory of its sound type,
 * inserted into the MediaStore with the matching flag and set through RingtoneManager. The outcome
 * is sent as a local RINGTONE_SET broadcast, or as ERROR with a message. The callers have already
 * checked the storage, the permissions, live streams and phone service.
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
		if (intent == null)
			return;

		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// 1 ringtone, 2 notification and 4 alarm, the RingtoneManager.TYPE_* values.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		Intent result;
		try {
			File file = copyTrack(item, folder, type);
			Uri uri = insertIntoMediaStore(file, item, type);
			if (uri == null)
				throw new IOException("MediaStore refused " + file);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			result = new Intent(BROADCAST_RINGTONE_SET);
			result.putExtra(EXTRA_RINGTONE_TYPE, type);
		}
		catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = new Intent(BROADCAST_ERROR);
			result.putExtra(EXTRA_RINGTONE_TYPE, type);
			result.putExtra(EXTRA_MESSAGE, String.valueOf(e.getMessage()));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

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
	 * Any other track is read from its uri (http or https). The copy keeps the uri's file name.
	 */
	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create " + dir);
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

		InputStream in = null;
		OutputStream out = null;
		boolean copied = false;
		try {
			if (item.isAsset()) {
				String path = item.uri;
				if (folder != null && !"".equals(folder))
					path = folder + "/" + path;
				in = getAssets().open(path);
			}
			else {
				in = new URL(item.uri).openStream();
			}
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			copied = true;
		}
		finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
			if (!copied)
				file.delete();
		}
		return file;
	}

	/**
	 * A row left by an earlier copy to the same path is removed first, so the insert gets a new
	 * row for the new file.
	 */
	private Uri insertIntoMediaStore(File file, AudioItem item, int type) {
		String path = file.getAbsolutePath();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}
}

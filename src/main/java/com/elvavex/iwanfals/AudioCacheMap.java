/*
 * Maps each remote uri to a CacheItem holding its file name, state, pinned flag and download
 * progress, and turns uris into file names and paths under the app's external audio_cache folder.
 * Setters for state, pin and file name create an entry on demand through obtain, while setProgress
 * and the getters never create one. load and save read and write the same binary layout in
 * app-private storage, so saving a map and loading the file gives back the same entries, except
 * that a null file name comes back as "".
 */
package com.elvavex.iwanfals;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by the remote uri. It is used on the main thread
 * and by the saver and updater workers, so the entries are kept in a ConcurrentHashMap.
 */
public class AudioCacheMap {
    public interface EntryRemovalListener {
        void onEntryRemoved(String from_uri, String path, boolean success);
    }

    // the map AudioCacheService compares against before it makes its own
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    EntryRemovalListener removalListener;

    // told of every status change
    AudioCacheManager.StatusListener statusListener;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(EntryRemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    // folds the entries of other into this map; other's entry wins for the same key
    void merge(AudioCacheMap other) {
        // Merging a map into itself is skipped; putAll copies references, so both maps then hold
        // the same CacheItem objects.
        if (other != null && other != this) {
            items.putAll(other.items);
        }
    }

    boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Returns the key's item, creating it if absent; when two threads create at once, putIfAbsent
     * keeps the first and the other adopts it, so both update the same item.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem created = new CacheItem();
            item = items.putIfAbsent(key, created);
            if (item == null)
                item = created;
        }
        return item;
    }

    void setStatus(String key, CacheItem.CacheState status) {
        if (key == null)
            return;
        // The listener hears every call, even when the state did not change.
        obtain(key).state = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    CacheItem.CacheState getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    void setDownloaded(String key, boolean downloaded) {
        if (key != null)
            obtain(key).pinned = downloaded;
    }

    void setProgress(String key, int percent) {
        // Unlike the other setters, progress for a key with no entry is dropped instead of
        // creating one.
        CacheItem item = key != null ? items.get(key) : null;
        if (item != null)
            item.progress = percent;
    }

    void setFileName(String key, String name) {
        if (key != null)
            obtain(key).filePath = name;
    }

    CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A missing or null key gives CacheItem.empty() rather than null.
        return item != null ? item : CacheItem.empty();
    }

    // downloaded and with a file name; the caller checks that the file exists
    boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.pinned && item.filePath != null && item.filePath.length() > 0;
    }

    /**
     * The path of the key's file. The screens pass a stored file name instead of a key; a name
     * without a slash is resolved inside the cache directory. Anything else gives "".
     */
    String getFilePath(String key) {
        if (key == null || key.length() == 0)
            return "";
        CacheItem item = items.get(key);
        if (item != null) {
            // A known key with no file name gives "", even though it has an entry.
            if (item.filePath == null || item.filePath.length() == 0)
                return "";
            return getDirectoryPath() + "/" + item.filePath;
        }
        if (key.indexOf('/') < 0)
            return getDirectoryPath() + "/" + key;
        return "";
    }

    // the app's own folder on external storage, which needs no permission
    String getDirectoryPath() {
        // Rebuilt on each call; nothing here creates the directory.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.elvavex.iwanfals/files/audio_cache";
    }

    // a stable name for the uri: its MD5 in hex plus the extension of its last path segment
    String makeFileName(String uri) {
        String name = uri;
        int index = name.indexOf('#');
        if (index >= 0)
            name = name.substring(0, index);
        index = name.indexOf('?');
        if (index >= 0)
            name = name.substring(0, index);
        name = name.substring(name.lastIndexOf('/') + 1);
        String extension = "";
        index = name.lastIndexOf('.');
        // An extension is kept only if one to five letters or digits follow the dot: "song.mp3"
        // keeps ".mp3", "a.tar.gz" keeps ".gz", and "file.html5x", seven characters from the dot,
        // keeps none.
        if (index >= 0 && name.length() - index <= 6 && name.substring(index + 1).matches("[A-Za-z0-9]+"))
            extension = name.substring(index);

        String hash;
        try {
            // The hash covers the whole uri, query and fragment included, so uris that differ only
            // in their query get different names; getBytes("UTF-8") declares
            // UnsupportedEncodingException, an IOException, hence the second catch.
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest)
                builder.append(String.format("%02x", b & 0xff));
            hash = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Fallback for either failure: String.hashCode in hex, at most 8 characters, still
            // followed by the extension.
            hash = Integer.toHexString(uri.hashCode());
        } catch (IOException e) {
            hash = Integer.toHexString(uri.hashCode());
        }
        return hash + extension;
    }

    /**
     * Reads the private file filename (openFileInput). A missing file throws
     * FileNotFoundException. Reads and writes of cache files are serialized.
     */
    static synchronized AudioCacheMap load(Context context, String filename) throws IOException {
        // Loaded maps start with no listeners; the caller attaches any it needs.
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // Layout: an int count, then for each entry the key, file name and state name as
            // modified UTF-8, the pinned boolean and the progress int, in the order save writes
            // them.
            int count = in.readInt();
            for (int n = 0; n < count; n++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.filePath = in.readUTF();
                try {
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    // An unknown state name becomes an IOException, so AudioCacheLoader reports it
                    // as ERROR instead of the exception escaping.
                    throw new IOException("Unknown cache state in " + filename);
                }
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                // A duplicate key in the file keeps the later entry.
                map.items.put(key, item);
            }
        } finally {
            // Closed in finally, so a short or corrupt file that ends in an EOFException still
            // releases the stream.
            in.close();
        }
        return map;
    }

    // writes map to the private file filename (openFileOutput)
    static synchronized void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // Entries are copied to a list first, so the count written matches the entries written
        // even if other threads change the map in the meantime.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(map.items.entrySet());
        // MODE_PRIVATE replaces any earlier contents of the file rather than appending to them.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // A null file name is stored as "", which isCached and getFilePath treat as no
                // file.
                out.writeUTF(item.filePath != null ? item.filePath : "");
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}

/*
 * Download state for audio uris, shared across threads, with a binary file form. Every mutation
 * goes through obtain, which creates the item on first use and stamps lastModified; mergeFrom uses
 * those stamps to reconcile a map read from disk with a live one. createFileName picks a local
 * file name for a uri that is unique among both stored items and existing files, and getFilePath
 * joins that name to getDirectory. save writes through a temp file under a class-wide lock, and
 * load reads the file back with read.
 */
package com.caldarix.syakir.hosting_web;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CacheItems by uri. Setters create the item when absent and stamp its lastModified. The map is
 * written by AudioCacheSaver and AudioCacheUpdater and read by AudioCacheLoader, all through
 * write/read below, on worker threads while the main thread may still change it.
 *
 * File format (DataOutputStream): int FORMAT_VERSION, int count, then per item: UTF uri,
 * UTF fileName, UTF state name, boolean cached, int progress, int position, long lastModified.
 */
public class AudioCacheMap {
    /**
     * One shared map built without a delete callback; its setters work as on any other map, so
     * anything set on it is kept.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    static final int FORMAT_VERSION = 1;
    /**
     * setStatus copies this field to a local before the null check, so a concurrent reset to null
     * between the check and the call cannot throw.
     */
    public AudioCacheControl.StatusListener statusListener;
    /**
     * Held for the owning service; the map itself deletes no files.
     */
    public DeleteCallback deleteCallback;
    /**
     * A concurrent map, so workers can iterate it in write, createFileName or mergeFrom while the
     * main thread adds items, without ConcurrentModificationException.
     */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public interface DeleteCallback {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Null and empty uris are never stored, since ConcurrentHashMap rejects null keys.
     */
    private static boolean isValid(String uri) {
        return uri != null && uri.length() > 0;
    }

    /**
     * Returns the stored item for uri, created when absent, with lastModified set to now.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = this.items.get(uri);
        if(item == null) {
            item = new CacheItem(uri);
            // putIfAbsent settles a race between two threads creating the same uri: the loser
            // drops its new item and uses the winner's, so every setter on one uri acts on one
            // object.
            CacheItem previous = this.items.putIfAbsent(uri, item);
            if(previous != null) {
                item = previous;
            }
        }

        // The stamp moves on every set, even when the value is unchanged, which is how mergeFrom
        // picks the most recently touched item.
        item.lastModified = System.currentTimeMillis();
        return item;
    }

    /**
     * The stored item itself, or a new empty item when uri is unknown. Never null.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = isValid(uri) ? this.items.get(uri) : null;
        // Callers never need a null check; changes made to a returned empty item are not stored in
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasItem(String uri) {
        return isValid(uri) && this.items.containsKey(uri);
    }

    public boolean isCached(String uri) {
        return this.getItem(uri).cached;
    }

    public CacheItem.CacheState getState(String uri) {
        return this.getItem(uri).state;
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        // A null state is ignored without notifying; any valid set notifies, even when the state
        // is the same as before.
        if(isValid(uri) && state != null) {
            this.obtain(uri).state = state;
            AudioCacheControl.StatusListener listener = this.statusListener;
            if(listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }

    }

    public void setProgress(String uri, int progress) {
        if(isValid(uri)) {
            this.obtain(uri).progress = progress;
        }

    }

    public void setCached(String uri, boolean cached) {
        if(isValid(uri)) {
            this.obtain(uri).cached = cached;
        }

    }

    public void setFileName(String uri, String fileName) {
        if(isValid(uri)) {
            // Null is stored as an empty string, which getFilePath reads as having no file.
            this.obtain(uri).fileName = fileName != null ? fileName : "";
        }

    }

    public void setPosition(String uri, int position) {
        if(isValid(uri)) {
            this.obtain(uri).position = position;
        }

    }

    /**
     * getDirectory() + "/" + the item's fileName, or "" when uri has no item or no file name.
     */
    public String getFilePath(String uri) {
        String fileName = this.getItem(uri).fileName;
        return fileName != null && fileName.length() > 0 ? this.getDirectory() + "/" + fileName : "";
    }

    /**
     * The app's external music folder, or a "Music" folder in its private files when no external
     * storage is available.
     */
    public String getDirectory() {
        // Requires the Application to have been created, since the context comes from
        // AndromoApplication.getInstance().
        Context context = AndromoApplication.getInstance();
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if(directory == null) {
            directory = new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC);
        }

        return directory.getAbsolutePath();
    }

    /**
     * A safe name from the uri's last path segment, keeping its extension. Example:
     * "http://example.com/audio/track three.mp3" gives "track_three.mp3", or "track_three-1.mp3"
     * when that name is taken by another uri's item or by an existing file. The uri's own current
     * file name counts as free, so downloading it again reuses its file.
     */
    public String createFileName(String uri) {
        // A null uri, or one with no path segment, yields an empty segment, which ends up as the
        // name "audio".
        String segment = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        if(segment == null) {
            segment = "";
        }

        String base = segment;
        String extension = "";
        // The last dot splits the name, so "a.b.mp3" gives base "a.b" and ".mp3". An extension
        // failing the pattern is dropped together with its text, e.g. "clip.long-ext" keeps only
        // "clip".
        int dot = segment.lastIndexOf('.');
        if(dot >= 0) {
            base = segment.substring(0, dot);
            extension = segment.substring(dot);
            if(!extension.matches("\\.[A-Za-z0-9]{1,8}")) {
                extension = "";
            }
        }

        // Every character other than letters, digits, underscore and hyphen becomes "_", including
        // dots left in the base, and the base is cut to 64 characters before any counter is added.
        base = base.replaceAll("[^A-Za-z0-9_-]", "_");
        if(base.length() > 64) {
            base = base.substring(0, 64);
        }

        // Reached for an empty segment or one that is only an extension; ".mp3" gives "audio.mp3".
        if(base.length() == 0) {
            base = "audio";
        }

        File directory = new File(this.getDirectory());
        String name = base + extension;
        // Tries base plus extension first, then base-1, base-2 and so on until isFreeName accepts.
        // The name is not reserved, so the caller must store it with setFileName before later
        // calls will avoid it.
        for(int counter = 1; !this.isFreeName(name, uri, directory); ++counter) {
            name = base + "-" + counter + extension;
        }

        return name;
    }

    /**
     * Names are compared without regard to case, so "Track.mp3" held by another uri blocks
     * "track.mp3". A name held only by this uri's own item is free even when its file exists; any
     * other name is free only if no file with that name is in the directory.
     */
    private boolean isFreeName(String name, String uri, File directory) {
        boolean own = false;
        for(CacheItem item : this.items.values()) {
            if(name.equalsIgnoreCase(item.fileName)) {
                if(item.uri == null || !item.uri.equals(uri)) {
                    return false;
                }

                own = true;
            }
        }

        return own || !(new File(directory, name)).exists();
    }

    /**
     * Copies in the other map's items this map lacks. For a uri in both, the item with the later
     * lastModified wins; on a tie this map's item stays. The listeners are not told.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Skipping other == this avoids merging a map into itself.
        if(other != null && other != this) {
            for(CacheItem item : other.items.values()) {
                CacheItem mine = this.items.get(item.uri);
                if(mine == null) {
                    this.items.put(item.uri, item.copy());
                } else if(item.lastModified > mine.lastModified) {
                    mine.copyFrom(item);
                }
            }
        }

    }

    /**
     * Reads a map written by write. The returned map has no callbacks. Does not close in.
     */
    public static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        // The version is checked first, so a file in another format fails at once with IOException
        // instead of being misread.
        int version = data.readInt();
        if(version != FORMAT_VERSION) {
            throw new IOException("Unknown cache file version " + version);
        }

        AudioCacheMap map = new AudioCacheMap(null);
        // A file holding fewer than count items ends in EOFException, an IOException subclass, so
        // load's callers treat it like any other read failure.
        int count = data.readInt();
        for(int i = 0; i < count; ++i) {
            CacheItem item = new CacheItem(data.readUTF());
            item.fileName = data.readUTF();
            String state = data.readUTF();
            item.cached = data.readBoolean();
            item.progress = data.readInt();
            item.position = data.readInt();
            item.lastModified = data.readLong();
            try {
                // An unknown state name falls back to NONE instead of failing the whole file.
                item.state = CacheItem.CacheState.valueOf(state);
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.CacheState.NONE;
            }

            // Items with an empty uri are read through but not stored, which keeps the stream in
            // step.
            if(isValid(item.uri)) {
                map.items.put(item.uri, item);
            }
        }

        return map;
    }

    /**
     * Writes a snapshot of the items, so the count always matches the items written. Flushes but
     * does not close out.
     */
    public void write(OutputStream out) throws IOException {
        List<CacheItem> snapshot = new ArrayList<>(this.items.values());
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(FORMAT_VERSION);
        data.writeInt(snapshot.size());
        for(CacheItem item : snapshot) {
            data.writeUTF(item.uri);
            // fileName and state get defaults so writeUTF never sees null for them; uri needs none
            // because only valid uris become keys.
            data.writeUTF(item.fileName != null ? item.fileName : "");
            data.writeUTF(item.state != null ? item.state.name() : CacheItem.CacheState.NONE.name());
            data.writeBoolean(item.cached);
            data.writeInt(item.progress);
            data.writeInt(item.position);
            data.writeLong(item.lastModified);
        }

        // Without this flush, bytes still in the BufferedOutputStream would be lost, since save
        // closes only the stream underneath.
        data.flush();
    }

    /**
     * Reads the app-private file filename. Throws FileNotFoundException when it does not exist.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            return read(in);
        } finally {
            // Closed here because read leaves its stream open, including when read throws.
            in.close();
        }
    }

    /**
     * Writes to filename + ".tmp" in the app-private files, then renames it over filename, so the
     * file is replaced whole or left as it was. Saves run one at a time, so the saver and the
     * updater never share a temp file.
     */
    void save(Context context, String filename) throws IOException {
        // Locking on the class rather than on this map serializes saves from every map, since two
        // maps may use the same file name.
        synchronized(AudioCacheMap.class) {
            String tempName = filename + ".tmp";
            File temp = context.getFileStreamPath(tempName);
            OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
            // written stays false if write throws, so the finally block deletes the partial temp
            // file while the exception propagates.
            boolean written = false;
            try {
                this.write(out);
                written = true;
            } finally {
                out.close();
                if(!written) {
                    temp.delete();
                }
            }

            if(!temp.renameTo(context.getFileStreamPath(filename))) {
                // The temp file is removed so the next save starts clean, and the IOException lets
                // the caller broadcast ERROR.
                temp.delete();
                throw new IOException("Unable to replace " + filename);
            }
        }
    }
}

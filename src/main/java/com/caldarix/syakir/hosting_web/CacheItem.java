/*
 * A mutable record of one uri's cache state. copy and copyFrom carry every field except uri, so a
 * copy can be changed without touching the original.
 */
package com.caldarix.syakir.hosting_web;

/**
 * The cache record of one uri. fileName is the bare name inside AudioCacheMap.getDirectory().
 * lastModified is stamped by the map's setters and decides which side wins in mergeFrom.
 */
public class CacheItem {
    public String uri;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public boolean cached;
    public int progress;
    public int position;
    /**
     * Package-private, so only code in this package stamps it.
     */
    long lastModified;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * A new blank item each time, so a caller changing it affects nothing else.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem(this.uri);
        item.copyFrom(this);
        return item;
    }

    /**
     * uri is left alone, so the target keeps its own key while taking the other's state.
     */
    final void copyFrom(CacheItem other) {
        this.fileName = other.fileName;
        this.state = other.state;
        this.cached = other.cached;
        this.progress = other.progress;
        this.position = other.position;
        this.lastModified = other.lastModified;
    }
}

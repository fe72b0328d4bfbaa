/*
 * Declares the listener type through which an AudioCacheMap reports each state change, so an owner
 * can react to it.
 */
package com.caldarix.syakir.hosting_web;

/**
 * Implemented by AudioCacheService. Only the nested listener is used through this type.
 */
public interface AudioCacheControl {

    /**
     * Told about every state set on an AudioCacheMap through setStatus.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}

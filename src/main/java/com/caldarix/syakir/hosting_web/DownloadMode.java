/*
 * Has just two values, so a switch on it handles only these two cases.
 */
package com.caldarix.syakir.hosting_web;

/** How podcast tracks are fetched: streamed as they play, or downloaded to the cache first. */
public enum DownloadMode {
    STREAM,
    DOWNLOAD
}

package com.music.jul.hit;

/**
 * Where a cached URI stands, from not held at all to downloaded or failed.
 */
public enum DownloadStatus
{
    /**
     * Saved cache files store these by name; renaming one breaks them.
     */
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}

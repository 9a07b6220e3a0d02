package com.music.jul.hit;

/**
 * Told of every status change in a cache map.
 */
public interface CacheListener
{
    /**
     * Called after the new status has been stored in the item.
     */
    void onStatusChanged(String aFromUri, DownloadStatus aStatus);
}

/*
 * Declares the cache calls keyed by source URI that AudioCacheMap implements; the tests reach them
 * through the object ServiceBinder.getService returns.
 */
package com.music.jul.hit;

/**
 * The calls on the audio cache map that AudioCacheService forwards to its clients.
 */
public interface CacheController
{
    DownloadStatus getStatus(String aFromUri);

    void setStatus(String aFromUri, DownloadStatus aStatus);

    String getDirectory();

    void setItem(String aFromUri, int aDuration, DownloadStatus aStatus);

    boolean contains(String aFromUri);

    boolean isCached(String aFromUri);

    void setLocalPath(String aFromUri, String aToPath);

    String getTag(String aFromUri);

    String getPath(String aFromUri);

    String generatePath(String aFileName);

    void setDownloaded(String aFromUri, boolean aValue);

    /**
     * Unlike the setters, getItem in AudioCacheMap does not add the URI.
     */
    CacheItem getItem(String aFromUri);

    void setProgress(String aFromUri, int aValue);

    void setListener(CacheListener aValue);
}

package com.music.jul.hit;

/**
 * What the cache map keeps for one URI.
 */
public class CacheItem
{
    /**
     * "" rather than null, so getPath and getTag of a new item give "".
     */
    public String localPath = "";
    public int duration;
    public DownloadStatus status = DownloadStatus.NONE;
    public boolean downloaded;
    public int progress;

    /**
     * The item given for a URI that the map does not hold.
     */
    public static CacheItem empty()
    {
        // A new object on every call, so changing it touches no shared state.
        return new CacheItem();
    }
}

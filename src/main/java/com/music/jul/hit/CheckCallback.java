package com.music.jul.hit;

/**
 * Applies the outcome of a FileCheckTask to the service: a removed file resets the item and is
 * broadcast as DELETED; a file that stays gives a file error.
 */
public class CheckCallback
{
    private final AudioCacheService service;
    private final String fromUri;
    private final String toPath;

    public CheckCallback(AudioCacheService aService, String aFromUri, String aToPath)
    {
        service = aService;
        fromUri = aFromUri;
        toPath = aToPath;
    }

    public void onChecked(boolean aGone)
    {
        // aGone is true when the file was removed or was not there at all.
        if (aGone)
        {
            // Downloaded is cleared before the status changes, so a listener told READY already
            // sees the item as not cached.
            service.setDownloaded(fromUri, false);
            service.setStatus(fromUri, DownloadStatus.READY);
            service.broadcastDeleted(fromUri, toPath);
        }
        else
        {
            // The item is left as it was.
            service.broadcastFileError(fromUri);
        }
    }
}

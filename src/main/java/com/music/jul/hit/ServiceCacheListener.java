package com.music.jul.hit;

/**
 * Sends each status change of the service's map out as a broadcast, and on to the client's
 * listener when one is set.
 */
public class ServiceCacheListener implements CacheListener
{
    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService aService)
    {
        service = aService;
    }

    @Override
    public void onStatusChanged(String aFromUri, DownloadStatus aStatus)
    {
        // The broadcast goes out first, then the client's listener is called.
        service.broadcastStatusChange(aFromUri, aStatus);

        // Without a client listener there is only the broadcast.
        if (service.listener != null)
            service.listener.onStatusChanged(aFromUri, aStatus);
    }
}

package com.music.jul.hit;

import android.os.Binder;

/**
 * Handed to bound clients; getService gives them the service and its CacheController calls.
 */
public class ServiceBinder extends Binder
{
    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService aService)
    {
        service = aService;
    }

    public AudioCacheService getService()
    {
        // The same service object for every client, so they share its map and its listener.
        return service;
    }
}

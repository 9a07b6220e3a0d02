package com.music.jul.hit;

/**
 * The listener of a map that the loader brought back; it reports to the receiver's service.
 */
public class LoaderCacheListener extends ServiceCacheListener
{
    public LoaderCacheListener(AudioCacheLoaderReceiver aReceiver)
    {
        // Behaves like ServiceCacheListener, for the receiver's service.
        super(aReceiver.service);
    }
}

/*
 * Checks that the cache map survives a save and a load through the helper services, and that
 * select saves the current file before loading the next. Also checks that stopping the host saves
 * under the name last loaded. Each test waits for broadcasts through AudioCacheStart.
 */
package com.music.jul.hit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFileTest
{
    final AudioCacheStart host = new AudioCacheStart().create();

    String fileName(Intent aIntent)
    {
        // The greedy pattern strips everything through the last dot, so an action ending in
        // ".broadcast.SAVED" with FILENAME one.dat gives "SAVED one.dat".
        return aIntent.getAction().replaceAll(".*\\.", "") + " "
                + aIntent.getStringExtra("com.music.jul.hit.extra.FILENAME");
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception
    {
        host.service.setItem("a", 10, DownloadStatus.DOWNLOADED);
        host.service.setLocalPath("a", "/music/a.mp3");
        host.service.setDownloaded("a", true);
        host.service.setItem("b", 20, DownloadStatus.ERROR);

        // With no FILENAME the save goes to com.music.jul.hit_cache.dat, as the next line asserts.
        host.send("SAVE_CACHE", null);
        assertEquals("SAVED com.music.jul.hit_cache.dat", fileName(host.await("SAVED", "ERROR")));

        // A new service instance, so the values asserted below can only come from the file.
        AudioCacheStart wNext = new AudioCacheStart().create();
        wNext.send("LOAD_CACHE", null);
        assertEquals("LOADED com.music.jul.hit_cache.dat", fileName(wNext.await("LOADED", "ERROR")));

        assertEquals(DownloadStatus.DOWNLOADED, wNext.service.getStatus("a"));
        assertEquals("/music/a.mp3", wNext.service.getPath("a"));
        assertTrue(wNext.service.isCached("a"));
        assertEquals(20, wNext.service.getItem("b").duration);
        assertEquals(DownloadStatus.ERROR, wNext.service.getStatus("b"));
        assertFalse(wNext.service.isCached("b"));

        // The loaded map still reports status changes as broadcasts.
        wNext.service.setStatus("b", DownloadStatus.QUEUED);
        assertEquals("QUEUED", wNext.await("STATUS_CHANGE").getStringExtra("com.music.jul.hit.extra.STATUS"));
    }

    @Test
    public void selectLoadsThenSavesBeforeSwitching() throws Exception
    {
        host.service.select("one.dat");
        assertEquals("LOADED one.dat", fileName(host.await("LOADED", "ERROR")));
        host.service.setItem("a", 1, DownloadStatus.READY);

        host.service.select("two.dat");
        assertEquals("SAVED one.dat", fileName(host.await("SAVED", "ERROR")));
        assertEquals("LOADED two.dat", fileName(host.await("LOADED", "ERROR")));
        // two.dat does not exist yet, so it loads as an empty map.
        assertFalse(host.service.contains("a"));

        host.service.select("one.dat");
        host.await("SAVED");
        host.await("LOADED");
        assertTrue(host.service.contains("a"));

        try (FileOutputStream wOut = host.app.openFileOutput("bad.dat", 0))
        {
            wOut.write("not a cache".getBytes());
        }
        // bad.dat holds bytes that are no Parcel of a map; the load fails, and the map and the
        // name of one.dat stay.
        host.service.select("bad.dat");
        assertEquals("SAVED one.dat", fileName(host.await("SAVED", "ERROR")));
        assertEquals("", host.await("LOADED", "ERROR").getStringExtra("com.music.jul.hit.extra.FILE"));
        assertTrue(host.service.contains("a"));
        assertEquals("one.dat", host.service.cacheFileName);
    }

    @Test
    public void stopSavesUnderTheNameLastLoaded() throws Exception
    {
        host.service.select("last.dat");
        host.await("LOADED");
        host.service.setItem("a", 1, DownloadStatus.READY);
        // stop waits for the save that onDestroy starts, so the next host can load the file.
        host.stop();

        AudioCacheStart wNext = new AudioCacheStart().create();
        wNext.send("LOAD_CACHE", "last.dat");
        wNext.await("LOADED");
        assertTrue(wNext.service.contains("a"));
    }
}

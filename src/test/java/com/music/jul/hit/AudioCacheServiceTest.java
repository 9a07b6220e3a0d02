/*
 * Drives AudioCacheService against a local HttpServer through AudioCacheStart. It covers binding
 * and the CacheController calls, download by intent and by method, error replies, the
 * already-cached and forced cases, cancel during a download, and delete. The server picks its
 * reply from the path, so each test chooses a case by the URI it requests.
 */
package com.music.jul.hit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    static final byte[] SONG = "not really audio, but bytes".getBytes();

    /**
     * Holds a /slow reply open after its first bytes until tearDown counts it down.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final AudioCacheStart host = new AudioCacheStart();
    HttpServer server;
    String base;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port, and base is built from the one it got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", aExchange -> {
            String wPath = aExchange.getRequestURI().getPath();
            boolean wHtml = wPath.endsWith(".html");

            // Paths ending in .html get a text/html type with a charset; the rest get audio/mpeg.
            aExchange.getResponseHeaders().add("Content-Type", wHtml ? "text/html; charset=utf-8" : "audio/mpeg");
            // /missing answers 404 but still sends a body. /slow promises 1000000 bytes and sends
            // only SONG, so the client keeps reading. Otherwise length 0 makes HttpServer send the
            // body chunked.
            aExchange.sendResponseHeaders(wPath.startsWith("/missing") ? 404 : 200, wPath.startsWith("/slow") ? 1000000 : 0);

            try (OutputStream wOut = aExchange.getResponseBody())
            {
                wOut.write(SONG);
                wOut.flush();
                if (wPath.startsWith("/slow"))
                    release.await();
            }
            catch (Exception e)
            {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host.create();
    }

    @After
    public void tearDown() throws Exception
    {
        // Released first, so a handler still waiting in /slow returns before the host and server
        // stop.
        release.countDown();
        host.stop();
        server.stop(0);
    }

    Intent download(String aUri, boolean aForce) throws Exception
    {
        assertTrue(host.service.download(aUri, aForce, true));
        // Waits for whichever of the three outcomes comes first.
        return host.await("DOWNLOADED", "ERROR", "ALREADY_IN_CACHE");
    }

    @Test
    public void boundClientSetsItemsAndHearsStatusChanges() throws Exception
    {
        CacheController wCache = ((ServiceBinder) host.service.onBind(new Intent())).getService();
        List<String> wHeard = new ArrayList<String>();
        // Of the three calls below, only setItem notifies, so exactly one notice is heard.
        wCache.setListener((aFromUri, aStatus) -> wHeard.add(aFromUri + " " + aStatus));

        wCache.setItem("u", 120, DownloadStatus.READY);
        wCache.setLocalPath("u", wCache.generatePath("http://host/a b.mp3"));
        wCache.setProgress("u", 50);

        Intent wChange = host.await("STATUS_CHANGE");
        assertEquals("u", wChange.getStringExtra("com.music.jul.hit.extra.FILE"));
        assertEquals("READY", wChange.getStringExtra("com.music.jul.hit.extra.STATUS"));
        assertEquals(List.of("u READY"), wHeard);

        CacheItem wItem = wCache.getItem("u");
        assertEquals(120, wItem.duration);
        assertEquals(50, wItem.progress);
        assertEquals(new File(wCache.getDirectory(), "a_b.mp3").getPath(), wCache.getPath("u"));
        assertEquals("a_b.mp3", wCache.getTag("u"));
        assertTrue(wCache.contains("u"));
        assertFalse(wCache.isCached("u"));
        wCache.setDownloaded("u", true);
        assertTrue(wCache.isCached("u"));

        // A URI not held.
        assertFalse(wCache.contains("v"));
        // Lookups of an unheld URI give the defaults of a new CacheItem and do not add the URI.
        assertEquals(DownloadStatus.NONE, wCache.getStatus("v"));
        assertEquals("", wCache.getPath("v"));
        assertEquals("", wCache.getTag("v"));
        assertEquals(DownloadStatus.NONE, wCache.getItem("v").status);
    }

    @Test
    public void downloadIntentFetchesTheUriIntoTheCache() throws Exception
    {
        List<DownloadStatus> wStatuses = new ArrayList<DownloadStatus>();
        host.service.setListener((aFromUri, aStatus) -> wStatuses.add(aStatus));

        host.send("DOWNLOAD", base + "song.mp3");
        Intent wDownloading = host.await("DOWNLOADING");
        Intent wDownloaded = host.await("DOWNLOADED");

        String wPath = host.service.getPath(base + "song.mp3");
        assertEquals(wPath, wDownloading.getStringExtra("com.music.jul.hit.extra.TO_PATH"));
        assertEquals(base + "song.mp3", wDownloaded.getStringExtra("com.music.jul.hit.extra.FROM_URI"));
        assertEquals(wPath, wDownloaded.getStringExtra("com.music.jul.hit.extra.TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(wPath).toPath()));
        assertTrue(host.service.isCached(base + "song.mp3"));
        // The listener hears the whole course of a download, in this order.
        assertEquals(List.of(DownloadStatus.QUEUED, DownloadStatus.DOWNLOADING, DownloadStatus.DOWNLOADED), wStatuses);

        // An empty URI does nothing.
        host.send("DOWNLOAD", "");
        assertFalse(host.service.download(null, false, false));
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void htmlReplyAndFailedRequestEndInError() throws Exception
    {
        // The .html reply and the 404 must each end as ERROR, with a message and no file left at
        // the item's path.
        for (String wUri : new String[] {base + "page.html", base + "missing.mp3"})
        {
            Intent wError = download(wUri, false);

            assertEquals(wUri, wError.getStringExtra("com.music.jul.hit.extra.FILE"));
            assertTrue(wError.getStringExtra("com.music.jul.hit.extra.ERROR_MESSAGE").length() > 0);
            assertEquals(DownloadStatus.ERROR, host.service.getStatus(wUri));
            assertFalse(new File(host.service.getPath(wUri)).exists());
        }
    }

    @Test
    public void cachedUriIsAlreadyInCacheUnlessForced() throws Exception
    {
        String wPath = download(base + "song.mp3", false).getStringExtra("com.music.jul.hit.extra.TO_PATH");

        // The second request is answered from the cache with the old path, and the status goes to
        // READY.
        Intent wCached = download(base + "song.mp3", false);
        assertEquals("com.music.jul.hit.AudioCache.broadcast.ALREADY_IN_CACHE", wCached.getAction());
        assertEquals(wPath, wCached.getStringExtra("com.music.jul.hit.extra.TO_PATH"));
        assertEquals(DownloadStatus.READY, host.service.getStatus(base + "song.mp3"));

        // Forcing downloads again into a new path beside the old file.
        Intent wForced = download(base + "song.mp3", true);
        assertEquals("com.music.jul.hit.AudioCache.broadcast.DOWNLOADED", wForced.getAction());
        // The file already there is not overwritten.
        assertNotEquals(wPath, wForced.getStringExtra("com.music.jul.hit.extra.TO_PATH"));
        assertTrue(new File(wPath).exists());
        assertTrue(new File(wForced.getStringExtra("com.music.jul.hit.extra.TO_PATH")).exists());
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception
    {
        String wUri = base + "slow.mp3";
        // /slow sends SONG and then stalls, so the download stays running.
        host.service.download(wUri, false, false);
        host.await("DOWNLOADING");
        // Waits until the first bytes are on disk, so the cancel lands in the copy loop rather
        // than before it.
        while (new File(host.service.getPath(wUri)).length() == 0)
            Thread.sleep(10);

        host.service.cancelDownload(wUri);
        // Status broadcasts are skipped until one says CANCELLED.
        while (!"CANCELLED".equals(host.await("STATUS_CHANGE").getStringExtra("com.music.jul.hit.extra.STATUS")))
            ;

        assertEquals(DownloadStatus.CANCELLED, host.service.getStatus(wUri));
        // The partial file is deleted on cancel.
        assertFalse(new File(host.service.getPath(wUri)).exists());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception
    {
        String wPath = download(base + "song.mp3", false).getStringExtra("com.music.jul.hit.extra.TO_PATH");

        host.send("DELETE", base + "song.mp3");
        Intent wDeleted = host.await("DELETED");

        assertEquals(base + "song.mp3", wDeleted.getStringExtra("com.music.jul.hit.extra.FROM_URI"));
        assertEquals(wPath, wDeleted.getStringExtra("com.music.jul.hit.extra.TO_PATH"));
        assertFalse(new File(wPath).exists());
        assertFalse(host.service.isCached(base + "song.mp3"));

        // Not cached: nothing to delete.
        assertFalse(host.service.deleteItem(base + "other.mp3"));
        assertFalse(host.service.contains(base + "other.mp3"));
    }
}

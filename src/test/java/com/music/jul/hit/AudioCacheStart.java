package com.music.jul.hit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric stands in for Android as the host of AudioCacheService. It creates the
 * service, sends it the requests of -Drequests in order, starts each helper service that the
 * service asks for with the intent it was given (one instance per class), waits for each
 * request's outcome, prints each broadcast, and ends with onDestroy. Tests use it the same way.
 *
 * mvn test -Dtest=AudioCacheStart -Drequests="START DOWNLOAD=uri DELETE=uri SAVE_CACHE LOAD_CACHE=name"
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart
{
    static final String ACTION = "com.music.jul.hit.AudioCache.action.";
    static final String BROADCAST = "com.music.jul.hit.AudioCache.broadcast.";
    static final String SAVER_SAVED = "com.music.jul.hit.AudioCacheSaver.broadcast.SAVED";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    AudioCacheService service;
    boolean print;
    int seen;
    int startId;

    AudioCacheStart create()
    {
        service = Robolectric.buildService(AudioCacheService.class).create().get();

        IntentFilter wFilter = new IntentFilter(SAVER_SAVED);
        for (String wName : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "ERROR", "CANCELLED", "DELETED", "SAVED", "LOADED"})
            wFilter.addAction(BROADCAST + wName);
        wFilter.addCategory(Intent.CATEGORY_DEFAULT);

        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context aContext, Intent aIntent)
            {
                broadcasts.add(aIntent);

                if (print)
                {
                    StringBuilder wLine = new StringBuilder(aIntent.getAction());
                    // Keys are sorted so each printed line has a fixed order.
                    for (String wKey : new TreeSet<String>(aIntent.getExtras().keySet()))
                        wLine.append(' ').append(wKey).append('=').append(aIntent.getExtras().get(wKey));
                    System.out.println(wLine);
                }
            }
        }, wFilter, Context.RECEIVER_NOT_EXPORTED);
        return this;
    }

    /** Sends an action intent, with FROM_URI or FILENAME set to aValue when one is given. */
    void send(String aAction, String aValue)
    {
        Intent wIntent = new Intent(ACTION + aAction);
        if (aValue != null)
            wIntent.putExtra(aAction.endsWith("CACHE") ? "com.music.jul.hit.extra.FILENAME"
                    : "com.music.jul.hit.extra.FROM_URI", aValue);
        // One counter for all services, so every start id is distinct.
        service.onStartCommand(wIntent, 0, ++startId);
    }

    /** Starts, as Android would, each service that has been asked for since the last call. */
    void forward() throws Exception
    {
        Intent wIntent;

        while ((wIntent = shadowOf(app).getNextStartedService()) != null)
        {
            Class<?> wClass = Class.forName(wIntent.getComponent().getClassName());
            Service wService = services.get(wClass);

            // One instance per class, built with its first intent and reused afterwards.
            if (wService == null)
            {
                wService = Robolectric.buildService(wClass.asSubclass(Service.class), wIntent).create().get();
                services.put(wClass, wService);
            }

            wService.onStartCommand(wIntent, 0, ++startId);
        }
    }

    /** Runs the host until a broadcast with one of the given actions arrives, and returns it. */
    Intent await(String... aActions) throws Exception
    {
        long wEnd = System.currentTimeMillis() + 30000;

        while (System.currentTimeMillis() < wEnd)
        {
            forward();
            // Idling the main looper delivers pending broadcasts; the sleep gives other threads
            // time to work.
            shadowOf(Looper.getMainLooper()).idle();

            // Each broadcast is checked once; ones that match nothing are passed over for later
            // awaits too.
            while (seen < broadcasts.size())
            {
                Intent wIntent = broadcasts.get(seen++);
                for (String wAction : aActions)
                    if (wIntent.getAction().endsWith(wAction))
                        return wIntent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast of " + String.join(", ", aActions));
    }

    /** onDestroy, then the save that it starts, then the helper services are ended. */
    void stop() throws Exception
    {
        String wFileName = service.cacheFileName;
        service.onDestroy();

        // A save is awaited only when a cache file name was set; await throws after 30 seconds if
        // no such broadcast arrives.
        if (wFileName.length() > 0)
            await(SAVER_SAVED);

        // Helpers end only after that wait, so the save can finish first.
        for (Service wService : services.values())
            wService.onDestroy();
    }

    @Test
    public void run() throws Exception
    {
        print = true;
        create();

        for (String wRequest : System.getProperty("requests", "START").trim().split("\\s+"))
        {
            // Limit 2 keeps any later '=' in the value: "DOWNLOAD=a=b" gives "a=b".
            String[] wParts = wRequest.split("=", 2);
            String wValue = wParts.length > 1 ? wParts[1] : null;
            // Tested before the request is sent, since a DELETE that runs removes what this
            // checks; only then is a DELETED or ERROR awaited.
            boolean wDeletes = wValue != null && service.isCached(wValue)
                    && new File(service.getPath(wValue)).exists();

            System.out.println("> " + wRequest);
            send(wParts[0], wValue);
            forward();

            // Only a download left QUEUED is awaited; other statuses are not waited for.
            if (wParts[0].equals("DOWNLOAD") && service.getStatus(wValue) == DownloadStatus.QUEUED)
                await("DOWNLOADED", "ERROR");
            else if (wParts[0].equals("DELETE") && wDeletes)
                await("DELETED", "ERROR");
            else if (wParts[0].endsWith("_CACHE"))
                await(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");

            shadowOf(Looper.getMainLooper()).idle();
        }

        stop();
    }
}

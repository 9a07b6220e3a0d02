package com.music.jul.hit;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;

/**
 * Reads FILENAME from the app's files folder back into an AudioCacheMap and broadcasts LOADED
 * with it; a file not there yet loads as an empty map, one that can't be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String wFileName = intent.getStringExtra("com.music.jul.hit.extra.FILENAME");
        Intent wIntent = new Intent("com.music.jul.hit.AudioCacheLoader.broadcast.LOADED");
        // The Parcel is obtained before the try so that the finally can recycle it on every path,
        // a failed read included.
        Parcel wParcel = Parcel.obtain();

        try
        {
            File wFile = getFileStreamPath(wFileName);
            AudioCacheMap wMap = new AudioCacheMap();

            // A file that is not there yet is no error: the empty map is broadcast as LOADED.
            if (wFile.exists())
            {
                byte[] wData = Files.readAllBytes(wFile.toPath());
                wParcel.unmarshall(wData, 0, wData.length);
                // unmarshall leaves the position at the end of the data; the creator has to start
                // reading at 0.
                wParcel.setDataPosition(0);
                wMap = AudioCacheMap.CREATOR.createFromParcel(wParcel);
            }

            wIntent.putExtra("com.music.jul.hit.extra.AUDIO_CACHE", wMap);
        }
        catch (Throwable e)
        {
            // Bytes that are no Parcel of a map may fail in the Parcel itself, with an Error.
            wIntent.setAction("com.music.jul.hit.AudioCacheLoader.broadcast.ERROR");
        }
        finally
        {
            wParcel.recycle();
        }

        // LOADED and ERROR both carry the file name, so the receiver can match the result to the
        // load it waits for.
        wIntent.addCategory(Intent.CATEGORY_DEFAULT);
        wIntent.putExtra("com.music.jul.hit.extra.FILENAME", wFileName);
        sendBroadcast(wIntent);
    }
}

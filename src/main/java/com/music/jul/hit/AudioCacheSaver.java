package com.music.jul.hit;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

/**
 * Writes the AudioCacheMap it is given, as the bytes of its Parcel, to FILENAME in the app's
 * files folder, and broadcasts SAVED, or ERROR on a failure.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String wFileName = intent.getStringExtra("com.music.jul.hit.extra.FILENAME");
        String wResult = "SAVED";
        Parcel wParcel = Parcel.obtain();

        // MODE_PRIVATE replaces the old content of the file before the map is written.
        try (FileOutputStream wOut = openFileOutput(wFileName, MODE_PRIVATE))
        {
            // With no AUDIO_CACHE extra, writeToParcel throws and the result is ERROR.
            AudioCacheMap wMap = intent.getParcelableExtra("com.music.jul.hit.extra.AUDIO_CACHE");
            wMap.writeToParcel(wParcel, 0);
            wOut.write(wParcel.marshall());
        }
        catch (Exception e)
        {
            wResult = "ERROR";
        }
        finally
        {
            wParcel.recycle();
        }

        // The action ends in SAVED or ERROR; the receiver matches the full names.
        Intent wIntent = new Intent("com.music.jul.hit.AudioCacheSaver.broadcast." + wResult);
        wIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is sent back so the receiver can match it to saveFileName.
        wIntent.putExtra("com.music.jul.hit.extra.FILENAME", wFileName);
        sendBroadcast(wIntent);
    }
}

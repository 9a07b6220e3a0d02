/*
 * Runs each queued request on the IntentService worker thread. It refuses an existing TO_PATH
 * unless OVERWRITE is set, broadcasts DOWNLOADING, copies the HTTP body to the file, and ends with
 * DOWNLOADED, ERROR or CANCELLED. The main thread and the worker share currentUri and cancelled:
 * onStartCommand sets the flag when a CANCEL names the URI now running, and the copy loop checks
 * it between reads.
 */
package com.music.jul.hit;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, one request after another, and reports by broadcast. A CANCEL
 * for the URI being downloaded is seen while it runs, not queued behind it.
 */
public class FileDownloader extends IntentService
{
    /**
     * Set only while a download runs; volatile because onStartCommand reads it on the main thread.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Read once, so the null check and the compare see the same value even if the worker
        // clears it meanwhile.
        String wUri = currentUri;

        // A cancel for a URI that is queued but not yet running matches nothing here and does
        // nothing.
        if ("com.music.jul.hit.FileDownloader.action.CANCEL".equals(intent.getAction())
                && wUri != null && wUri.equals(intent.getStringExtra("com.music.jul.hit.extra.FROM_URI")))
            cancelled = true;

        return super.onStartCommand(intent, flags, startId);
    }

    private Intent newBroadcast(String aName, String aFromUri)
    {
        Intent wIntent = new Intent("com.music.jul.hit.FileDownloader.broadcast." + aName);
        wIntent.addCategory(Intent.CATEGORY_DEFAULT);
        wIntent.putExtra("com.music.jul.hit.extra.FROM_URI", aFromUri);
        return wIntent;
    }

    private void broadcastError(String aFromUri, String aErrorMessage)
    {
        sendBroadcast(newBroadcast("ERROR", aFromUri)
                .putExtra("com.music.jul.hit.extra.ERROR_MESSAGE", aErrorMessage));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel was handled when it arrived; it is queued only so the service stops in turn.
        if ("com.music.jul.hit.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;

        String wFromUri = intent.getStringExtra("com.music.jul.hit.extra.FROM_URI");
        String wToPath = intent.getStringExtra("com.music.jul.hit.extra.TO_PATH");
        File wFile = new File(wToPath);

        // This error goes out before DOWNLOADING and leaves the existing file alone.
        if (wFile.exists() && !intent.getBooleanExtra("com.music.jul.hit.extra.OVERWRITE", false))
        {
            broadcastError(wFromUri, "File already exists: " + wToPath);
            return;
        }

        // Reset before currentUri is published, so a cancel that matches the new URI cannot be
        // wiped out by this reset.
        cancelled = false;
        currentUri = wFromUri;
        sendBroadcast(newBroadcast("DOWNLOADING", wFromUri)
                .putExtra("com.music.jul.hit.extra.TO_PATH", wToPath));

        String wError = null;
        HttpURLConnection wConnection = null;

        try
        {
            wConnection = (HttpURLConnection) new URL(wFromUri).openConnection();
            // A body held back longer than this lets the loop below look for a cancel; a reply
            // that does not begin in this time is an error.
            wConnection.setReadTimeout(2000);
            wConnection.setRequestProperty("Accept",
                    intent.getStringExtra("com.music.jul.hit.extra.ACCEPT_HEADER"));

            int wCode = wConnection.getResponseCode();
            String wType = wConnection.getContentType();
            ArrayList<String> wUnacceptable = intent.getStringArrayListExtra(
                    "com.music.jul.hit.extra.UNACCEPTABLE_MIME_TYPES");

            // Any 2xx code passes: 404 / 100 is 4 and fails, while 204 / 100 is 2. A type such as
            // "text/html; charset=utf-8" is cut to "text/html" before the case-sensitive lookup.
            if (wCode / 100 != 2)
                wError = "HTTP " + wCode + " " + wConnection.getResponseMessage();
            else if (wType != null && wUnacceptable != null
                    && wUnacceptable.contains(wType.split(";")[0].trim()))
                wError = "Unacceptable content type: " + wType;
            else
            {
                try (InputStream wIn = wConnection.getInputStream();
                     OutputStream wOut = new FileOutputStream(wFile))
                {
                    byte[] wBuffer = new byte[8192];

                    // A timed-out read leaves n at its last value, so the loop goes round again
                    // and can see a cancel; -1 at end of stream ends it.
                    for (int n = 0; !cancelled && n >= 0; )
                    {
                        try
                        {
                            n = wIn.read(wBuffer);
                            if (n > 0)
                                wOut.write(wBuffer, 0, n);
                        }
                        catch (SocketTimeoutException e)
                        {
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            wError = e.toString();
        }
        finally
        {
            if (wConnection != null)
                wConnection.disconnect();

            // Cleared in finally, so a later CANCEL for this URI is ignored.
            currentUri = null;
        }

        // The delete also runs when the error came before the file was opened, and then it removes
        // a file that OVERWRITE let through.
        if (cancelled || wError != null)
            wFile.delete();

        // When the download was cancelled, CANCELLED is sent even if an error was also recorded.
        if (cancelled)
            sendBroadcast(newBroadcast("CANCELLED", wFromUri));
        else if (wError != null)
            broadcastError(wFromUri, wError);
        else
            sendBroadcast(newBroadcast("DOWNLOADED", wFromUri)
                    .putExtra("com.music.jul.hit.extra.TO_PATH", wToPath)
                    .putExtra("com.music.jul.hit.extra.AUTOPLAY",
                            intent.getBooleanExtra("com.music.jul.hit.extra.AUTOPLAY", false)));
    }
}

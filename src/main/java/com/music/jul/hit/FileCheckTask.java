package com.music.jul.hit;

import android.os.AsyncTask;

import java.io.File;

/**
 * Removes the file at the given path off the main thread, then tells the callback on the main
 * thread whether the file is gone.
 */
public class FileCheckTask extends AsyncTask<String, Void, Boolean>
{
    private final CheckCallback callback;

    public FileCheckTask(CheckCallback aCallback)
    {
        callback = aCallback;
    }

    @Override
    protected Boolean doInBackground(String... aPaths)
    {
        File wFile = new File(aPaths[0]);
        // A failed delete of a file that is already gone still counts as gone; a file that remains
        // counts as not gone.
        return wFile.delete() || !wFile.exists();
    }

    @Override
    protected void onPostExecute(Boolean aGone)
    {
        // Runs on the main thread, where the callback changes service state.
        callback.onChecked(aGone);
    }
}

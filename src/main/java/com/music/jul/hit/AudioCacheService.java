/*
 * Keeps a map from remote audio URIs to local files with their download status, and drives three
 * other services by intent: FileDownloader fetches files, while AudioCacheSaver and
 * AudioCacheLoader write the whole map to, or read it from, a named file. Their replies arrive as
 * broadcasts at three receivers registered in onCreate. Those receivers update this service's
 * package-visible fields (the map, the current and pending file names, and the in-progress save
 * and load names) and call the broadcast helpers here to re-announce each event under AudioCache
 * action names. The CacheController methods forward to whichever map is current. Changing files
 * goes through select, which saves first and lets the saver receiver load next.
 */
package com.music.jul.hit;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheController
{
    /**
     * The file the current map came from. It stays empty until the loader receiver accepts a load,
     * and it decides whether select saves first and what onDestroy saves.
     */
    String cacheFileName = "";
    /**
     * The file select wants next while the current map is being saved; it is cleared once a load
     * of it is started or already done.
     */
    String pendingFileName = "";
    boolean saving;
    boolean loading;
    /**
     * Names of the save and load in progress, empty when none (null until onCreate). Receivers
     * drop replies whose filename differs, and saveCache and loadCache skip a request for the name
     * already in progress.
     */
    String saveFileName;
    String loadFileName;

    /**
     * The whole map is replaced when a load succeeds and set to null in onDestroy, which is why
     * the forwarding methods check it for null.
     */
    CacheController cache = new AudioCacheMap();
    CacheListener listener;

    private final Handler handler = new Handler();
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private void registerLocalReceiver(BroadcastReceiver aReceiver, IntentFilter aFilter)
    {
        // Android 13 added the exported flag to registerReceiver; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps away from these receivers, and older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(aReceiver, aFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(aReceiver, aFilter);
    }

    /**
     * Each helper builds a fresh intent with an AudioCache action and the default category, so
     * listeners of this service get the downloader, saver and loader outcomes under one set of
     * action names.
     */
    void broadcastDownloaded(String aFromUri, String aToPath, boolean aAutoPlay)
    {
        Intent wIntent = new Intent();
        wIntent.setAction("com.music.jul.hit.AudioCache.broadcast.DOWNLOADED");
        wIntent.addCategory(Intent.CATEGORY_DEFAULT);
        wIntent.putExtra("com.music.jul.hit.extra.FROM_URI", aFromUri);
        wIntent.putExtra("com.music.jul.hit.extra.TO_PATH", aToPath);
        wIntent.putExtra("com.music.jul.hit.extra.AUTOPLAY", aAutoPlay);
        sendBroadcast(wIntent);
    }

    void broadcastErrorMessage(String aFromUri, String aErrorMessage)
    {
        Intent wIntent = new Intent();
        wIntent.setAction("com.music.jul.hit.AudioCache.broadcast.ERROR");
        wIntent.addCategory(Intent.CATEGORY_DEFAULT);
        wIntent.putExtra("com.music.jul.hit.extra.ERROR_MESSAGE", aErrorMessage);
        wIntent.putExtra("com.music.jul.hit.extra.FILE", aFromUri);
        sendBroadcast(wIntent);
    }

    void broadcastFileError(String aFromUri)
    {
        Intent wIntent = new Intent();
        wIntent.setAction("com.music.jul.hit.AudioCache.broadcast.ERROR");
        wIntent.addCategory(Intent.CATEGORY_DEFAULT);
        wIntent.putExtra("com.music.jul.hit.extra.FILE", aFromUri);
        sendBroadcast(wIntent);
    }

    /**
     * Same ERROR action as the two helpers above, but with an empty FILE; it serves save and load
     * failures and download errors that carry no message.
     */
    void broadcastError()
    {
        Intent wIntent = new Intent();
        wIntent.setAction("com.music.jul.hit.AudioCache.broadcast.ERROR");
        wIntent.addCategory(Intent.CATEGORY_DEFAULT);
        wIntent.putExtra("com.music.jul.hit.extra.FILE", "");
        sendBroadcast(wIntent);
    }

    /**
     * Used for both save and load cancellations, so the value is a cache filename rather than a
     * download path.
     */
    void broadcastCancelled(String aToPath)
    {
        Intent wIntent = new Intent();
        wIntent.setAction("com.music.jul.hit.AudioCache.broadcast.CANCELLED");
        wIntent.addCategory(Intent.CATEGORY_DEFAULT);
        wIntent.putExtra("com.music.jul.hit.extra.FILENAME", aToPath);
        sendBroadcast(wIntent);
    }

    void broadcastDeleted(String aFromUri, String aToPath)
    {
        Intent wIntent = new Intent();
        wIntent.setAction("com.music.jul.hit.AudioCache.broadcast.DELETED");
        wIntent.addCategory(Intent.CATEGORY_DEFAULT);
        wIntent.putExtra("com.music.jul.hit.extra.FROM_URI", aFromUri);
        wIntent.putExtra("com.music.jul.hit.extra.TO_PATH", aToPath);
        sendBroadcast(wIntent);
    }

    void broadcastSaved(String aFileName)
    {
        Intent wIntent = new Intent();
        wIntent.setAction("com.music.jul.hit.AudioCache.broadcast.SAVED");
        wIntent.addCategory(Intent.CATEGORY_DEFAULT);
        wIntent.putExtra("com.music.jul.hit.extra.FILENAME", aFileName);
        sendBroadcast(wIntent);
    }

    void broadcastLoaded(String aFileName)
    {
        Intent wIntent = new Intent();
        wIntent.setAction("com.music.jul.hit.AudioCache.broadcast.LOADED");
        wIntent.addCategory(Intent.CATEGORY_DEFAULT);
        wIntent.putExtra("com.music.jul.hit.extra.FILENAME", aFileName);
        sendBroadcast(wIntent);
    }

    void broadcastDownloading(String aFromUri, String aToPath)
    {
        Intent wIntent = new Intent();
        wIntent.setAction("com.music.jul.hit.AudioCache.broadcast.DOWNLOADING");
        wIntent.addCategory(Intent.CATEGORY_DEFAULT);
        wIntent.putExtra("com.music.jul.hit.extra.FROM_URI", aFromUri);
        wIntent.putExtra("com.music.jul.hit.extra.TO_PATH", aToPath);
        sendBroadcast(wIntent);
    }

    /**
     * The status travels as the enum constant's name string, not as the enum value.
     */
    void broadcastStatusChange(String aFromUri, DownloadStatus aStatus)
    {
        Intent wIntent = new Intent();
        wIntent.setAction("com.music.jul.hit.AudioCache.broadcast.STATUS_CHANGE");
        wIntent.addCategory(Intent.CATEGORY_DEFAULT);
        wIntent.putExtra("com.music.jul.hit.extra.STATUS", aStatus.name());
        wIntent.putExtra("com.music.jul.hit.extra.FILE", aFromUri);
        sendBroadcast(wIntent);
    }

    /**
     * The CacheController methods from here on forward to the current map; with no map, reads
     * return NONE, "", false or CacheItem.empty(), and writes do nothing.
     */
    @Override
    public DownloadStatus getStatus(String aFromUri)
    {
        return cache != null ? cache.getStatus(aFromUri) : DownloadStatus.NONE;
    }

    @Override
    public void setStatus(String aFromUri, DownloadStatus aStatus)
    {
        if (cache != null)
            cache.setStatus(aFromUri, aStatus);
    }

    @Override
    public String getDirectory()
    {
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public void setItem(String aFromUri, int aDuration, DownloadStatus aStatus)
    {
        if (cache != null)
            cache.setItem(aFromUri, aDuration, aStatus);
    }

    @Override
    public boolean contains(String aFromUri)
    {
        return cache != null ? cache.contains(aFromUri) : false;
    }

    @Override
    public boolean isCached(String aFromUri)
    {
        return cache != null ? cache.isCached(aFromUri) : false;
    }

    @Override
    public void setLocalPath(String aFromUri, String aToPath)
    {
        if (cache != null)
            cache.setLocalPath(aFromUri, aToPath);
    }

    @Override
    public String getTag(String aFromUri)
    {
        return cache != null ? cache.getTag(aFromUri) : "";
    }

    @Override
    public String getPath(String aFromUri)
    {
        return cache != null ? cache.getPath(aFromUri) : "";
    }

    @Override
    public String generatePath(String aFileName)
    {
        return cache != null ? cache.generatePath(aFileName) : "";
    }

    @Override
    public void setDownloaded(String aFromUri, boolean aValue)
    {
        if (cache != null)
            cache.setDownloaded(aFromUri, aValue);
    }

    @Override
    public CacheItem getItem(String aFromUri)
    {
        return cache != null ? cache.getItem(aFromUri) : CacheItem.empty();
    }

    @Override
    public void setProgress(String aFromUri, int aValue)
    {
        if (cache != null)
            cache.setProgress(aFromUri, aValue);
    }

    /**
     * The listener is kept only in this service and is not passed on to the map.
     */
    @Override
    public void setListener(CacheListener aValue)
    {
        listener = aValue;
    }

    /**
     * Returns true when a download was handed to FileDownloader or the file was found already
     * cached. It returns false for a null or empty URI, a missing map, or no network when a
     * download is needed.
     */
    public boolean download(String aFromUri, boolean aForce, boolean aAutoPlay)
    {
        boolean wResult = false;

        if (cache != null && aFromUri != null && aFromUri.length() > 0)
        {
            // A download is needed when forced, when the map does not mark the URI as cached, or
            // when the map says cached but the recorded file is gone from disk.
            if (aForce || !cache.isCached(aFromUri) || !new File(cache.getPath(aFromUri)).exists())
            {
                if (NetworkChecker.isAvailable())
                {
                    //first update the cache
                    cache.setStatus(aFromUri, DownloadStatus.QUEUED);

                    //now download file - create directories first
                    new File(cache.getDirectory()).mkdirs();

                    // The path is generated and stored in the map first, because TO_PATH below is
                    // read back from the map rather than from this local.
                    String wToPath = cache.generatePath(aFromUri);
                    cache.setLocalPath(aFromUri, wToPath);

                    Intent wIntent = new Intent(this, FileDownloader.class);
                    wIntent.putExtra("com.music.jul.hit.extra.FROM_URI", aFromUri);
                    wIntent.putExtra("com.music.jul.hit.extra.TO_PATH", cache.getPath(aFromUri));
                    wIntent.putExtra("com.music.jul.hit.extra.ACCEPT_HEADER", "audio/*");
                    wIntent.putExtra("com.music.jul.hit.extra.AUTOPLAY", aAutoPlay);
                    wIntent.putExtra("com.music.jul.hit.extra.OVERWRITE", false);

                    ArrayList<String> wList = new ArrayList<String>();
                    wList.add("text/html");

                    wIntent.putStringArrayListExtra("com.music.jul.hit.extra.UNACCEPTABLE_MIME_TYPES", wList);
                    startService(wIntent);

                    wResult = true;
                }
            }
            else
            {
                //file is already in the cache
                String wToPath = cache.getPath(aFromUri);
                // When the file is already cached, the downloader is not involved: the status
                // becomes READY and ALREADY_IN_CACHE is sent straight away with the existing path.
                cache.setStatus(aFromUri, DownloadStatus.READY);

                Intent wIntent = new Intent();
                wIntent.setAction("com.music.jul.hit.AudioCache.broadcast.ALREADY_IN_CACHE");
                wIntent.addCategory(Intent.CATEGORY_DEFAULT);
                wIntent.putExtra("com.music.jul.hit.extra.FROM_URI", aFromUri);
                wIntent.putExtra("com.music.jul.hit.extra.TO_PATH", wToPath);
                wIntent.putExtra("com.music.jul.hit.extra.AUTOPLAY", aAutoPlay);
                sendBroadcast(wIntent);

                wResult = true;
            }
        }

        return wResult;
    }

    /**
     * Returns true whenever the URI is marked cached, even though the work on an existing file is
     * handed to FileCheckTask and finishes after this call returns.
     */
    public boolean deleteItem(String aFromUri)
    {
        boolean wResult = false;

        if (cache != null && aFromUri != null && aFromUri.length() > 0)
        {
            if (cache.isCached(aFromUri))
            {
                wResult = true;

                String wToPath = cache.getPath(aFromUri);

                if (wToPath != null && wToPath.length() > 0)
                {
                    File wFile = new File(wToPath);

                    if (wFile.exists())
                    {
                        // CheckCallback receives this service together with the URI and path, so
                        // the task's result can be applied to the right entry later.
                        FileCheckTask wTask = new FileCheckTask(
                                new CheckCallback(this, aFromUri, wToPath));

                        wTask.execute(wToPath);
                    }
                    else
                    {
                        // The file is already missing from disk, so only the map entry is reset:
                        // it is marked not downloaded and its status becomes READY.
                        cache.setDownloaded(aFromUri, false);
                        cache.setStatus(aFromUri, DownloadStatus.READY);
                    }
                }
            }
        }

        return wResult;
    }

    public void cancelDownload(String aFromUri)
    {
        if (cache != null && aFromUri != null && aFromUri.length() > 0)
        {
            DownloadStatus wStatus = cache.getStatus(aFromUri);

            // Only an item in DOWNLOADING gets a CANCEL intent; QUEUED and every other status
            // produce no call here. The status changes to CANCELLED only when
            // FileDownloaderReceiver receives the downloader's CANCELLED broadcast.
            if (wStatus != DownloadStatus.QUEUED)
            {
                if (wStatus == DownloadStatus.DOWNLOADING)
                {
                    Intent wIntent = new Intent("com.music.jul.hit.FileDownloader.action.CANCEL", null,
                            this.getApplicationContext(), FileDownloader.class);

                    wIntent.putExtra("com.music.jul.hit.extra.FROM_URI", aFromUri);
                    startService(wIntent);
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to read the named file, unless that same file is the load already in
     * progress. Requesting a different file replaces loadFileName, so the loader receiver then
     * ignores replies for the earlier file.
     */
    void loadCache(String aFileName)
    {
        if (aFileName != null && aFileName.length() > 0)
        {
            if (cache != null && !aFileName.equals(loadFileName))
            {
                Intent wIntent = new Intent(this, AudioCacheLoader.class);
                wIntent.putExtra("com.music.jul.hit.extra.FILENAME", aFileName);

                loading = true;
                loadFileName = aFileName;

                startService(wIntent);

                // A select that is waiting for this file is satisfied by this load, so it no
                // longer needs to be pending.
                if (aFileName.equals(pendingFileName))
                    pendingFileName = "";
            }
        }
    }

    /**
     * Sends the current map, cast to AudioCacheMap, to AudioCacheSaver under the given name,
     * unless that name is the save already in progress.
     */
    private void saveCache(String aFileName)
    {
        if (aFileName != null && aFileName.length() > 0)
        {
            if (cache != null && !aFileName.equals(saveFileName))
            {
                Intent wIntent = new Intent(this, AudioCacheSaver.class);
                wIntent.putExtra("com.music.jul.hit.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                wIntent.putExtra("com.music.jul.hit.extra.FILENAME", aFileName);

                saving = true;
                saveFileName = aFileName;

                startService(wIntent);
            }
        }
    }

    /**
     * If no file has been loaded yet, the new file is loaded directly. If a different file is
     * current, the current one is saved and the new one is queued for the saver receiver to load.
     * Selecting the current file again only clears any queued switch: for example, with current
     * "a.dat", select("b.dat") followed by select("a.dat") leaves pending empty.
     */
    public void select(String aFileName)
    {
        if (aFileName != null && aFileName.length() > 0)
        {
            if (cacheFileName != null && cacheFileName.length() != 0)
            {
                if (!aFileName.equals(cacheFileName))
                {
                    pendingFileName = aFileName;

                    saveCache(cacheFileName);
                }
                else
                {
                    pendingFileName = "";
                }
            }
            else
            {
                //we have never loaded a cache before - just do it
                loadCache(aFileName);
            }
        }
    }

    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder(this);
    }

    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        // AudioCacheMap.EMPTY is treated like no map, so the service always starts with a fresh,
        // writable map.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();

        // The loader receiver replaces this listener with its own when it swaps in a loaded map.
        cache.setListener(new ServiceCacheListener(this));

        // Each receiver is created and registered only if its field is still null, which keeps a
        // second onCreate on the same instance from registering it twice.
        if (downloaderReceiver == null)
        {
            IntentFilter wFilter = new IntentFilter("com.music.jul.hit.FileDownloader.broadcast.DOWNLOADED");
            wFilter.addAction("com.music.jul.hit.FileDownloader.broadcast.DOWNLOADING");
            wFilter.addAction("com.music.jul.hit.FileDownloader.broadcast.CANCELLED");
            wFilter.addAction("com.music.jul.hit.FileDownloader.broadcast.ERROR");
            wFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver(this);

            if (downloaderReceiver != null)
                registerLocalReceiver(downloaderReceiver, wFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter wFilter = new IntentFilter("com.music.jul.hit.AudioCacheSaver.broadcast.SAVED");
            wFilter.addAction("com.music.jul.hit.AudioCacheSaver.broadcast.CANCELLED");
            wFilter.addAction("com.music.jul.hit.AudioCacheSaver.broadcast.ERROR");
            wFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver(this);

            if (saverReceiver != null)
            {
                registerLocalReceiver(saverReceiver, wFilter);
                // The save and load names go from null to "" here, once their receiver is
                // registered.
                saving = false;
                saveFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter wFilter = new IntentFilter("com.music.jul.hit.AudioCacheLoader.broadcast.LOADED");
            wFilter.addAction("com.music.jul.hit.AudioCacheLoader.broadcast.CANCELLED");
            wFilter.addAction("com.music.jul.hit.AudioCacheLoader.broadcast.ERROR");
            wFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver(this);

            if (loaderReceiver != null)
            {
                registerLocalReceiver(loaderReceiver, wFilter);
                loading = false;
                loadFileName = "";
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String wAction = intent.getAction();

        // START and SET_ITEM do nothing beyond starting the service, which runs onCreate and
        // registers the receivers on the first start.
        if (wAction.equals("com.music.jul.hit.AudioCache.action.START"))
        {
        }
        else if (wAction.equals("com.music.jul.hit.AudioCache.action.SAVE_CACHE"))
        {
            String wFileName = intent.getStringExtra("com.music.jul.hit.extra.FILENAME");

            // A missing or empty name falls back to the default cache file; LOAD_CACHE below does
            // the same.
            if (wFileName == null || wFileName.length() == 0)
                wFileName = "com.music.jul.hit_cache.dat";

            saveCache(wFileName);
        }
        else if (wAction.equals("com.music.jul.hit.AudioCache.action.LOAD_CACHE"))
        {
            String wFileName = intent.getStringExtra("com.music.jul.hit.extra.FILENAME");

            if (wFileName == null || wFileName.length() == 0)
                wFileName = "com.music.jul.hit_cache.dat";

            loadCache(wFileName);
        }
        else if (wAction.equals("com.music.jul.hit.AudioCache.action.SET_ITEM"))
        {
        }
        else if (wAction.equals("com.music.jul.hit.AudioCache.action.DOWNLOAD"))
        {
            String wFromUri = intent.getStringExtra("com.music.jul.hit.extra.FROM_URI");
            // The intent's OVERWRITE flag becomes download's force argument.
            boolean wForce = intent.getBooleanExtra("com.music.jul.hit.extra.OVERWRITE", false);
            boolean wAutoPlay = intent.getBooleanExtra("com.music.jul.hit.extra.AUTOPLAY", false);

            download(wFromUri, wForce, wAutoPlay);
        }
        else if (wAction.equals("com.music.jul.hit.AudioCache.action.DELETE"))
        {
            String wFromUri = intent.getStringExtra("com.music.jul.hit.extra.FROM_URI");
            deleteItem(wFromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver these commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // The receivers are unregistered before the final save, so the saver's reply to that save
        // is not handled by this instance.
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            saveFileName = "";
        }

        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadFileName = "";
        }

        // The map is saved back to the file it was loaded from; when no file was ever loaded,
        // cacheFileName is empty and saveCache does nothing.
        saveCache(cacheFileName);

        if (cache != null)
            cache.setListener(null);

        // With the map gone, the forwarding methods return their defaults and download, deleteItem
        // and loadCache do nothing.
        cache = null;
    }
}

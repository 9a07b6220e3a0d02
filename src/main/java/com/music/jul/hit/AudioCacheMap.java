/*
 * Keeps one CacheItem per source URI in a HashMap. Lookups never add entries, while setters add
 * them on first use through item. Only setStatus and setItem report to the listener; the other
 * setters change fields silently. writeToParcel and CREATOR carry the items, but not the listener,
 * through a Parcel, which AudioCacheSaver and AudioCacheLoader turn into file bytes and back.
 */
package com.music.jul.hit;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: each URI mapped to its CacheItem. Setters create the item of a URI not held
 * yet; status changes are told to the listener.
 */
public class AudioCacheMap implements CacheController, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Null until setListener is called and never carried through a Parcel, so a map rebuilt by
     * CREATOR stays silent until a listener is set.
     */
    private CacheListener listener;

    /**
     * Gets the item of aFromUri, first storing a new default item when the URI is not held, so
     * contains is true after any setter.
     */
    private CacheItem item(String aFromUri)
    {
        CacheItem wItem = items.get(aFromUri);

        if (wItem == null)
        {
            wItem = new CacheItem();
            items.put(aFromUri, wItem);
        }

        return wItem;
    }

    private void statusChanged(String aFromUri, DownloadStatus aStatus)
    {
        if (listener != null)
            listener.onStatusChanged(aFromUri, aStatus);
    }

    @Override
    public DownloadStatus getStatus(String aFromUri)
    {
        return getItem(aFromUri).status;
    }

    @Override
    public void setStatus(String aFromUri, DownloadStatus aStatus)
    {
        // Reports even when the status is unchanged, so setting READY twice gives two notices.
        item(aFromUri).status = aStatus;
        statusChanged(aFromUri, aStatus);
    }

    @Override
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "com.music.jul.hit").getPath();
    }

    @Override
    public void setItem(String aFromUri, int aDuration, DownloadStatus aStatus)
    {
        CacheItem wItem = item(aFromUri);
        wItem.duration = aDuration;
        wItem.status = aStatus;
        statusChanged(aFromUri, aStatus);
    }

    @Override
    public boolean contains(String aFromUri)
    {
        return items.containsKey(aFromUri);
    }

    @Override
    public boolean isCached(String aFromUri)
    {
        return getItem(aFromUri).downloaded;
    }

    @Override
    public void setLocalPath(String aFromUri, String aToPath)
    {
        item(aFromUri).localPath = aToPath;
    }

    @Override
    public String getTag(String aFromUri)
    {
        // For an unheld URI getPath gives "", and the name of that empty File is "" as well.
        return new File(getPath(aFromUri)).getName();
    }

    @Override
    public String getPath(String aFromUri)
    {
        return getItem(aFromUri).localPath;
    }

    /**
     * A path in the cache folder named after the last part of aFileName, numbered so that it is
     * not the path of a file that already exists.
     */
    @Override
    public String generatePath(String aFileName)
    {
        String wName = aFileName.substring(aFileName.lastIndexOf('/') + 1)
                .replaceAll("[^A-Za-z0-9._-]", "_");
        File wFile = new File(getDirectory(), wName);

        // If a_b.mp3 exists, the next try is 1_a_b.mp3, then 2_a_b.mp3; the check holds only at
        // the moment of the call.
        for (int i = 1; wFile.exists(); i++)
            wFile = new File(getDirectory(), i + "_" + wName);

        return wFile.getPath();
    }

    @Override
    public void setDownloaded(String aFromUri, boolean aValue)
    {
        item(aFromUri).downloaded = aValue;
    }

    @Override
    public CacheItem getItem(String aFromUri)
    {
        CacheItem wItem = items.get(aFromUri);
        // The empty item is a new one each time and is not stored, so writes to it are lost.
        return wItem != null ? wItem : CacheItem.empty();
    }

    @Override
    public void setProgress(String aFromUri, int aValue)
    {
        item(aFromUri).progress = aValue;
    }

    @Override
    public void setListener(CacheListener aValue)
    {
        listener = aValue;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aParcel, int aFlags)
    {
        // The count comes first, then each entry's six fields in the order CREATOR reads them; the
        // two must change together.
        aParcel.writeInt(items.size());

        for (Map.Entry<String, CacheItem> wEntry : items.entrySet())
        {
            CacheItem wItem = wEntry.getValue();
            aParcel.writeString(wEntry.getKey());
            aParcel.writeString(wItem.localPath);
            aParcel.writeInt(wItem.duration);
            aParcel.writeString(wItem.status.name());
            aParcel.writeInt(wItem.downloaded ? 1 : 0);
            aParcel.writeInt(wItem.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel aParcel)
        {
            AudioCacheMap wMap = new AudioCacheMap();

            // A count of zero or less gives an empty map. Fields are set directly, so loading
            // notifies no listener, and a URI seen twice keeps its later fields.
            for (int i = aParcel.readInt(); i > 0; i--)
            {
                CacheItem wItem = wMap.item(aParcel.readString());
                wItem.localPath = aParcel.readString();
                wItem.duration = aParcel.readInt();
                // valueOf throws on a name that DownloadStatus no longer has, which
                // AudioCacheLoader turns into its ERROR broadcast.
                wItem.status = DownloadStatus.valueOf(aParcel.readString());
                wItem.downloaded = aParcel.readInt() != 0;
                wItem.progress = aParcel.readInt();
            }

            return wMap;
        }

        @Override
        public AudioCacheMap[] newArray(int aSize)
        {
            return new AudioCacheMap[aSize];
        }
    };
}

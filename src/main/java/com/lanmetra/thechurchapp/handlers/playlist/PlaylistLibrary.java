/*
 * All state is static. The item list is loaded from preferences on first access and is one shared
 * instance that every caller changes in place. Downloads run on a single background thread, which
 * reads items only through isCancelled and the file name. Every write to an item's state happens
 * in runnables posted to the main looper. Cancellation is seen only through downloadState, which
 * deleteItem resets through clearOfflineData. Structural changes are saved and then announced to
 * listeners.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StoragePaths;
import com.lanmetra.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The persistent library of downloaded media: an ordered list of PlaylistItems whose audio (and
 * artwork) is stored on the device. Downloads run one at a time in the background and report
 * their state and byte progress on the items, to the Listeners and as a local "mediaDownloadEvent"
 * broadcast carrying the item's "downloadKey" (its saved-state key). The list and the saved
 * sharing data are kept in the app preferences.
 */
public class PlaylistLibrary
{
    private static final String TAG = "PlaylistLibrary";
    private static final String PREF_LIBRARY = "media_downloads_library";
    private static final String PREF_SHARING_PREFIX = "SharingData_";
    private static final String DOWNLOAD_EVENT = "mediaDownloadEvent";
    private static final String STORAGE_NAME = "AudioTrack";
    private static final int PERMISSION_REQUEST_CODE = 4712;
    /**
     * Minimum gap between two progress reports of one download, so a fast transfer posts at most
     * about two updates a second.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    public interface Listener
    {
        void onItemUpdated(PlaylistItem item);

        void onLibraryChanged();
    }

    /**
     * Null until the first getItems call fills it; nothing in this class resets it afterwards.
     */
    private static ArrayList<PlaylistItem> items = null;
    /**
     * Copied before each notification, so a listener may add or remove itself while it is being
     * called.
     */
    private static final ArrayList<Listener> listeners = new ArrayList<>();
    /**
     * One thread, so queued downloads run strictly one after another in the order downloadItem
     * queued them.
     */
    private static final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Carries results from the download thread back to the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PlaylistLibrary()
    {
    }

    //region Library list
    // The live list, shared with the downloads screen and (while the downloads play) the queue.
    public static List<PlaylistItem> getItems()
    {
        if(items == null)
        {
            items = loadItems();
        }
        return items;
    }

    private static ArrayList<PlaylistItem> loadItems()
    {
        ArrayList<PlaylistItem> loaded = null;
        String stored = TheChurchApp.getPreferences().getString(PREF_LIBRARY, null);

        if(stored != null)
        {
            // Older stores may hold XML; anything else is parsed as JSON. A parser returning null
            // is treated like no stored value and yields an empty list.
            loaded = StringUtils.isXml(stored) ? PlaylistUtil.deserializePlaylistFromLegacyXML(stored) : PlaylistUtil.playlistFromJson(stored);
        }
        return (loaded != null) ? loaded : new ArrayList<PlaylistItem>();
    }

    public static void saveState()
    {
        SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
        // Always written as JSON, so an XML store is converted the first time the library is
        // saved.
        editor.putString(PREF_LIBRARY, PlaylistUtil.playlistToJson(getItems()));
        editor.apply();
    }

    /**
     * Linear search by PlaylistItem.matches that returns the first match, which may be a different
     * instance from the argument.
     */
    private static PlaylistItem findItem(PlaylistItem item)
    {
        if(item == null)
        {
            return null;
        }
        for(PlaylistItem libraryItem : getItems())
        {
            if(libraryItem.matches(item))
            {
                return libraryItem;
            }
        }
        return null;
    }

    // The library's copy of the item, or the item itself when it is not in the library.
    public static PlaylistItem getItem(PlaylistItem item)
    {
        PlaylistItem libraryItem = findItem(item);
        return (libraryItem != null) ? libraryItem : item;
    }

    // The library item with this saved-state key, or null.
    public static PlaylistItem getItem(String key)
    {
        if(key == null)
        {
            return null;
        }
        for(PlaylistItem libraryItem : getItems())
        {
            if(key.equals(libraryItem.getSavedStateKey()))
            {
                return libraryItem;
            }
        }
        return null;
    }

    public static void moveItem(int from, int to)
    {
        List<PlaylistItem> list = getItems();
        // Out-of-range or equal positions change and save nothing. Example: moving 0 to 2 in
        // [A,B,C] removes A to give [B,C], then inserts it at index 2 to give [B,C,A].
        if(from < 0 || from >= list.size() || to < 0 || to >= list.size() || from == to)
        {
            return;
        }
        PlaylistItem item = list.remove(from);
        list.add(to, item);
        saveState();
    }

    /**
     * Copies the library's download state onto an item from a feed or a saved playlist. An item the
     * library does not hold is an online file.
     */
    public static void resolveDownloadState(PlaylistItem item)
    {
        if(item == null)
        {
            return;
        }
        PlaylistItem libraryItem = findItem(item);

        if(libraryItem == null)
        {
            // Items the library does not hold lose their offline data unless they are already
            // marked as online files.
            if(item.downloadState != PlaylistItem.DownloadState.ONLINE_FILE)
            {
                item.clearOfflineData();
            }
        }
        else if(libraryItem != item)
        {
            // The fields are copied one by one so the feed item stays a separate object; when the
            // library instance itself is passed, nothing is copied.
            item.downloadState = libraryItem.downloadState;
            item.downloadedFilePath = libraryItem.downloadedFilePath;
            item.downloadTotalBytes = libraryItem.downloadTotalBytes;
            item.downloadBytesComplete = libraryItem.downloadBytesComplete;
            item.downloadTimeRemaining = libraryItem.downloadTimeRemaining;
        }
    }
    //endregion

    //region Downloads
    /**
     * Adds the item to the top of the library and queues its download. Returns false when the item
     * cannot be downloaded or is already downloading or downloaded.
     */
    public static boolean downloadItem(PlaylistItem item)
    {
        if(item == null)
        {
            return false;
        }
        if(!item.isDownloadable() || item.getAudioUrl() == null)
        {
            // Rejected items get a toast and are never added to the library.
            item.showToastUnableToDownload();
            return false;
        }

        PlaylistItem libraryItem = findItem(item);

        if(libraryItem != null)
        {
            PlaylistItem.DownloadState state = libraryItem.downloadState;
            // Only FAILED or other idle states may restart, so a repeat request for a queued,
            // running or finished item changes nothing.
            if(state == PlaylistItem.DownloadState.DOWNLOAD_PENDING || state == PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS || state == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE)
            {
                return false;
            }
        }
        else
        {
            // New items go to the top of the list, and the instance passed in becomes the
            // library's own copy.
            libraryItem = item;
            getItems().add(0, libraryItem);
        }

        libraryItem.downloadState = PlaylistItem.DownloadState.DOWNLOAD_PENDING;
        libraryItem.downloadBytesComplete = 0;
        libraryItem.downloadTotalBytes = 0;
        // -1 marks the remaining time as unknown, the same value the progress code uses when it
        // cannot estimate.
        libraryItem.downloadTimeRemaining = -1;

        if(libraryItem.sharingData != null)
        {
            // Sharing data is stored under its own preference key derived from the saved-state
            // key, apart from the list.
            saveSharingData(getSharingDataKey(libraryItem), libraryItem.sharingData);
        }

        // Saved as PENDING before the download starts, so a run ended mid-download leaves a
        // pending item that checkAndMigrateMediaDownloads turns into FAILED.
        saveState();
        notifyLibraryChanged();
        notifyItemUpdated(libraryItem);

        final PlaylistItem queuedItem = libraryItem;
        // The runnable captures the same object the list holds, so the download thread sees state
        // changes made by deleteItem.
        downloadExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                runDownload(queuedItem);
            }
        });
        return true;
    }

    private static boolean isCancelled(PlaylistItem item)
    {
        // A deleted item is no longer pending or in progress.
        return item.downloadState != PlaylistItem.DownloadState.DOWNLOAD_PENDING && item.downloadState != PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS;
    }

    // Runs on the download thread.
    private static void runDownload(final PlaylistItem item)
    {
        // An item deleted while it waited behind another download never starts.
        if(isCancelled(item))
        {
            return;
        }

        String dir = StoragePaths.getPath(STORAGE_NAME);
        // The path is computed once here; the final step deletes this same path if the item was
        // cancelled or the download failed.
        final String audioPath = new File(dir, fileNameFor(item, item.getAudioUrl(), "mp3")).getAbsolutePath();

        postToMain(new Runnable()
        {
            @Override
            public void run()
            {
                // The state moves to IN_PROGRESS on the main thread, and only if no delete came
                // first.
                if(!isCancelled(item))
                {
                    item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS;
                    notifyItemUpdated(item);
                }
            }
        });

        // Blocks this thread until the audio is fully written, fails, or the item is cancelled.
        boolean success = downloadFile(item, item.getAudioUrl(), audioPath, true);

        // The artwork is optional: the item still counts as downloaded without it.
        String imagePath = null;
        URL imageUrl = item.getAudioMediaItemImageDownloadUrl();
        if(success && imageUrl != null && !isCancelled(item))
        {
            imagePath = new File(dir, fileNameFor(item, imageUrl, "jpg")).getAbsolutePath();
            // A failed artwork download only drops the image path; the audio result stands.
            if(!downloadFile(item, imageUrl, imagePath, false))
            {
                imagePath = null;
            }
        }

        final boolean completed = success;
        final String downloadedImagePath = imagePath;
        postToMain(new Runnable()
        {
            @Override
            public void run()
            {
                // A delete that arrived during the download wins: the files just written are
                // removed and the item keeps the state deleteItem gave it.
                if(isCancelled(item))
                {
                    deleteFile(audioPath);
                    deleteFile(downloadedImagePath);
                    return;
                }

                if(completed)
                {
                    item.downloadedFilePath = audioPath;
                    // The image path is kept only when the item has an audio media item to hold
                    // it.
                    if(downloadedImagePath != null && item.getAudioMediaItem() != null)
                    {
                        item.getAudioMediaItem().imageDownloadPath = downloadedImagePath;
                    }
                    item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;
                    item.downloadTimeRemaining = -1;
                }
                else
                {
                    // The partial audio file is removed, and the item stays in the library as
                    // FAILED so downloadItem accepts it again.
                    deleteFile(audioPath);
                    item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_FAILED;
                    item.downloadTimeRemaining = -1;
                }
                saveState();
                notifyItemUpdated(item);
                notifyLibraryChanged();
            }
        });
    }

    /**
     * Names the file after the item's saved-state key plus the URL's extension. For example, a URL
     * path ending in talk.m4a with key abc gives abc.m4a, while a path ending in "talk" or "talk."
     * gets the default extension. An empty key is replaced by the hex hash of the whole URL.
     */
    private static String fileNameFor(PlaylistItem item, URL url, String defaultExtension)
    {
        String name = new File(url.getPath()).getName();
        int dot = name.lastIndexOf('.');
        String extension = (dot >= 0 && dot < name.length() - 1) ? name.substring(dot + 1) : defaultExtension;
        String key = item.getSavedStateKey();
        String base = StringUtils.isNotEmpty(key) ? key : Integer.toHexString(url.toString().hashCode());
        return String.format("%s.%s", base, extension);
    }

    // Streams the url into filePath. Progress is reported for the audio file only.
    private static boolean downloadFile(final PlaylistItem item, URL url, String filePath, final boolean reportProgress)
    {
        HttpURLConnection connection = null;
        File file = new File(filePath);

        try
        {
            File parent = file.getParentFile();
            // Creates the storage folder on first use; if the folder still does not exist, opening
            // the output stream throws and the catch below returns false.
            if(parent != null && !parent.exists())
            {
                parent.mkdirs();
            }

            connection = (HttpURLConnection) url.openConnection();
            // 15 s to connect and 30 s between reads; a timeout throws and is reported as a failed
            // download.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);

            int status = connection.getResponseCode();
            // Any status outside 2xx fails before the file is created.
            if(status < 200 || status >= 300)
            {
                Log.e(TAG, "Download failed with HTTP " + status + ": " + url);
                return false;
            }

            // -1 when the server sends no length; progress then reports 0 total bytes and -1
            // remaining time.
            final long total = connection.getContentLength();
            long received = 0;
            long started = System.currentTimeMillis();
            long lastReport = 0;

            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[16384];
                int read;

                while((read = input.read(buffer)) != -1)
                {
                    // Checked before every write, so a delete stops the transfer within one 16 KB
                    // buffer; the finally blocks still close the streams and disconnect.
                    if(isCancelled(item))
                    {
                        return false;
                    }
                    output.write(buffer, 0, read);
                    received += read;

                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first buffer always produces a report.
                    if(reportProgress && now - lastReport >= PROGRESS_INTERVAL_MS)
                    {
                        lastReport = now;
                        // The count is copied into a final because the posted runnable reads it
                        // later, after received has moved on.
                        final long bytes = received;
                        // Remaining time from the average rate so far, for example 2 MB of 8 MB in
                        // 10 s leaves 30 s.
                        final long remaining = (total > 0 && bytes > 0) ? (now - started) * (total - bytes) / bytes : -1;
                        postToMain(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(!isCancelled(item))
                                {
                                    item.downloadBytesComplete = bytes;
                                    item.downloadTotalBytes = Math.max(total, 0);
                                    item.downloadTimeRemaining = remaining;
                                    notifyItemUpdated(item);
                                }
                            }
                        });
                    }
                }
            }
            finally
            {
                output.close();
                input.close();
            }
            // True only after the stream ended at -1 and both streams closed without an exception.
            return true;
        }
        catch(Exception e)
        {
            // Any I/O failure, including one while closing, returns false here.
            Log.e(TAG, "Download failed: " + url + " " + e);
            return false;
        }
        finally
        {
            if(connection != null)
            {
                // Runs on every path, including the cancel return inside the loop.
                connection.disconnect();
            }
        }
    }

    /**
     * Removes the item from the library, cancels its download and deletes its files. With bulk
     * the caller saves the library and notifies listeners after the last item.
     */
    public static void deleteItem(PlaylistItem item, boolean bulk)
    {
        PlaylistItem libraryItem = findItem(item);
        if(libraryItem == null)
        {
            // An item the library does not hold is ignored, in bulk mode as well.
            return;
        }

        // The player stops an item that plays from the file about to be removed.
        PlaybackController.getInstance().onLocalItemDeleted(libraryItem);

        // The paths are read before the item is removed and cleared, so its files can still be
        // found.
        String audioPath = libraryItem.downloadedFilePath;
        String imagePath = libraryItem.getAudioMediaItemImageDownloadPath();
        getItems().remove(libraryItem);
        deleteFile(audioPath);
        deleteFile(imagePath);
        removeSharingData(getSharingDataKey(libraryItem));

        // Clearing the offline data also ends a running download of the item (see isCancelled).
        libraryItem.clearOfflineData();
        if(item != libraryItem)
        {
            // A separate feed copy passed in is cleared too, so the caller's object no longer
            // shows as downloaded.
            item.clearOfflineData();
        }
        // Item listeners and the broadcast fire even in bulk mode; only saving, the
        // library-changed event and the queue update wait for the caller.
        notifyItemUpdated(libraryItem);

        if(!bulk)
        {
            saveState();
            notifyLibraryChanged();
            PlaybackController.updateQueue();
        }
    }

    private static void deleteFile(String path)
    {
        if(StringUtils.isNotEmpty(path))
        {
            File file = new File(path);
            // A missing file is not treated as an error; only a failed delete of an existing file
            // is logged.
            if(file.exists() && !file.delete())
            {
                Log.w(TAG, "Could not delete " + path);
            }
        }
    }

    /**
     * Run at start. Downloads a previous run left unfinished are marked failed, and downloads kept
     * in the legacy external folders are moved into app storage once the storage permission is
     * granted (it is requested from the activity when missing).
     */
    public static void checkAndMigrateMediaDownloads(Activity activity)
    {
        boolean changed = false;
        boolean needsLegacyMigration = false;

        for(PlaylistItem item : getItems())
        {
            if(item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_PENDING || item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS)
            {
                // Pending or running states become FAILED, which downloadItem accepts for a new
                // attempt.
                item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_FAILED;
                changed = true;
            }
            if(PlaylistUtil.hasLegacyFilePaths(item))
            {
                needsLegacyMigration = true;
            }
        }

        if(changed)
        {
            saveState();
        }

        if(needsLegacyMigration && activity != null)
        {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            // With the permission, every item goes through migrateLegacyFilePaths; without it,
            // this call only makes the request and migrates nothing.
            if(ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
            {
                for(PlaylistItem item : getItems())
                {
                    PlaylistUtil.migrateLegacyFilePaths(item);
                }
                changed = true;
            }
            else
            {
                ActivityCompat.requestPermissions(activity, new String[] { permission }, PERMISSION_REQUEST_CODE);
            }
        }

        // Listeners are told once, whether states were reset, paths were migrated, or both.
        if(changed)
        {
            notifyLibraryChanged();
        }
    }
    //endregion

    //region Sharing data
    public static String getSharingDataKey(PlaylistItem item)
    {
        // A null item gives the bare prefix as the key.
        return PREF_SHARING_PREFIX + ((item != null) ? item.getSavedStateKey() : "");
    }

    public static SharingData getSavedSharingData(String key)
    {
        String stored = TheChurchApp.getPreferences().getString(key, null);
        // A missing key gives null; otherwise parsing is left to SharingData.
        return (stored != null) ? SharingData.parse(stored) : null;
    }

    public static void saveSharingData(String key, SharingData sharingData)
    {
        if(sharingData == null)
        {
            // Null sharing data leaves any stored value in place.
            return;
        }
        SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
        editor.putString(key, SharingData.serialize(sharingData));
        editor.apply();
    }

    private static void removeSharingData(String key)
    {
        SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
        editor.remove(key);
        editor.apply();
    }
    //endregion

    //region Listeners and events
    public static void addListener(Listener listener)
    {
        // Null and duplicate registrations are ignored, so each listener is called once per event.
        if(listener != null && !listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public static void removeListener(Listener listener)
    {
        listeners.remove(listener);
    }

    public static void notifyLibraryChanged()
    {
        for(Listener listener : new ArrayList<>(listeners))
        {
            listener.onLibraryChanged();
        }
    }

    private static void notifyItemUpdated(PlaylistItem item)
    {
        for(Listener listener : new ArrayList<>(listeners))
        {
            listener.onItemUpdated(item);
        }

        // Every item update is also broadcast with the item's saved-state key, which
        // getItem(String) turns back into the library item.
        Intent event = new Intent(DOWNLOAD_EVENT);
        event.putExtra("downloadKey", item.getSavedStateKey());
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(event);
    }

    private static void postToMain(Runnable runnable)
    {
        // The main looper runs posted runnables in order, so all progress reports of a download
        // land before its final result.
        mainHandler.post(runnable);
    }
    //endregion
}

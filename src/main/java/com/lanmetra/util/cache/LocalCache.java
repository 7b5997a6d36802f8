/*
 * Keeps an app instance's cache manifests and answers lookups of colours, images and files by
 * asset key. Three manifests are held: a default one bundled in the app assets, the active one
 * whose hash is stored in shared preferences, and a pending one being updated.
 * initializePendingManifest starts an update by downloading a new manifest. onDownloadComplete
 * checks that manifest's MD5, stores its hash as pending and fetches every item that fails
 * validation, tracking them in pendingDownloads. When the count reaches zero and all items
 * validate, activatePendingManifest moves the pending hash and manifest to active. Static lookups
 * search the active manifest and then the default one, and for a sub-app may take the root app's
 * item instead.
 */
package com.lanmetra.util.cache;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.FeedApi;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.BitmapUtil.BitmapStreamLoader;
import com.lanmetra.util.BitmapUtil.BitmapStreamLoader.BitmapProvider;
import com.lanmetra.util.FileUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.UrlUtils;
import com.lanmetra.util.cache.CacheItem.ValidateDelegate;

import com.lanmetra.util.StoragePaths;
import com.lanmetra.util.StoragePaths.DownloadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LocalCache implements DownloadListener
{
	/**
	 * Manifests are stored as cache.json_<hash>, and onDownloadComplete finds this text in a path
	 * to tell a manifest download from an item download.
	 */
	private static final String FILENAME_MANIFEST = "cache.json";
	/**
	 * The app key is appended so each instance tracks its own hashes; formatted with an empty
	 * suffix, these keys become the prefixes addStoredManifestFiles matches.
	 */
	private static final String FORMAT_KEY_LOCALCACHE_HASH_ACTIVE = "localCacheHashActive_%s";
	private static final String FORMAT_KEY_LOCALCACHE_HASH_PENDING = "localCacheHashPending_%s";
	private static final String FILE_LOCALCACHE_DEFAULT = "defaultCache.json";
	/**
	 * The asset folder that holds the bundled default manifest, also put in front of that
	 * manifest's item URLs.
	 */
	private static final String DIR = "LocalCache";
	private static final String FILE_LOCALCACHE_SCHEME = "file";
	private static final String TAG = "LocalCache";
	
	private String appKey = null;
	
	private CacheManifest manifestDefault = null;
	private CacheManifest manifestActive = null;
	private CacheManifest manifestPending = null;
	
	private enum ManifestStatus {
		NONE,
		SUCCESS,
		FAILED,
		UNKNOWN,
	}
	
	/**
	 * NONE until an update starts; UNKNOWN while items download; then SUCCESS or FAILED, and
	 * debugAppendCacheData reports the FAILED message.
	 */
	private ManifestStatus manifestStatus = ManifestStatus.NONE;
	private String manifestStatusMessage = null;
	
	/**
	 * Counts queued item downloads plus one guard held while downloadPendingManifestItems is still
	 * queueing, so an early completion cannot bring the count to zero before the loop ends.
	 */
	private int pendingDownloads = 0;
	private AppLoadListener setupDelegate = null;
	
	public LocalCache(String appKey)
	{
		this.appKey = appKey;
		initializeCache();
	}
	
	/**
	 * The pending hash is copied to the active key and the pending key removed in one commit, so
	 * the next initializeCache loads this manifest as active.
	 */
	private void activatePendingManifest()
	{
		SharedPreferences sp = TheChurchApp.getPreferences();
		Editor ed = sp.edit();
		ed.putString(getActiveHashKey(), sp.getString(getPendingHashKey(), null));
		ed.remove(getPendingHashKey());
		ed.commit();
		
		manifestStatus = ManifestStatus.SUCCESS;
		manifestStatusMessage = "Manifest Loaded";
		manifestActive = manifestPending;
		manifestPending = null;
		
		if (manifestActive != null)
			manifestActive.index();
	}
	
	/**
	 * Appends the current instance's active and pending hashes, or "none" when unset, and the
	 * failure message after a failed update.
	 */
	public static void debugAppendCacheData(List<Pair<String, String>> data)
	{
		LocalCache cache = ApplicationInstance.getCurrentInstance().getLocalCache();
		SharedPreferences sp = TheChurchApp.getPreferences();
		
		data.add(Pair.create("active manifest hash", sp.getString(cache.getActiveHashKey(), "none")));
		data.add(Pair.create("pending manifest hash", sp.getString(cache.getPendingHashKey(), "none")));
		
		if (cache.manifestStatus == ManifestStatus.FAILED)
		{
			data.add(Pair.create("manifest error", cache.manifestStatusMessage));
		}
	}
	
	private void downloadPendingManifestItems()
	{
		manifestStatusMessage = null;
		manifestStatus = ManifestStatus.UNKNOWN;
		
		if (manifestPending == null)
		{
			pendingManifestFailed("Pending manifest missing");
			return;
		}
		
		List<CacheItem> items = manifestPending.cacheItems;
		
		if (items == null)
		{
			pendingManifestFailed("Pending manifest missing cache items");
			return;
		}
		
		// The guard described on the field; the final decrement below releases it.
		pendingDownloads = 1;
		
		for (CacheItem cacheItem : items)
		{
			// Items already on disk with a matching hash are skipped, so only missing or changed
			// files are fetched.
			if (!cacheItem.validate())
			{
				String filepath = getFilePathForCacheItem(cacheItem);
				
				if (filepath == null)
				{
					pendingManifestFailed("Pending manifest contains an invalid cache item");
					// Releases the guard; downloads already queued still count down later, but
					// with manifestPending cleared they activate nothing.
					pendingDownloads--;
					return;
				}
				
				pendingDownloads++;
				StoragePaths.downloadFile(cacheItem.url, cacheItem.hash, this, filepath);
			}
		}
		
		// A count still at one means nothing needed fetching or every queued download already
		// finished, so activation happens here without validation. Example: all three items
		// validate, the count stays 1, the manifest activates and the count drops to 0.
		if (pendingDownloads == 1)
			activatePendingManifest();
		
		pendingDownloads--;
	}
	
	private String getActiveHashKey()
	{
		return String.format(FORMAT_KEY_LOCALCACHE_HASH_ACTIVE, appKey);
	}
	
	/**
	 * The item from the manifest index is changed in place: its url becomes the path of the
	 * image-set URL chosen for imageWidth, and the item keeps that url for later lookups.
	 */
	public static CacheItem getCacheImageItem(String key, int imageWidth)
	{
		CacheItem item = getCachedItem(key, CacheItem.CacheItemType.Image);
		
		if (item == null)
			return null;
		
		if (item.imageSet == null)
			return null;
		
		URL url = item.imageSet.getOptimalUrl(imageWidth, 0, null);
		
		if (url == null)
			return null;
		
		item.url = getFilePathForImageUrl(url);
		return item;
	}
	
	/**
	 * Picks a source by the form of item.url: a file URL opens directly, an asset URL opens from
	 * the app assets, and anything else opens the stored key_hash file. A null item yields null
	 * rather than an exception.
	 */
	public static InputStream getCacheItemStream(CacheItem item) throws IOException
	{
		InputStream is = null;
		
		if (item != null)
		{
			if (FileUtils.isFileUrl(item.url))
			{
				is = new FileInputStream(item.url);
			}
			else if (UrlUtils.isAssetUrl(item.url))
			{
				String filepath = UrlUtils.getAssetPath(item.url);
				AssetManager assets = TheChurchApp.getAppContext().getAssets();
				is = assets.open(filepath);
			}
			else
			{
				String filepath = getFilePathForCacheItem(item);
				
				if (filepath == null)
					throw new IOException("Invalid cache item path");
				
				is = new FileInputStream(filepath);
			}
		}
		
		return is;
	}
	
	public static Bitmap getCachedBitmap(String key, final int imageWidth)
	{
		final CacheItem item = getCacheImageItem(key, imageWidth);
		
		if (item == null)
			return null;

		// Each call to the provider opens a new stream, so the loader opens the item only when it
		// asks for it.
		BitmapProvider provider = new BitmapProvider() {
			public InputStream getBitmapStream() throws IOException
			{
				return getCacheItemStream(item);
			}
		};
		
		return BitmapStreamLoader.load(provider, imageWidth);
	}
	
	public static Integer getCachedColor(String key)
	{	
		CacheItem item = getCachedItem(key, CacheItem.CacheItemType.Color);
		// A malformed colour string makes Color.parseColor throw IllegalArgumentException out of
		// this method.
		return item != null ? Color.parseColor(item.color) : null;
	}
	
	/**
	 * Returns null when the key is absent, when it is stored under another type, or when reading
	 * fails.
	 */
	public static byte[] getCachedFile(String key)
	{
		CacheItem item = getCachedItem(key, CacheItem.CacheItemType.File);
		
		try 
		{
			InputStream is = getCacheItemStream(item);
			
			if (is == null)
				return null;
			
			byte[] buffer = new byte[is.available()];
			is.read(buffer, 0, is.available());
			is.close();
			return buffer;
		}
		catch (Exception e)
		{}
		
		return null;
	}
	
	/**
	 * The active manifest of the relevant instance is searched first, then its default one. For a
	 * sub-app, the root's active manifest then wins when the app found nothing or the root item is
	 * global. Example: both list key k and the root's k has isGlobal true, so the root's item is
	 * returned.
	 */
	private static CacheItem getCachedItem(String key, CacheItem.CacheItemType itemType)
	{
		CacheItem rootItem = null;
		CacheItem appItem = null;
		ApplicationInstance app = ApplicationInstance.getCurrentInstance();
		
		if (itemType == CacheItem.CacheItemType.Color ||
				itemType == CacheItem.CacheItemType.Image)
		{
			// Colors and images come from the theming instance.
			app = ApplicationInstance.getInstanceForTheming();
		}
		
		LocalCache appCache = app.getLocalCache();
		
		if (appCache.manifestActive != null)
			appItem = getCachedItem(key, itemType, appCache.manifestActive.indexedItems);
		
		if (appItem == null && appCache.manifestDefault != null)
			appItem = getCachedItem(key, itemType, appCache.manifestDefault.indexedItems);
		
		// Only the root's active manifest is consulted here; its default manifest is not.
		if (app.getIsSubApp())
		{
			LocalCache rootCache = ApplicationInstance.getRootInstance().getLocalCache();
			
			if (rootCache.manifestActive != null)
			{
				rootItem = getCachedItem(key, itemType, rootCache.manifestActive.indexedItems);
				
				if (rootItem != null && (appItem == null || rootItem.isGlobal))
					appItem = rootItem;
			}
		}

		return appItem;
	}
	
	/**
	 * Asset items are read from their asset URL. Other items live in the storage directory as
	 * key_hash, so key bg with hash a1 maps to <dir>/bg_a1, or to null if that name resolves
	 * outside the directory.
	 */
	public static String getFilePathForCacheItem(CacheItem item)
	{
		if (item == null)
			return null;
		
		if (UrlUtils.isAssetUrl(item.url))
			return item.url;
		else
			return resolveInStorageDir(StoragePaths.getStorageDir(LocalCache.class), String.format("%s_%s", item.key, item.hash));
	}
	
	/**
	 * Both paths are canonicalised, and the name is accepted only if its canonical parent is the
	 * directory itself. A name containing ".." or a separator that leaves the directory, or points
	 * into a subfolder, therefore gives null.
	 */
	private static String resolveInStorageDir(String dir, String name)
	{
		try
		{
			File base = new File(dir).getCanonicalFile();
			File file = new File(base, name).getCanonicalFile();
			
			if (!base.equals(file.getParentFile()))
				return null;
		}
		catch (IOException e)
		{
			return null;
		}
		
		// The path keeps dir as given; the cleanup in initializePendingManifest compares such
		// strings with File.getPath of the directory's entries.
		return String.format("%s/%s", dir, name);
	}
	
	/**
	 * Strips one leading slash from the URL path, so /img/a.png becomes img/a.png.
	 */
	public static String getFilePathForImageUrl(URL url)
	{
		return url.getPath().replaceFirst("^\\/", "");
	}
	
	private static String getFilePathForManifest(String prefKey)
	{
		SharedPreferences sp = TheChurchApp.getPreferences();
		// With no hash stored, String.format writes null, which gives the name cache.json_null.
		String hash = sp.getString(prefKey, null);
		return resolveInStorageDir(StoragePaths.getStorageDir(LocalCache.class), String.format("%s_%s", FILENAME_MANIFEST, hash));
	}
	
	private String getPendingHashKey()
	{
		return String.format(FORMAT_KEY_LOCALCACHE_HASH_PENDING, appKey);
	}
	
	/**
	 * Bundled default items get the asset folder put in front of their url, the same folder the
	 * default manifest is read from. The active manifest named by the stored hash is then loaded,
	 * and each loaded manifest is indexed for key lookups.
	 */
	private void initializeCache()
	{
		manifestDefault = loadDefaultManifest();
		
		if (manifestDefault != null)
		{
			for (CacheItem item : manifestDefault.cacheItems)
			{
				item.url = String.format("%s/%s", DIR, item.url);
			}
			
			manifestDefault.index();
		}
		
		manifestActive = loadManifest(getActiveHashKey());
		
		if (manifestActive != null)
			manifestActive.index();
	}
	
	/**
	 * Any failure, such as a missing asset, yields null, and lookups then skip the default
	 * manifest.
	 */
	private CacheManifest loadDefaultManifest()
	{
		CacheManifest manifest = null;

		try 
		{
			AssetManager assets = TheChurchApp.getAppContext().getAssets();
			String name = FILE_LOCALCACHE_DEFAULT;
			String filepath = String.format("%s/%s", DIR, name);
			InputStream is = assets.open(filepath);
			manifest = parseManifest(is);
			is.close();
		}
		catch (Exception e)
		{
		}
		
		return manifest;
	}
	
	/**
	 * Loads one of the two known manifest files.
	 * @param prefKey The preference key holding the hash of the manifest file to be loaded.
	 * @return The loaded/parsed manifest file. Null on error.
	 */
	private CacheManifest loadManifest(String prefKey)
	{
		CacheManifest manifest = null;
		String filepath = getFilePathForManifest(prefKey);

		if (filepath != null)
		{
			InputStream is = null;
			
			try 
			{
				is = new FileInputStream(filepath);
				manifest = parseManifest(is);
				is.close();
			}
			catch (Exception e)
			{
				// A manifest that cannot be opened or parsed loses its preference key, so later
				// runs stop naming it; for the active key, lookups then fall back to the default
				// manifest.
				SharedPreferences sp = TheChurchApp.getPreferences();
				Editor ed = sp.edit();
				ed.remove(prefKey);
				ed.commit();
			}
		}
		
		return manifest;
	}
	
	/**
	 * Returns the digest as 32 lowercase hex digits, two per byte; initializePendingManifest
	 * lowercases the manifest hash so the two strings can be equal.
	 */
	public static String md5Hash(byte[] bytes) 
	{
		MessageDigest digest = null;
		byte[] digestBytes = null;

		try 
		{
			digest = MessageDigest.getInstance("MD5");
			digest.update(bytes);
			digestBytes = digest.digest();
		}
		catch (Exception e)
		{
			return null;
		}

		StringBuilder stringBuilder = new StringBuilder();

		for (byte b : digestBytes)
			stringBuilder.append(String.format(Locale.US, "%02x", b));

		return stringBuilder.toString();
	}
	
	private CacheManifest parseManifest(InputStream is) throws IOException
	{
		// Reads the stream into one string using the platform default charset before JSON parsing.
		byte[] buf = new byte[is.available()];
		is.read(buf, 0, is.available());
		String contents = new String(buf);
		return parseManifest(contents);
	}
	
	/**
	 * Records the failure and drops the pending manifest. Any pending hash already stored stays in
	 * preferences, so a later call with that hash reloads the manifest and retries its items.
	 */
	private void pendingManifestFailed(String message)
	{
		manifestStatusMessage = message;
		manifestStatus = ManifestStatus.FAILED;
		manifestPending = null;
	}
	
	public void initializePendingManifest(String url, String hash)
	{
		// Starts an update, or cleans up when the hash is already active. An empty url or hash
		// does nothing.
		if (!StringUtils.isNotEmpty(url) || !StringUtils.isNotEmpty(hash))
			return;

		hash = hash.toLowerCase();
		
		SharedPreferences sp = TheChurchApp.getPreferences();
		String activeHash = sp.getString(getActiveHashKey(), null);
		String dir = StoragePaths.getStorageDir(LocalCache.class);
		// A hash whose file name would resolve outside the storage directory stops the update
		// here.
		String filepath = resolveInStorageDir(dir, String.format("%s_%s", FILENAME_MANIFEST, hash));
		
		if (filepath == null)
			return;
		
		if (hash.equals(activeHash))
		{
			// Delete cached files that no stored manifest (this app's or a sub-app's) lists.
			if (ApplicationInstance.getInstanceCount() > 0 &&
					!FeedApi.isAppUtility() &&
					!ApplicationInstance.getCurrentInstance().getIsSubApp() &&
					manifestActive != null)
			{
				File cacheDir = new File(dir);
				List<String> files = manifestActive.createFileList();
				files.add(filepath);
				// Files of every stored manifest in the shared directory, including sub-apps, are kept too.
				addStoredManifestFiles(files);
				
				// Any entry whose path is not in the keep list is deleted, including manifests
				// whose hash is no longer stored under any key.
				for (File file : cacheDir.listFiles())
				{
					String path = file.getPath();
					
					if (!files.contains(path))
						file.delete();
				}
			}
		}
		
		else if (hash.equals(sp.getString(getPendingHashKey(), null)))
		{
			// If the saved pending manifest cannot be loaded, its key is removed and the download
			// step records "Pending manifest missing".
			manifestPending = loadManifest(getPendingHashKey());
			downloadPendingManifestItems();
		}
		else
		{
			// The completed download is recognised as a manifest by cache.json in filePath and
			// checked against hash in onDownloadComplete.
			StoragePaths.downloadFile(url, hash, this, filepath);
		}
	}
	
	/**
	 * Scans every preference key for active or pending hash keys of any app key and adds each
	 * named manifest file plus all files its items map to. Example: keys for app keys A and B both
	 * contribute, so a sub-app's files survive cleanup run by the root.
	 */
	private void addStoredManifestFiles(List<String> files)
	{
		SharedPreferences sp = TheChurchApp.getPreferences();
		String activePrefix = String.format(FORMAT_KEY_LOCALCACHE_HASH_ACTIVE, "");
		String pendingPrefix = String.format(FORMAT_KEY_LOCALCACHE_HASH_PENDING, "");
		
		for (String key : sp.getAll().keySet())
		{
			if (!key.startsWith(activePrefix) && !key.startsWith(pendingPrefix))
				continue;
			
			String path = getFilePathForManifest(key);
			
			if (path == null)
				continue;
			
			files.add(path);
			
			CacheManifest manifest = loadManifest(key);
			
			if (manifest != null)
			{
				manifest.index();
				files.addAll(manifest.createFileList());
			}
		}
	}
	
	/**
	 * Every download is accepted.
	 */
	public boolean shouldBeginDownload(String url, String filePath, Object userObject)
	{
		return true;
	}
	
	public void onDownloadComplete(byte[] data, String url, String filePath, Object userObject)
	{
		// A manifest is read back from disk and its MD5 compared with the expected hash carried in
		// userObject. Only a matching, parsable manifest has its hash saved under the pending key,
		// and then a later initializePendingManifest with that hash takes the resume branch.
		if (StringUtils.isNotEmpty(filePath) && filePath.indexOf(FILENAME_MANIFEST) >= 0)
		{
			boolean success = true;
			String expectedHash = (String) userObject;
			String status = "";
			
			try 
			{
				InputStream is = new FileInputStream(filePath);
				byte[] buffer = new byte[is.available()];
				is.read(buffer, 0, is.available());
				is.close();
				String md5 = md5Hash(buffer);
				success &= expectedHash.equals(md5);
				
				if (!success)
					status = String.format("Hash mismatch for cache_manifest[url]. Downloaded file hash:%s != Expected hash:%s", md5, expectedHash);
				
				if (success)
				{
					manifestPending = parseManifest(new String(buffer));
					success &= manifestPending != null;
					
					if (!success)
						status = "Missing data in response for cache_manifest[url]";
				}
			}
			catch (Exception e)
			{
				success = false;
				status = String.format("Failed to parse response for cache_manifest[url]: %s", e.getMessage());
			}
			
			if (success)
			{
				// Download items for pending manifest.
				SharedPreferences sp = TheChurchApp.getPreferences();
				Editor ed = sp.edit();
				ed.putString(getPendingHashKey(), expectedHash);
				ed.commit();
				
				downloadPendingManifestItems();
			}
			else
			{
				pendingManifestFailed(status);
			}
		}
		else
		{
			// Each item completion counts down; the guard keeps this from reaching zero until the
			// queueing loop has ended.
			if (pendingDownloads > 0)
			{
				pendingDownloads--;
				
				if (pendingDownloads == 0 && manifestPending != null)
				{
					final ArrayList<String> errors = new ArrayList<String>();
					
					// After the last download every pending item is validated again, collecting
					// each failure status passed to the delegate.
					boolean valid = manifestPending.validate(new ValidateDelegate() 
					{
						public void onValidateComplete(boolean success, String status)
						{
							if (!success)
								errors.add(status);
						}
					});
					
					if (valid)
						activatePendingManifest();
					else
					{
						String message = "Failed to validate pending manifest";
						
						// Example: two failing items give "Failed to validate pending
						// manifest:<status1>,<status2>".
						if (errors.size() > 0)
							message += ":" + TextUtils.join(",", errors);
						
						pendingManifestFailed(message);
					}
				}
			}
		}
	}
	
	public void onDownloadFailed(String url, String filePath, Object userObject)
	{
		// A failed manifest download or item download marks the whole update failed and drops the
		// pending manifest.
		pendingManifestFailed(String.format("Failed to download: %s", url));
	}
	
	@Override
	public void onDownloadCancelled(String url, String filePath, Object userObject)
	{
		
	}
	
	@Override
	public void onProgressChanged(String key, Object userObject, long bytesSent, long bytesExpected, long totalBytesExpected)
	{
		
	}
	
	public void setDelegate(AppLoadListener setupDelegate)
	{
		this.setupDelegate = setupDelegate;
	}
	
	private CacheManifest parseManifest(String json)
	{
		if (json != null)
		{
			// Only fields marked Expose are read; null input gives null.
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			return gson.fromJson(json, CacheManifest.class);
		}
		
		return null;
	}
	
	/**
	 * The indexed item is returned only if its type also matches, so key k stored as Color and
	 * looked up as Image gives null.
	 */
	private static CacheItem getCachedItem(String key, CacheItem.CacheItemType itemType, HashMap<String, CacheItem> items)
	{
		if (items != null)
		{
			if (items.containsKey(key))
			{
				CacheItem item = items.get(key);
				
				if (item.itemType == itemType)
					return item;
			}
		}
		
		return null;
	}
	
}

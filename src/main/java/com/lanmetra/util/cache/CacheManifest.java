/*
 * Holds the manifest items as Gson reads them and derives a key lookup from them. index() must run
 * after the items are loaded or changed, since indexedItems is only ever rebuilt there; it also
 * gives each image item a one-entry ImageSet. createFileList and validate walk the raw list, not
 * the index, so they work before index() has run.
 */
package com.lanmetra.util.cache;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.lanmetra.thechurchapp.dataObjects.ImageSet;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The local asset cache manifest (colour, file and image items with hashes) downloaded from the
 * setup feed's cache_manifest.
 */
public class CacheManifest
{
	@SerializedName(value = "items", alternate = { "cacheItems", "cache_items" })
	@Expose
	public List<CacheItem> cacheItems = new ArrayList<CacheItem>();

	/** The items by key, built by index(). */
	public HashMap<String, CacheItem> indexedItems = new HashMap<String, CacheItem>();

	/**
	 * Rebuilds indexedItems from cacheItems (a later item wins over an earlier one with the same
	 * key); an image item gets the image set of its url and width, which image lookups pick from.
	 */
	public void index()
	{
		// Filled in a local map and swapped in at the end, so keys of items no longer listed
		// disappear.
		HashMap<String, CacheItem> map = new HashMap<String, CacheItem>();
		if (cacheItems != null)
		{
			for (CacheItem item : cacheItems)
			{
				if (item != null && item.key != null)
					map.put(item.key, item);
				// Runs for items without a key too, and only once per item: a set already present,
				// even an empty one, is kept.
				if (item != null && item.itemType == CacheItem.CacheItemType.Image && item.imageSet == null)
				{
					item.imageSet = new ImageSet();
					try
					{
						// A malformed url leaves the set empty, and because it is no longer null a
						// later index() will not try again.
						item.imageSet.addItem(new URL(item.url), item.imageWidth, null);
					}
					catch (MalformedURLException e)
					{
						// no image to offer
					}
				}
			}
		}
		indexedItems = map;
	}

	/** A new, mutable list of the storage paths of the items that are files. */
	public List<String> createFileList()
	{
		List<String> files = new ArrayList<String>();
		if (cacheItems != null)
		{
			for (CacheItem item : cacheItems)
			{
				// Colour items have no file; an item whose path comes back null is skipped as
				// well.
				if (item == null || item.itemType == CacheItem.CacheItemType.Color)
					continue;
				String path = LocalCache.getFilePathForCacheItem(item);
				if (path != null)
					files.add(path);
			}
		}
		return files;
	}

	/** Validates every item, reporting each through the delegate; true when all are valid. */
	public boolean validate(CacheItem.ValidateDelegate delegate)
	{
		boolean valid = true;
		if (cacheItems != null)
		{
			for (CacheItem item : cacheItems)
			{
				if (item == null)
					continue;
				// No early exit, so the delegate hears about every item even after one has failed.
				if (!item.validate(delegate))
					valid = false;
			}
		}
		return valid;
	}
}

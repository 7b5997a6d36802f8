/*
 * An entry of a cache manifest, mapped from JSON by Gson's SerializedName and Expose annotations,
 * together with a check that its local copy is usable. validate reports through its return value
 * and, when given, a delegate that receives a status text. Colour items always pass. File and
 * image items need a file at the path LocalCache derives for them. When a hash is set, the file's
 * MD5 must also equal it.
 */
package com.lanmetra.util.cache;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class CacheItem
{
	public enum CacheItemType {
		@SerializedName("color")
		Color,
		@SerializedName("file")
		File,
		@SerializedName("image")
		Image
	}

	public interface ValidateDelegate
	{
		void onValidateComplete(boolean success, String status);
	}

	/**
	 * Together with hash, forms the stored file name key_hash in LocalCache.
	 */
	@SerializedName("assetKey")
	@Expose
	public String key;
	@SerializedName("type")
	@Expose
	public CacheItemType itemType;
	@Expose
	public String color;
	@Expose
	public String url;
	@SerializedName("width")
	@Expose
	public int imageWidth;
	/**
	 * When a sub-app and the root app both list this key, a true value here makes LocalCache
	 * return the root's item.
	 */
	@Expose
	public boolean isGlobal;
	@Expose
	public String hash;

	/**
	 * Carries no Expose annotation, so a Gson built with excludeFieldsWithoutExposeAnnotation, as
	 * LocalCache uses, leaves it unset.
	 */
	public ImageSet imageSet;

	public boolean validate()
	{
		return validate(null);
	}

	public boolean validate(ValidateDelegate delegate)
	{
		if (itemType == CacheItemType.Color)
		{
			if (delegate != null)
				delegate.onValidateComplete(true, "Found Color");
			return true;
		}
		
		// A null itemType also lands here and fails.
		if (itemType != CacheItemType.File && itemType != CacheItemType.Image)
		{
			if (delegate != null)
				delegate.onValidateComplete(false, "Unknown item type");
			return false;
		}
		
		String filepath = LocalCache.getFilePathForCacheItem(this);
		
		if (filepath == null)
		{
			if (delegate != null)
				delegate.onValidateComplete(false, "Invalid file path");
			return false;
		}
		
		File file = new File(filepath);

		if (!file.exists())
		{
			if (delegate != null)
				delegate.onValidateComplete(false, String.format("File does not exist at: %s", filepath));
			return false;
		}
		
		// An item with no hash counts as valid as soon as its file exists.
		if (!StringUtils.isNotEmpty(hash))
		{
			if (delegate != null)
				delegate.onValidateComplete(true, String.format("Empty hash for: %s", filepath));
			return true;
		}
		
		String md5 = null;
		
		try 
		{
			InputStream is = new FileInputStream(filepath);
			byte[] buffer = new byte[is.available()];
			is.read(buffer, 0, is.available());
			is.close();
			md5 = LocalCache.md5Hash(buffer);
		}
		catch (Exception e)
		{
		}
		
		// A read or hashing failure leaves md5 null, which is reported as a mismatch.
		boolean success = md5 != null && md5.equals(hash);
		if (delegate != null)
				delegate.onValidateComplete(success, success ? 
									String.format("Hash matches for: %s", filepath) : 
									String.format("Hash mismatch for: %s. Downloaded file hash:%s != Expected hash:%s", filepath, md5, hash));
				
		return success;
	}
}

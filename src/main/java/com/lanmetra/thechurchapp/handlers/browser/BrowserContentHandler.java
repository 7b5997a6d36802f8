/*
 * Content handler for browser content that carries a content URL, optional sharing data and an SAP
 * id. Of these, only sapId is added to the superclass's parcel data. When no content URL is set,
 * the URL falls back to the feed source.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.net.URL;

public class BrowserContentHandler extends ContentHandler
{
	// Reuses the superclass' Creator.
	public static final Parcelable.Creator<com.lanmetra.thechurchapp.handlers.common.ContentHandler> CREATOR = new com.lanmetra.thechurchapp.handlers.common.ContentHandler.ParcelCreator();

	/*
	 * Shared data
	 */

	@Expose(serialize = false)
	@SerializedName("actionSheet")
	public SharingData sharingData = null;

	/*
	  Current content url
	 */

	@Expose
	public URL contentUrl = null;

	/*
	  SAP data
	 */

	@Expose
	@SerializedName("sapid")
	public String sapId = null;

	/*
	  Methods
	 */

	public URL getContentUrl()
	{
		// With no explicit contentUrl, the feed source string is converted through
		// StringUtils.toUrl.
		return this.contentUrl == null
			? StringUtils.toUrl("ActionHandler", this.getFeedSource())
			: this.contentUrl;
	}

	@Override
	public void readFromParcel(final Parcel parcel)
	{
		super.readFromParcel(parcel);
		// Read after the superclass fields, in the same order writeToParcel writes them; any
		// mismatch would shift every later value.
		this.sapId = parcel.readString();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(sapId);
	}
}

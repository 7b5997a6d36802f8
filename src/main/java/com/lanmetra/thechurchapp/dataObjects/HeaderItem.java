/*
 * Extends a navigation item with a per-device image set. It picks one image url, preferring that
 * set and falling back to the inherited json images.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.BannerSet;
import com.lanmetra.util.StringUtils;

import java.net.URL;

/**
 * One entry of a {@link Header}: a banner image, a featured slide or a settings icon, with a
 * title, a subtitle, its images and the handler opened on tap. Images come either from the feed
 * XML (per device, {@link #imageResourceSet}) or from json ({@link #images}).
 */
public class HeaderItem extends NavigationItem
{
	public BannerSet imageResourceSet;

	public HeaderItem()
	{
		super();
	}

	/**
	 * The XML image chosen for the device, or else the json image that best fits the size.
	 */
	public URL getImageUrl(int size)
	{
		if (imageResourceSet != null)
		{
			// A set without an IMAGE url falls through to the json images instead of returning
			// null.
			URL url = imageResourceSet.getUrl(BannerSet.ImageKind.IMAGE);
			if (url != null)
				return url;
		}
		// Height is passed as 0, so the fit is judged on size alone. A null kind prefers specs
		// that have no kind.
		return images != null ? images.getOptimalUrl(size, 0, null) : null;
	}

	public boolean getHasSubtitle()
	{
		return StringUtils.isNotEmpty(subtitle);
	}
}

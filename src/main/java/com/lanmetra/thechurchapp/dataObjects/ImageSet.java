/*
 * Keeps the variants of one image as a list of specs and picks one by filtering and then sizing.
 * First it narrows the specs to those of the requested kind, or to all specs if none match. Then
 * it takes the smallest spec wide enough for the target, or the widest spec as a fallback.
 * getOptimalUrl and getOptimalUrlString only unwrap the chosen spec.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;

/**
 * The variants of one image: each {@link ImageSpec} has a url, the width it was made for (0 when
 * unknown), an optional kind such as "icon_circle" and the image's average color. Callers ask for
 * the variant that best fits a target size. In json an image set is an array of specs.
 */
public class ImageSet extends ArrayList<ImageSet.ImageSpec>
{
	public static class ImageSpec implements Serializable
	{
		@Expose
		public URL url;

		/**
		 * The width in pixels the image was made for; 0 when not known.
		 */
		@Expose
		public int width;

		@Expose
		public String kind;

		/**
		 * The average color of the image as a hex string, for example "#336699".
		 */
		@Expose
		public String color;

		/**
		 * The key of the image in the local cache, for images shipped with the app.
		 */
		@Expose
		@SerializedName("assetKey")
		public String key;

		public ImageSpec()
		{
		}

		@Override
		public String toString()
		{
			// Logs url, width and kind; color and key are left out.
			return String.format("%s (%d, %s)", url, width, kind);
		}
	}

	public ImageSet()
	{
		super();
	}

	/**
	 * A null url is not added.
	 */
	public void addItem(URL url, int size, String kind)
	{
		// The spec's color and key stay null when it is built through this method.
		if (url == null)
			return;

		ImageSpec spec = new ImageSpec();
		spec.url = url;
		spec.width = size;
		spec.kind = kind;
		add(spec);
	}

	/**
	 * The spec that best fits the given size: the smallest image at least as wide as the larger
	 * of width and height, or the widest one when none is that wide. A size of 0 or less asks for
	 * the widest image. Specs of the given kind are preferred (specs without a kind when kind is
	 * null); when there are none, every spec is considered. Null for an empty set.
	 */
	public ImageSpec getOptimalImageSpec(int width, int height, String kind)
	{
		ArrayList<ImageSpec> candidates = new ArrayList<ImageSpec>();
		for (ImageSpec spec : this)
		{
			// A null kind matches only specs whose kind is also null, so a spec of kind
			// "icon_circle" is not picked for a plain request while plain specs exist.
			if (spec != null && (kind == null ? spec.kind == null : kind.equals(spec.kind)))
				candidates.add(spec);
		}
		// The fallback keeps the result non-null whenever the set holds any non-null spec.
		if (candidates.isEmpty())
		{
			for (ImageSpec spec : this)
			{
				if (spec != null)
					candidates.add(spec);
			}
		}

		// Either dimension can set the target: for 200 by 400 the target is 400.
		int target = Math.max(width, height);
		ImageSpec best = null;
		ImageSpec widest = null;
		for (ImageSpec spec : candidates)
		{
			// Width comparisons are strict, so among specs of equal width the first one in the
			// list wins, both here and for best.
			if (widest == null || spec.width > widest.width)
				widest = spec;

			// With widths 100, 300 and 600 and a target of 250, only 300 and 600 qualify and 300
			// is kept. With a target of 800 none qualify and the 600 spec is returned. A target of
			// 0 never sets best.
			if (target > 0 && spec.width >= target && (best == null || spec.width < best.width))
				best = spec;
		}

		return best != null ? best : widest;
	}

	public URL getOptimalUrl(int width, int height, String kind)
	{
		ImageSpec spec = getOptimalImageSpec(width, height, kind);
		return spec != null ? spec.url : null;
	}

	public String getOptimalUrlString(int width, int height, String kind)
	{
		URL url = getOptimalUrl(width, height, kind);
		return url != null ? url.toExternalForm() : null;
	}
}

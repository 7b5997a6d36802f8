/*
 * Adds list-specific settings on top of the inherited display options and compares by value. The
 * parent's fields are checked first, then the width share, the item options and the XML fallback
 * flag.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

/**
 * Display options of a list screen: on top of the palettes and the rows, grid or stacked style,
 * the share of the screen width the content uses and the options of its items.
 */
public class ListDisplayOptions extends DisplayOptions
{
	/**
	 * The share of the container width the cells use, 1 for all of it.
	 */
	@Expose
	public float contentWidthRatio = 1.0f;

	@Expose
	public ItemDisplayOptions itemOptions = new ItemDisplayOptions();

	/**
	 * Set for XML feeds shown as rows: the thumbnail aspect ratio is then chosen from the screen
	 * orientation instead of the item options.
	 */
	public boolean isXMLFallbackEnabledForIndicatorAspectRatio = false;

	public ListDisplayOptions()
	{
		super();
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;

		// The parent must agree before the fields of this class are compared.
		if (!(other instanceof ListDisplayOptions) || !super.equals(other))
			return false;

		ListDisplayOptions o = (ListDisplayOptions) other;
		return Float.compare(contentWidthRatio, o.contentWidthRatio) == 0
				&& (itemOptions == null ? o.itemOptions == null : itemOptions.equals(o.itemOptions))
				&& isXMLFallbackEnabledForIndicatorAspectRatio == o.isXMLFallbackEnabledForIndicatorAspectRatio;
	}
}

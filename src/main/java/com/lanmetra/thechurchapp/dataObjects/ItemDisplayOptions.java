/*
 * Bundles the per-cell options of a list or grid with the defaults used when the feed leaves them
 * out. It compares by value, so two option sets read separately count as equal when all four
 * settings match.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Per-item layout options of a list or grid: where the title sits, the thumbnail ("indicator")
 * aspect ratio and shadow, and the widest a cell may be.
 */
public class ItemDisplayOptions
{
	/**
	 * The json names are the lower-case strings "overlay", "below" and "none".
	 */
	public enum TextPosition
	{
		@SerializedName("overlay") Overlay,
		@SerializedName("below") Below,
		@SerializedName("none") None
	}

	/**
	 * The widest cell in dp when the feed sets none; the column count is the available width
	 * divided by it, rounded up, so a phone shows one column.
	 */
	public static final float DEFAULT_MAX_WIDTH = 600f;

	@Expose
	public TextPosition textPosition = TextPosition.Below;

	@Expose
	public boolean indicatorShadowEnabled = true;

	/**
	 * Thumbnail width divided by its height.
	 */
	@Expose
	public float indicatorAspectRatio = 1.0f;

	/**
	 * In dp.
	 */
	@Expose
	public float maxWidth = DEFAULT_MAX_WIDTH;

	public ItemDisplayOptions()
	{
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;

		if (!(other instanceof ItemDisplayOptions))
			return false;

		ItemDisplayOptions o = (ItemDisplayOptions) other;
		// Float.compare treats NaN as equal to itself and 0.0 as different from -0.0. This matches
		// the floatToIntBits values used in hashCode, so equal objects hash alike.
		return textPosition == o.textPosition
				&& indicatorShadowEnabled == o.indicatorShadowEnabled
				&& Float.compare(indicatorAspectRatio, o.indicatorAspectRatio) == 0
				&& Float.compare(maxWidth, o.maxWidth) == 0;
	}

	@Override
	public int hashCode()
	{
		// The fields are combined in the same order that equals checks them, with 31 as the usual
		// multiplier.
		int result = textPosition != null ? textPosition.hashCode() : 0;
		result = 31 * result + (indicatorShadowEnabled ? 1 : 0);
		result = 31 * result + Float.floatToIntBits(indicatorAspectRatio);
		result = 31 * result + Float.floatToIntBits(maxWidth);
		return result;
	}
}

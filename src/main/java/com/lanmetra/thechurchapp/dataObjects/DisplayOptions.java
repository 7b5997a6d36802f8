/*
 * Screen display settings: a layout style, two bar visibility flags and named colour palettes,
 * read and written as JSON through Gson using only exposed fields. Palettes live in one map keyed
 * by the KEY_ constants. ensureColorPalettes fills missing theme, top bar, bottom bar and subtab
 * entries from the theme palette, and getPalette falls back to the theme and then to the app
 * instance's theming options. Several keys can share one palette object, and setPalette keeps such
 * aliases pointing at the same replacement.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.graphics.Color;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ColorPaletteMapTypeAdapter;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.StringUtils;

import java.lang.reflect.Type;
import java.util.Map;

public class DisplayOptions
{
	/**
	 * Keys into the palette map, read by getPalette and written by setPalette.
	 */
	public static final String KEY_BOTTOM_BAR = "bottomBar";
	public static final String KEY_BRAND = "brand";
	public static final String KEY_BRANDABLE_ELEMENTS = "brandableElements";
	public static final String KEY_SUBTAB_BAR = "subtabBar";
	public static final String KEY_THEME = "theme";
	public static final String KEY_TOP_BAR = "topBar";

	public static ColorPalette getDarkThemePalette()
	{
		ColorPalette palette = new ColorPalette();
		palette.primary         = "#000000";
		palette.block           = "#222222";
		palette.blockAccent     = "#757575";
		palette.secondaryAccent = "#999B9E";
		palette.primaryAccent   = "#FFFFFF";

		return palette;
	}

	public static ColorPalette getLightThemePalette()
	{
		ColorPalette palette = new ColorPalette();
		palette.primary         = "#FFFFFF";
		palette.block           = "#EDEEF0";
		palette.blockAccent     = "#C8CACF";
		palette.secondaryAccent = "#747578";
		palette.primaryAccent   = "#323233";

		return palette;
	}

	/**
	 * The JSON values grid, rows and stacked map to these constants; when style is absent it stays
	 * Rows.
	 */
	public enum Style
	{
		@SerializedName("grid")Grid, 
		@SerializedName("rows")Rows, 
		@SerializedName("stacked")Stacked;
	};

	@Expose
	public Style style = Style.Rows;

	@Expose
	public boolean showBottomBar = true;

	@Expose
	public boolean showTopBar = true;

	/**
	 * Serialized under the JSON name colors; the constructor creates it empty so lookups start
	 * from an empty map.
	 */
	@Expose
	@SerializedName(value="colors")
	private ColorPaletteMap paletteMap;
	

	public DisplayOptions()
	{
		paletteMap = new ColorPaletteMap();
	}
	
	@Override
	public boolean equals(Object other)
	{
		if (this == other)
            return true;
        
		if (other == null)
            return false;
        
        if (!(other instanceof DisplayOptions))
            return false;
        
        DisplayOptions otherDisplayOptions = (DisplayOptions) other;
                
		// Palette maps are compared by content, and then the style and both bar flags must match.
		boolean equals = ( ( ( paletteMap == otherDisplayOptions.paletteMap ||
				(paletteMap.equals(otherDisplayOptions.paletteMap)))
				&&
				(style == otherDisplayOptions.style) )
				&&
				(showBottomBar == otherDisplayOptions.showBottomBar) )
				&&
				(showTopBar == otherDisplayOptions.showTopBar);
		
		return equals;
	}

	public void applyDarkTheme()
	{
		ColorPalette darkPalette = getDarkThemePalette();
		setPalette(KEY_THEME, darkPalette);
	}

	public void applyLightTheme()
	{
		ColorPalette lightPalette = getLightThemePalette();
		setPalette(KEY_THEME, lightPalette);
	}

	protected GsonBuilder createGsonBuilder()
	{
		return new GsonBuilder()
			.registerTypeAdapterFactory( ColorPaletteMapTypeAdapter.FACTORY )
			.excludeFieldsWithoutExposeAnnotation();
	}

	/**
	 * Fills in missing palettes in a fixed order, theme first, because the top bar, bottom bar and
	 * subtab palettes are derived from it.
	 */
	public void ensureColorPalettes()
	{
		if (paletteMap.get(KEY_THEME) == null)
		{
			// No theme defined, use Light
			String theme = "light";
			// The theme string is fixed, so a missing theme gets the light palette.
			if (FormatUtil.equalsNullSafe(theme.toLowerCase(), "dark")) {
				applyDarkTheme();
			} else {
				applyLightTheme();
			}
		}

		// The top bar reuses the theme palette object itself, so a later setPalette on the theme
		// also replaces the top bar.
		if (paletteMap.get(KEY_TOP_BAR) == null && paletteMap.get(KEY_THEME) != null) {
			setPalette(KEY_TOP_BAR, paletteMap.get(KEY_THEME));
		}

		// Builds a new palette with the theme's primary and secondary accent; the primary accent
		// comes from the theme when the contrast check passes, otherwise from the theme primary.
		if (paletteMap.get(KEY_BOTTOM_BAR) == null) {
			ColorPalette themePalette = paletteMap.get(KEY_THEME);
			ColorPalette bottomBarPalette = new ColorPalette();
			bottomBarPalette.primary = themePalette.primary;

			ColorPalette themeChurchPalette = getPalette(DisplayOptions.KEY_THEME);

			// have explicit palette, check contrast, otherwise use a palette we know is good
			boolean primaryAccentOk = ColorUtil.hasEnoughContrast(themePalette.getPrimaryColor(), Color.WHITE) ||
					!ColorUtil.hasEnoughContrast(bottomBarPalette.getPrimaryColor(), themeChurchPalette.getPrimaryColor());
			bottomBarPalette.primaryAccent = (primaryAccentOk ? themePalette.primaryAccent : themeChurchPalette.primary);

			bottomBarPalette.secondaryAccent = themePalette.secondaryAccent;
			setPalette(KEY_BOTTOM_BAR, bottomBarPalette);
		}

		// if a custom subtab palette was not set, generate from theme
		if (paletteMap.get(KEY_SUBTAB_BAR) == null) {
			// The subtab palette copies the theme primary and primary accent; its secondary accent
			// is that primary accent at 70% alpha, written back as a hex string.
			ColorPalette subTabPalette = new ColorPalette();
			ColorPalette topBarPalette = getPalette(KEY_THEME);
			subTabPalette.primary = topBarPalette.primary;
			subTabPalette.primaryAccent = topBarPalette.primaryAccent;
			subTabPalette.secondaryAccent = ColorUtil.toHexString(ColorUtil.withAlpha(subTabPalette.getPrimaryAccentColor(), 0.7f));
			setPalette(KEY_SUBTAB_BAR, subTabPalette);
		}
	}
	
	/**
	 * Returns the named palette, else the theme palette. Only when this object has no theme does
	 * it repeat the lookup on the theming instance's options, and the identity check keeps it from
	 * recursing into itself. May return null.
	 */
	public ColorPalette getPalette(String name)
	{
		ColorPalette palette = paletteMap.get(name);
		
		if (palette == null)
		{
			// Look in theme first
			if (paletteMap.get(KEY_THEME) != null) {
				palette = paletteMap.get(KEY_THEME);
			// if no theme palette, fall back on the instance displayOptions
			} else {
				DisplayOptions themingOptions = ApplicationInstance.getInstanceForTheming().displayOptions;
				if (this != themingOptions && themingOptions != null) {
					palette = themingOptions.getPalette(name);
				}
			}
		}
		
		return palette;
	}
	
	public boolean isBrandPalette(ColorPalette palette)
	{
		// Compares by reference, not content. Because getPalette falls back to the theme, the
		// theme palette counts as the brand palette when there is no brand entry.
		return palette != null && getPalette(KEY_BRAND) != null && getPalette(KEY_BRAND) == palette;
	}
	
	/**
	 * The InstanceCreator hands Gson this object, so the JSON is read into the current instance
	 * and fields missing from the JSON keep their values.
	 */
	public void parseJson(String json)
	{
		final DisplayOptions displayOptions = this;		
		createGsonBuilder()
		.registerTypeAdapter(getClass(), new InstanceCreator<DisplayOptions>(){

			@Override
			public DisplayOptions createInstance(Type type)
			{
				return displayOptions;
			}
			
		})
		.create().fromJson(json, getClass());
	}

	/**
	 * Empty names are ignored. Before the new palette is stored, every other key that holds the
	 * very same object as the current entry for name is repointed to it. Example: if topBar and
	 * theme share palette A, setPalette(theme, B) leaves both on B. Keys that hold only an equal
	 * copy are not touched, and nothing is repointed when name has no entry yet.
	 */
	public void setPalette(String name, ColorPalette palette)
	{
		if (!StringUtils.isNotEmpty(name))
			return;

		for (Map.Entry<String, ColorPalette> entry : paletteMap.entrySet())
		{
			String key = entry.getKey();
			
			if (FormatUtil.equalsNullSafe(key, name))
				continue;

			if (paletteMap.get(key) != null && paletteMap.get(key) == paletteMap.get(name))
			{
				paletteMap.put(key, palette);
			}
		}

		paletteMap.put(name, palette);
	}

	public String toJson()
	{
		return this.createGsonBuilder().create().toJson(this);
	}

	/**
	 * For each palette whose primary and primary accent lack contrast, the accent becomes white
	 * when white contrasts with the primary, otherwise black.
	 */
	public void validate()
	{
		for (Map.Entry<String, ColorPalette> entry : paletteMap.entrySet())
		{
			ColorPalette palette = entry.getValue();

			int primaryColor = ColorUtil.parseColorOrDefault(palette.primary);
			int primaryAccentColor = ColorUtil.parseColorOrDefault(palette.primaryAccent);

			if (!ColorUtil.hasEnoughContrast(primaryColor, primaryAccentColor))
			{
				palette.primaryAccent = (ColorUtil.hasEnoughContrast(primaryColor, Color.WHITE) ? "#FFFFFF" : "#000000");
			}
		}
	}
}

/*
 * An ordered map from palette names to palettes that can report which names repeat an earlier
 * palette.
 */
package com.lanmetra.thechurchapp.dataObjects;

import androidx.collection.SparseArrayCompat;

import com.lanmetra.util.StringUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ColorPaletteMap extends LinkedHashMap<String, ColorPalette>
{
	/**
	 * Walks the entries in insertion order and maps each name whose palette hash code matches an
	 * earlier entry's to that first name; first occurrences are left out. For example, {theme: A,
	 * topBar: A'} with equal hash codes gives {topBar: theme}.
	 */
	public Map<String, String> getTemplateMapping()
	{
		SparseArrayCompat<String> paletteHashes = new SparseArrayCompat<String>();
		Map<String, String> mapping = new HashMap<String, String>();

		for (Map.Entry<String, ColorPalette> entry : entrySet())
		{
			String name = entry.getKey();
			int hashCode = entry.getValue().hashCode();

			String templateName = paletteHashes.get(hashCode);
			if (StringUtils.isNotEmpty(templateName))
			{
				mapping.put(name, templateName);
				continue;
			}

			paletteHashes.put(hashCode, name);
		}

		return mapping;
	}
}

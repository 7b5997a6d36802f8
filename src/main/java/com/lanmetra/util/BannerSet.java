/*
 * Holds image URLs indexed by kind and device class in nested enum maps, filled through
 * add/putUrl/setUrls. getUrls and getUrl ask devicePreference for an order suited to the current
 * screen. They return the first device set of that kind that has any URL, so every device set is a
 * fallback for the others.
 */
package com.lanmetra.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Per-device (phone, double density, iPad, iPad double density) sets of image URLs of several
 * kinds, as parsed from feed XML. getUrl/getUrls pick the best set for the current device.
 */
public class BannerSet {

	/** The device class an image was prepared for. */
	public enum ImageDevice { NONE, DOUBLE, IPAD, IPADDOUBLE }

	/** The role of an image. */
	public enum ImageKind { IMAGE, POSTERIMAGE, ALBUMART, IMAGES, ICON }

	/**
	 * Outer key is kind and inner key is device. Lists are created on demand, so a list can exist
	 * and be empty, for example after setUrls with null.
	 */
	private final Map<ImageKind, Map<ImageDevice, List<URL>>> urls = new EnumMap<>(ImageKind.class);

	public BannerSet() {
	}

	/** Appends a URL for the device and kind; a null URL is ignored. */
	public void add(ImageDevice device, ImageKind kind, URL url) {
		if (device == null || kind == null || url == null) return;
		// Duplicates are kept and insertion order is preserved.
		listFor(device, kind, true).add(url);
	}

	/**
	 * Same as add: it appends and does not replace.
	 */
	public void putUrl(ImageDevice device, ImageKind kind, URL url) {
		add(device, kind, url);
	}

	/** Replaces the URLs for the device and kind with a copy of the list. */
	public void setUrls(ImageDevice device, ImageKind kind, List<URL> list) {
		if (device == null || kind == null) return;
		List<URL> target = listFor(device, kind, true);
		// The existing list is cleared in place; a null or all-null list leaves it empty.
		target.clear();
		if (list != null) {
			for (URL url : list) {
				if (url != null) target.add(url);
			}
		}
	}

	/** The URLs of the kind for the best device that has any; null when there are none. */
	public List<URL> getUrls(ImageKind kind) {
		for (ImageDevice device : devicePreference()) {
			List<URL> list = listFor(device, kind, false);
			if (list != null && !list.isEmpty()) {
				// A copy is returned, so callers cannot change the set through it. Empty lists are
				// skipped, so a cleared device falls through to the next one.
				return new ArrayList<>(list);
			}
		}
		return null;
	}

	/** The first URL of the kind for the best device that has one; null when there is none. */
	public URL getUrl(ImageKind kind) {
		List<URL> list = getUrls(kind);
		// For example, a phone at density 2 with DOUBLE empty and NONE holding two URLs gets the
		// first NONE URL.
		return list != null ? list.get(0) : null;
	}

	public boolean hasImages() {
		return hasUrls();
	}

	public boolean hasUrls() {
		for (Map<ImageDevice, List<URL>> byDevice : urls.values()) {
			for (List<URL> list : byDevice.values()) {
				// Lists left empty by setUrls do not count.
				if (!list.isEmpty()) return true;
			}
		}
		return false;
	}

	public void clear() {
		urls.clear();
	}

	private List<URL> listFor(ImageDevice device, ImageKind kind, boolean create) {
		Map<ImageDevice, List<URL>> byDevice = urls.get(kind);
		if (byDevice == null) {
			// Lookups with create false never add entries, so reading never changes the map.
			if (!create) return null;
			byDevice = new EnumMap<>(ImageDevice.class);
			urls.put(kind, byDevice);
		}
		List<URL> list = byDevice.get(device);
		if (list == null && create) {
			list = new ArrayList<>();
			byDevice.put(device, list);
		}
		return list;
	}

	/**
	 * Tablets prefer the iPad sets, high-density screens the double sets; every set is tried
	 * before giving up.
	 */
	private static ImageDevice[] devicePreference() {
		// For example, a tablet at density 1.5 tries IPAD, IPADDOUBLE, DOUBLE, NONE. A phone at
		// density 3 tries DOUBLE, NONE, IPAD, IPADDOUBLE.
		boolean tablet = DeviceUtils.isTablet();
		boolean dense = DeviceUtils.getDisplayMetrics().density >= 2f;
		if (tablet) {
			return dense
					? new ImageDevice[] { ImageDevice.IPADDOUBLE, ImageDevice.IPAD, ImageDevice.DOUBLE, ImageDevice.NONE }
					: new ImageDevice[] { ImageDevice.IPAD, ImageDevice.IPADDOUBLE, ImageDevice.DOUBLE, ImageDevice.NONE };
		}
		return dense
				? new ImageDevice[] { ImageDevice.DOUBLE, ImageDevice.NONE, ImageDevice.IPAD, ImageDevice.IPADDOUBLE }
				: new ImageDevice[] { ImageDevice.NONE, ImageDevice.DOUBLE, ImageDevice.IPAD, ImageDevice.IPADDOUBLE };
	}
}

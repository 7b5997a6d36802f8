package com.lanmetra.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * URL/asset-path conversions and network reachability checks.
 */
public class UrlUtils {

	private static final String TAG = "UrlUtils";

	/** Prefix of URLs that point into the app's bundled assets. */
	public static final String ASSET_URL_PREFIX = "file:///android_asset/";

	public static String urlToString(URL url, String fallback) {
		return url != null ? url.toString() : fallback;
	}

	/** The URL, or null when the string is missing or not a valid URL. */
	public static URL toUrl(String s) {
		if (!StringUtils.hasText(s)) return null;
		try {
			return new URL(s.trim());
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/** The URL as a string, or the fallback when there is no URL. */
	public static String resolveUrl(URL url, String fallback) {
		return url != null ? url.toString() : fallback;
	}

	// ---------------------------------------------------------------------------------------
	// Network
	// ---------------------------------------------------------------------------------------

	/** True when the active network reports internet access. */
	public static boolean isNetworkAvailable() {
		Context context = TheChurchApp.getAppContext();
		if (context == null) return false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;
		// No active network, no capabilities or no internet capability all give false; the
		// capability says the network claims internet access, not that a server has answered.
		Network network = cm.getActiveNetwork();
		if (network == null) return false;
		NetworkCapabilities caps = cm.getNetworkCapabilities(network);
		return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
	}

	public static boolean isConnected() {
		return isNetworkAvailable();
	}

	public static boolean hasInternetConnection() {
		return isNetworkAvailable();
	}

	// ---------------------------------------------------------------------------------------
	// Normalizing
	// ---------------------------------------------------------------------------------------

	/** A scheme-less address gets "http://", and the scheme is lower-cased ("HTTP://x" → "http://x"). */
	public static Uri normalize(Uri uri) {
		if (uri == null) return null;
		if (uri.getScheme() == null) {
			String s = uri.toString();
			if (s.length() == 0) return uri;
			uri = Uri.parse("http://" + (s.startsWith("//") ? s.substring(2) : s));
		}
		// normalizeScheme only lower-cases the scheme; host and path keep their case.
		return uri.normalizeScheme();
	}

	public static Uri normalize(String url) {
		return url == null ? null : normalize(Uri.parse(url.trim()));
	}

	public static Uri normalizeUri(Uri uri) {
		return normalize(uri);
	}

	public static boolean needsNormalizing(String url) {
		if (url == null) return false;
		Uri normalized = normalize(url);
		return normalized != null && !normalized.toString().equals(url);
	}

	// ---------------------------------------------------------------------------------------
	// Assets and files
	// ---------------------------------------------------------------------------------------

	public static boolean isAssetUrl(String url) {
		return url != null && url.startsWith(ASSET_URL_PREFIX);
	}

	/** The path inside the assets of an asset URL ("file:///android_asset/a/b" → "a/b"). */
	public static String getAssetPath(String url) {
		if (url == null) return null;
		// A string without the prefix is taken to be an asset path already and returned unchanged.
		return isAssetUrl(url) ? url.substring(ASSET_URL_PREFIX.length()) : url;
	}

	/** The asset URI for an asset URL or a bare asset path. */
	public static Uri toAssetUri(String url) {
		return Uri.parse(ASSET_URL_PREFIX + getAssetPath(url));
	}

	/**
	 * Opens the asset named by an asset URL or a bare asset path; null when it is not an app asset
	 * (or is stored compressed).
	 */
	public static AssetFileDescriptor openAssetFile(Context context, String url) {
		if (context == null || !StringUtils.hasText(url)) return null;
		Uri uri = Uri.parse(url);
		// Only an asset URL or a string with no scheme goes on to the asset manager; http, content
		// and other schemes return null.
		if (!isAssetUrl(url) && uri.getScheme() != null) return null;
		try {
			// openFd throws IOException for a missing asset as well as a compressed one, and both
			// give null.
			return context.getAssets().openFd(getAssetPath(url));
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean fileExists(String path) {
		return StringUtils.hasText(path) && new File(path).isFile();
	}

	/** True for live/adaptive stream urls (HLS, DASH, Smooth Streaming, RTSP/RTMP), which cannot be downloaded. */
	public static boolean isStreamUrl(String url) {
		if (url == null) return false;
		String lower = url.toLowerCase(Locale.US);
		if (lower.startsWith("rtsp:") || lower.startsWith("rtmp:")) return true;
		// Lower-cased first, so extensions match in any case; the parsed path leaves the query
		// out, so "a.m3u8?token=1" still counts.
		String path = Uri.parse(lower).getPath();
		// With no parsable path the whole lower-cased string is tested.
		if (path == null) path = lower;
		return path.endsWith(".m3u8") || path.endsWith(".m3u") || path.endsWith(".mpd")
				|| path.endsWith(".ism") || path.endsWith("/manifest") || path.contains(".ism/");
	}
}

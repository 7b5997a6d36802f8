/*
 * Answers small yes/no questions about HTTP status codes and incoming URIs, converts between URI,
 * path and string forms, and holds one process-wide header map. The link predicates all end in
 * hasFirstSegment, so a link with the right scheme and host but an empty path never counts. The
 * header map is written only through addGlobalHeader and read only as copies from getHeaders, both
 * under the map's own lock, so callers can change their copy freely. getHeaders(HttpOptions)
 * layers a request's headers over that copy, and addUriParameters reports the map's names.
 */
package com.lanmetra.util;

import android.net.Uri;
import android.util.Pair;
import android.webkit.MimeTypeMap;
import android.webkit.WebViewClient;

import com.lanmetra.util.http.HttpOptions;
import com.lanmetra.util.http.KeyValuePair;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Classifies HTTP results and app deep links, does small URI string conversions and keeps the
 * process-wide HTTP headers that are added to downloader, WebView and React requests.
 */
public class UriUtils {

	/** The app's own URI scheme. */
	public static final String APP_SCHEME = "sapbcr84x";
	/** The platform-wide URI scheme shared by the apps. */
	public static final String PLATFORM_SCHEME = "lanmetra";
	/** Host of the URIs that carry base64 handler JSON in their first path segment. */
	public static final String SAP_HOST = "sap";
	/** Hosts of the https universal links. */
	private static final String[] LINK_HOSTS = { "short.example", "vendor.example", "vendor-cdn.example" };

	/**
	 * Insertion-ordered, so headers go out in the order they were first added; putting an existing
	 * key again changes its value but keeps its place. Every access locks on this map.
	 */
	private static final Map<String, String> globalHeaders = new LinkedHashMap<>();

	// ---------------------------------------------------------------------------------------
	// HTTP status predicates
	// ---------------------------------------------------------------------------------------

	/** Anything but a 2xx/3xx answer (0 = no response) is an error. */
	public static boolean isErrorStatus(int status) {
		// A 3xx answer such as 304 is not an error, while 199, 404 and the 0 used for no response
		// are.
		return status < 200 || status >= 400;
	}

	public static boolean isErrorCode(int status) {
		return isErrorStatus(status);
	}

	/** 401 Unauthorized and 403 Forbidden. */
	public static boolean isAuthStatus(int status) {
		return status == 401 || status == 403;
	}

	public static boolean isAuthError(int status) {
		return isAuthStatus(status);
	}

	/** An HTTP auth status, or the WebView's own authentication error code. */
	public static boolean isAuthErrorCode(int errorCode) {
		// WebView error codes are negative, so the WebView constant cannot clash with an HTTP
		// status.
		return isAuthStatus(errorCode) || errorCode == WebViewClient.ERROR_AUTHENTICATION;
	}

	// ---------------------------------------------------------------------------------------
	// App links
	// ---------------------------------------------------------------------------------------

	private static boolean hasFirstSegment(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return segments != null && segments.size() > 0 && StringUtils.isNotEmpty(segments.get(0));
	}

	/** lanmetra://sap/&lt;base64 handlers&gt; */
	public static boolean isSapUri(Uri uri) {
		return uri != null && PLATFORM_SCHEME.equalsIgnoreCase(uri.getScheme())
				&& SAP_HOST.equalsIgnoreCase(uri.getHost()) && hasFirstSegment(uri);
	}

	/** sapbcr84x://sap/&lt;base64 handlers&gt;, the app's own scheme. */
	public static boolean isSapAppUri(Uri uri) {
		return uri != null && APP_SCHEME.equalsIgnoreCase(uri.getScheme())
				&& SAP_HOST.equalsIgnoreCase(uri.getHost()) && hasFirstSegment(uri);
	}

	/** An http(s) universal link on one of the link hosts (subdomains included). */
	public static boolean isSapLink(Uri uri) {
		if (uri == null || uri.getHost() == null) return false;
		String scheme = uri.getScheme();
		if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return false;
		// Lower-cased once so the equals and endsWith tests against the lower-case host list
		// ignore case.
		String host = uri.getHost().toLowerCase(Locale.US);
		for (String linkHost : LINK_HOSTS) {
			// Matching on the dot keeps out a host that only ends in the same letters:
			// m.short.example matches short.example, xshort.example does not.
			if (host.equals(linkHost) || host.endsWith("." + linkHost)) {
				// The first matching host decides; a host match with an empty path gives false
				// rather than falling through to the other hosts.
				return hasFirstSegment(uri);
			}
		}
		return false;
	}

	/** A URI in one of the app schemes. */
	public static boolean isAppLink(Uri uri) {
		return isSapUri(uri) || isSapAppUri(uri);
	}

	// ---------------------------------------------------------------------------------------
	// Conversions
	// ---------------------------------------------------------------------------------------

	/** The lower-case extension of the URI's last path segment ("pdf"), or null. */
	public static String getFileExtension(Uri uri) {
		if (uri == null) return null;
		String last = uri.getLastPathSegment();
		if (last == null) return null;
		// MimeTypeMap returns an empty string for names it will not parse, for instance one with a
		// space, so the fallback takes whatever follows the last dot: "my file.PDF" gives "pdf",
		// while "name." and "name" give null.
		String ext = MimeTypeMap.getFileExtensionFromUrl(last);
		if (StringUtils.isEmpty(ext)) {
			int dot = last.lastIndexOf('.');
			ext = dot >= 0 && dot < last.length() - 1 ? last.substring(dot + 1) : null;
		}
		return ext == null ? null : ext.toLowerCase(Locale.US);
	}

	/** The decoded fragment (after '#') of the url, or null. */
	public static String getUrlFragment(String url) {
		if (url == null) return null;
		// Uri.getFragment decodes percent escapes, so "page#a%20b" yields "a b".
		return Uri.parse(url).getFragment();
	}

	public static String encodeUri(String s) {
		// Uri.encode escapes every character outside its small unreserved set, slashes included,
		// so it suits a single component, not a whole URL.
		return s == null ? null : Uri.encode(s);
	}

	/** URL-decodes the string; on failure it is returned unchanged. */
	public static String decode(String s) {
		if (s == null) return null;
		try {
			// URLDecoder also turns '+' into a space; a malformed escape such as "%zz" throws
			// IllegalArgumentException and the input comes back as it was.
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	/** A file:// URI string for a local path (a string that already has a scheme is kept). */
	public static String toFileUri(String path) {
		if (path == null) return null;
		Uri uri = Uri.parse(path);
		if (uri.getScheme() != null) return path;
		return Uri.fromFile(new File(path)).toString();
	}

	/** The URI as a string, or null for a missing or empty URI. */
	public static String toUriString(Uri uri) {
		// Uri.EMPTY and any URI whose text is empty both map to null, so callers only need to test
		// for null.
		if (uri == null || Uri.EMPTY.equals(uri)) return null;
		String s = uri.toString();
		return s.length() > 0 ? s : null;
	}

	// ---------------------------------------------------------------------------------------
	// Headers
	// ---------------------------------------------------------------------------------------

	/** Adds (or replaces) a header sent with every request of the process. */
	public static void addGlobalHeader(KeyValuePair header) {
		// A null key is ignored; a null value removes the header instead of storing null.
		if (header == null || header.getKey() == null) return;
		synchronized (globalHeaders) {
			if (header.getValue() == null) {
				globalHeaders.remove(header.getKey());
			} else {
				globalHeaders.put(header.getKey(), header.getValue());
			}
		}
	}

	/** A copy of the process-wide headers. */
	public static Map<String, String> getHeaders() {
		synchronized (globalHeaders) {
			// Copying under the lock gives the caller a snapshot it can read or change without
			// holding the lock.
			return new LinkedHashMap<>(globalHeaders);
		}
	}

	/** The process-wide headers plus the request's own headers (which win on a clash). */
	public static Map<String, String> getHeaders(HttpOptions options) {
		Map<String, String> headers = getHeaders();
		if (options != null && options.headers != null) {
			for (KeyValuePair pair : options.headers) {
				// Request pairs with a null key or value are skipped; they never remove a
				// process-wide header.
				if (pair != null && pair.getKey() != null && pair.getValue() != null) {
					headers.put(pair.getKey(), pair.getValue());
				}
			}
		}
		return headers;
	}

	/** Diagnostics: the URI schemes the app answers to and the names of the global headers. */
	public static void addUriParameters(ArrayList<Pair<String, String>> pairs) {
		if (pairs == null) return;
		pairs.add(new Pair<>("uri_schemes", APP_SCHEME + " " + PLATFORM_SCHEME));
		// Only header names are listed, space separated; their values stay out of the diagnostics.
		StringBuilder names = new StringBuilder();
		for (String name : getHeaders().keySet()) {
			if (names.length() > 0) names.append(' ');
			names.append(name);
		}
		pairs.add(new Pair<>("global_headers", names.toString()));
	}
}

/*
 * Moves local files and downloads URLs into a directory under the app's files dir. downloadFile
 * takes its headers from UriUtils and streams the body to a ".part" sibling. It renames that file
 * over the target only after the whole body was copied, so the final name only ever receives a
 * complete body. moveFile and downloadFile share the private copy routine, which always closes
 * both streams.
 */
package com.lanmetra.util;

import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.http.HttpOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Local file helpers and a blocking file download into the app's download directory.
 */
public class FileUtils {

	private static final String TAG = "FileUtils";
	private static final String DOWNLOAD_DIR = "downloads";
	private static final int TIMEOUT_MS = 30000;

	/** True for a local file path (absolute, or a file:// URL outside the assets). */
	public static boolean isFileUrl(String url) {
		if (url == null) return false;
		return url.startsWith("/") || (url.startsWith("file://") && !UrlUtils.isAssetUrl(url));
	}

	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Moves the file into destDir (created when missing) under the same name.
	 * @return the new path, or null when the move failed
	 */
	public static String moveFile(String srcPath, String destDir) {
		if (srcPath == null || destDir == null) return null;
		File src = new File(srcPath);
		if (!src.isFile()) return null;
		File dir = new File(destDir);
		// An existing directory passes without mkdirs; a missing one that cannot be created fails
		// the move.
		if (!dir.isDirectory() && !dir.mkdirs()) return null;
		File dest = new File(dir, src.getName());
		// If the source already sits in destDir, there is nothing to do and the current path is
		// returned.
		if (dest.getAbsolutePath().equals(src.getAbsolutePath())) return dest.getPath();
		if (src.renameTo(dest)) return dest.getPath();
		// A rename across file systems fails; copy and delete instead.
		try {
			copy(new FileInputStream(src), new FileOutputStream(dest));
			// The copy already succeeded, so a leftover source is only logged and the new path is
			// still returned.
			if (!src.delete()) Log.w(TAG, "Could not delete " + srcPath + " after copying it");
			return dest.getPath();
		} catch (IOException e) {
			Log.e(TAG, "Could not move " + srcPath + " to " + destDir, e);
			// Removes a partial copy so that a failed move leaves only the source.
			dest.delete();
			return null;
		}
	}

	/** The app-private directory downloads are written to (shared through the FileProvider). */
	public static File getDownloadDir() {
		File dir = new File(TheChurchApp.getAppContext().getFilesDir(), DOWNLOAD_DIR);
		if (!dir.isDirectory()) dir.mkdirs();
		return dir;
	}

	/**
	 * Downloads url into getDownloadDir()/fileName, blocking; run it off the main thread. The
	 * process-wide headers and those of options (may be null) are sent.
	 * @return true when the whole body was written
	 */
	public static boolean downloadFile(String url, String fileName, HttpOptions options) {
		if (url == null || fileName == null) return false;
		File target = new File(getDownloadDir(), fileName);
		// The body goes to "name.part" first, e.g. sermon.mp3 is written as sermon.mp3.part.
		File partial = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setInstanceFollowRedirects(true);
			// UriUtils.getHeaders combines the process-wide headers with those of options, which
			// may be null.
			for (Map.Entry<String, String> header : UriUtils.getHeaders(options).entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			// getResponseCode sends the request, with redirects followed by the time it returns.
			int status = connection.getResponseCode();
			if (UriUtils.isErrorStatus(status)) {
				Log.w(TAG, "Download of " + url + " failed with status " + status);
				return false;
			}
			copy(connection.getInputStream(), new FileOutputStream(partial));
			// An older file with the same name is replaced; if it cannot be deleted, the new body
			// is dropped by the finally block and false is returned.
			if (target.exists() && !target.delete()) return false;
			return partial.renameTo(target);
		} catch (IOException e) {
			Log.e(TAG, "Download of " + url + " failed", e);
			return false;
		} finally {
			if (connection != null) connection.disconnect();
			// After a successful rename the .part file no longer exists, so this only removes what
			// failed or aborted downloads left behind.
			if (partial.exists()) partial.delete();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			// Copies in 16 KiB chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[16 * 1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			// An error closing the input is swallowed, but closing the output may throw, because a
			// failed output close can mean data was not written.
			try { in.close(); } catch (IOException ignored) { }
			out.close();
		}
	}
}

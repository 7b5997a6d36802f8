/*
 * Resolves directories under the app's private files folder and downloads URLs on a small
 * background pool. downloadFile asks the listener on the worker thread whether to begin. fetch
 * then reads the whole body into memory and can write it to a file. Each outcome and each progress
 * step is posted to the main thread through one shared Handler.
 */
package com.lanmetra.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * App storage directories and a background file downloader with progress/complete/fail
 * callbacks (delivered on the main thread).
 */
public class StoragePaths {

	private static final String TAG = "StoragePaths";
	private static final String PREF_SAVED_LINK = "savedUniversalLink";
	private static final int TIMEOUT_MS = 30000;

	/**
	 * Two worker threads, so at most two downloads run at once; further calls wait in the pool's
	 * queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(2);
	/**
	 * Posts run in FIFO order on the main thread, so all progress callbacks of a download arrive
	 * before its complete or failed callback.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Receives the outcome of downloadFile. */
	public interface DownloadListener {
		/** Asked on the worker thread before the request; false cancels the download. */
		boolean shouldBeginDownload(String url, String filePath, Object userObject);

		/** The body has been written to filePath. */
		void onDownloadComplete(byte[] data, String url, String filePath, Object userObject);

		void onDownloadFailed(String url, String filePath, Object userObject);

		void onDownloadCancelled(String url, String filePath, Object userObject);

		void onProgressChanged(String key, Object userObject, long bytesSent, long bytesExpected, long totalBytesExpected);
	}

	/** A per-class directory in the app's private storage (created when missing). */
	public static String getStorageDir(Class<?> owner) {
		return getPath(owner.getSimpleName());
	}

	/** A named directory in the app's private storage (created when missing). */
	public static String getPath(String name) {
		Context context = TheChurchApp.getAppContext();
		File dir = new File(context.getFilesDir(), name);
		// A directory that cannot be created is only logged; its path is still returned, so a
		// caller can receive a folder that does not exist.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.w(TAG, "Could not create " + dir);
		}
		return dir.getAbsolutePath();
	}

	/** Remembers the universal link that produced the queued handlers. */
	public static void saveLink(String link) {
		// apply updates the stored value in memory at once and writes it to disk asynchronously,
		// without reporting a failure.
		TheChurchApp.getPreferences().edit().putString(PREF_SAVED_LINK, link).apply();
	}

	/**
	 * Downloads url in the background and writes the body to filePath; the listener hears the
	 * progress and the outcome, each call carrying userObject.
	 */
	public static void downloadFile(final String url, final Object userObject, final DownloadListener listener, final String filePath) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// A listener that declines gets onDownloadCancelled instead, posted to the main
				// thread; with no listener, the download always runs and only the written file
				// shows its result.
				if (listener != null && !listener.shouldBeginDownload(url, filePath, userObject)) {
					post(new Runnable() {
						@Override
						public void run() {
							listener.onDownloadCancelled(url, filePath, userObject);
						}
					});
					return;
				}
				final byte[] data = fetch(url, userObject, listener, filePath);
				if (listener == null) return;
				post(new Runnable() {
					@Override
					public void run() {
						if (data != null) {
							listener.onDownloadComplete(data, url, filePath, userObject);
						} else {
							listener.onDownloadFailed(url, filePath, userObject);
						}
					}
				});
			}
		});
	}

	private static byte[] fetch(final String url, final Object userObject, final DownloadListener listener, String filePath) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			for (Map.Entry<String, String> header : UriUtils.getHeaders().entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			// UriUtils.isErrorStatus decides which statuses count as failures; those return null,
			// which downloadFile turns into onDownloadFailed.
			int status = connection.getResponseCode();
			if (UriUtils.isErrorStatus(status)) {
				Log.w(TAG, "Download of " + url + " failed with status " + status);
				return null;
			}
			// getContentLength is -1 when the server sends no length, and that -1 is then passed
			// as both expected totals to onProgressChanged.
			final long expected = connection.getContentLength();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[16 * 1024];
				int n;
				long read = 0;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
					read += n;
					if (listener != null) {
						final long progress = read;
						// One post per buffer read, carrying the running byte count; read returns
						// at most 16384 bytes, so a 40960-byte body yields at least three progress
						// calls, the last with 40960.
						post(new Runnable() {
							@Override
							public void run() {
								listener.onProgressChanged(url, userObject, progress, expected, expected);
							}
						});
					}
				}
			} finally {
				in.close();
			}
			byte[] data = body.toByteArray();
			// Parent directories are created first; a null filePath keeps the data only in memory,
			// and the data is still passed to onDownloadComplete.
			if (filePath != null) {
				File file = new File(filePath);
				File parent = file.getParentFile();
				if (parent != null && !parent.isDirectory()) parent.mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(data);
				} finally {
					out.close();
				}
			}
			return data;
		} catch (IOException e) {
			Log.e(TAG, "Download of " + url + " failed", e);
			return null;
		} finally {
			// Runs on every exit, including the early error-status return and the IOException
			// path.
			if (connection != null) connection.disconnect();
		}
	}

	private static void post(Runnable r) {
		mainHandler.post(r);
	}
}

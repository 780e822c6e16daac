/*
 * Downloads bytes, reads and writes cache files, and decodes bitmaps. Files are named by the SHA-1
 * of their URL, so saveToCache, deleteCachedFile and any reader agree on one file per URL.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads, downloads and caches offer icons; every failure gives null or is only logged.
 */
public final class IconCacheUtils {

	private static final String LOG_TAG = IconCacheUtils.class.getName();

	private IconCacheUtils() {
	}

	/**
	 * For example, any URL becomes a 40-character lowercase hex name, which is safe as a flat file
	 * name inside the cache directory.
	 */
	public static String getCacheFileName(String url) {
		return Utils.encodeToSha1(url);
	}

	public static byte[] readFile(File file) {
		// A missing file gives null without attempting to open it.
		if (!file.exists()) {
			return null;
		}
		try {
			return readAll(new FileInputStream(file));
		} catch (IOException e) {
			Logger.debug(LOG_TAG, "Failed to read {0}", file);
			return null;
		}
	}

	/**
	 * Decodes the bytes and scales the bitmap to sizePx square when sizePx is positive.
	 */
	public static Bitmap decodeBitmap(byte[] bytes, int sizePx, Context context) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// The bitmap is returned unchanged when decoding failed, when sizePx is zero or negative,
		// or when it is already sizePx by sizePx. Otherwise it is stretched to a square, ignoring
		// its aspect ratio. The bytes must not be null.
		if (bitmap == null || sizePx <= 0 || (bitmap.getWidth() == sizePx && bitmap.getHeight() == sizePx)) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, true);
	}

	public static void deleteCachedFile(File dir, URL url) {
		// The result of delete is ignored, so a file that is absent or can't be removed fails
		// silently.
		new File(dir, getCacheFileName(url.toString())).delete();
	}

	public static byte[] downloadBytes(URL url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			// Integer division keeps only the 2xx statuses: 204/100 is 2, so the body is read,
			// while 304/100 is 3, so null is returned.
			if (connection.getResponseCode() / 100 != 2) {
				return null;
			}
			return readAll(connection.getInputStream());
		} catch (IOException e) {
			Logger.debug(LOG_TAG, "Failed to download {0}", url);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public static void saveToCache(File dir, byte[] bytes, URL url) {
		try {
			OutputStream out = new FileOutputStream(new File(dir, getCacheFileName(url.toString())));
			try {
				out.write(bytes);
			} finally {
				// Closed in finally so the file handle is released even when the write fails.
				out.close();
			}
		} catch (IOException e) {
			Logger.debug(LOG_TAG, "Failed to cache {0}", url);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			// readAll always closes the stream it is given, so callers must not reuse it.
			in.close();
		}
	}
}

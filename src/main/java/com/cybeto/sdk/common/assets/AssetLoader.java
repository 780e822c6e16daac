package com.cybeto.sdk.common.assets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.cybeto.sdk.common.util.IconCacheUtils;

import java.net.URL;

/**
 * Loads the image at url on a background thread and hands it to onBitmapLoaded on the main
 * thread; null when it could not be loaded.
 */
public abstract class AssetLoader {

	public AssetLoader(final URL url, final Context context) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] bytes = IconCacheUtils.downloadBytes(url);
				final Bitmap bitmap = bytes == null ? null : IconCacheUtils.decodeBitmap(bytes, 0, context);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						onBitmapLoaded(bitmap);
					}
				});
			}
		}).start();
	}

	public abstract void onBitmapLoaded(Bitmap bitmap);
}

/*
 * AssetLoader subclass that shows a loaded bitmap in the activity's offer image view.
 */
package com.cybeto.sdk.adunit;

import android.content.Context;
import android.graphics.Bitmap;

import com.cybeto.sdk.common.assets.AssetLoader;

import java.net.URL;

class BitmapLoadCallback extends AssetLoader {
    final LoadOfferImageStep step;

    BitmapLoadCallback(LoadOfferImageStep step, URL url, Context context) {
        super(url, context);
        this.step = step;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // Skips a failed load (null bitmap) and an activity whose offer image view is absent.
        if (bitmap != null && this.step.activity.offerImageView != null) {
            this.step.activity.offerImageView.setImageBitmap(bitmap);
        }
    }
}

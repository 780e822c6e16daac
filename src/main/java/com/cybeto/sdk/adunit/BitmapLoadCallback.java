package com.cybeto.sdk.adunit;

import android.content.Context;
import android.graphics.Bitmap;

import com.cybeto.sdk.common.assets.AssetLoader;

import java.net.URL;

class BitmapLoadCallback extends AssetLoader {
    final Bee7VideoUnitActivity$6 parent;

    BitmapLoadCallback(Bee7VideoUnitActivity$6 parent, URL url, Context context) {
        super(url, context);
        this.parent = parent;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // A failed load (null bitmap) or a missing offerImageView leaves the shown image
        // unchanged.
        if (bitmap != null && this.parent.this$0.offerImageView != null) {
            this.parent.this$0.offerImageView.setImageBitmap(bitmap);
        }
    }
}

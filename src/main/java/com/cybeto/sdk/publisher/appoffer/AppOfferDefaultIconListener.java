package com.cybeto.sdk.publisher.appoffer;

import android.graphics.Bitmap;

import com.cybeto.sdk.common.NonObfuscatable;

/**
 * Default icon listener.
 */
public interface AppOfferDefaultIconListener extends NonObfuscatable {

    /**
     * Delivered to the callback when the icon becomes available.
     *
     * @param defaultIcon the icon
     */
    void onDefaultIcon(Bitmap defaultIcon);

}

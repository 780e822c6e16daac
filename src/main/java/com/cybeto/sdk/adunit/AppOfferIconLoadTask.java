/*
 * Runnable that asks the current offer's AppOffer for its default icon at iconSize and shows the
 * bitmap in the activity's app icon view when the listener fires.
 */
package com.cybeto.sdk.adunit;

import android.graphics.Bitmap;

import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferDefaultIconListener;

class AppOfferIconLoadTask implements Runnable {
    final AppOffer.IconUrlSize iconSize;
    final LoadAppIconStep step;

    AppOfferIconLoadTask(LoadAppIconStep step, AppOffer.IconUrlSize iconSize) {
        this.step = step;
        this.iconSize = iconSize;
    }

    @Override
    public void run() {
        // The activity and its current offer are read when the task runs, not when it is built.
        this.step.activity.currentOffer.getAppOffer().getDefaultIconBitmap(this.step.activity, this.iconSize, new AppOfferDefaultIconListener() {
            @Override
            public void onDefaultIcon(Bitmap bitmap) {
                AppOfferIconLoadTask.this.step.activity.appIconView.setImageBitmap(bitmap);
            }
        });
    }
}

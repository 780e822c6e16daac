package com.cybeto.sdk.adunit;

import android.graphics.Bitmap;

import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferDefaultIconListener;

class AppOfferIconLoadTask implements Runnable {
    final AppOffer.IconUrlSize iconSize;
    final Bee7VideoUnitActivity$20 parent;

    AppOfferIconLoadTask(Bee7VideoUnitActivity$20 parent, AppOffer.IconUrlSize iconSize) {
        this.parent = parent;
        this.iconSize = iconSize;
    }

    @Override
    public void run() {
        // Loads the default icon of currentOffer at iconSize. The callback's bitmap goes into
        // appIconView as given, with no null check.
        this.parent.this$0.currentOffer.getAppOffer().getDefaultIconBitmap(this.parent.this$0, this.iconSize, new AppOfferDefaultIconListener() {
            @Override
            public void onDefaultIcon(Bitmap bitmap) {
                AppOfferIconLoadTask.this.parent.this$0.appIconView.setImageBitmap(bitmap);
            }
        });
    }
}

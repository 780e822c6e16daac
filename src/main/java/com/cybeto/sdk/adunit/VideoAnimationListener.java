package com.cybeto.sdk.adunit;

import android.view.View;
import android.view.animation.Animation;

/**
 * Reveals the end layout when the animation starts
 */
class VideoAnimationListener implements Animation.AnimationListener {

    final Bee7VideoUnitActivity$26 target;

    VideoAnimationListener(Bee7VideoUnitActivity$26 target) {
        this.target = target;
    }

    public void onAnimationStart(Animation animataion) {
        // The layout is made visible but fully transparent, so the animation can fade it in.
        // endShown is set even when there is no layout.
        if (target.activity.endLayout != null) {
            target.activity.endLayout.setVisibility(View.VISIBLE);
            target.activity.endLayout.setAlpha(0f);
        }
        target.activity.endShown = true;
    }

    public void onAnimationEnd(Animation animataion) {
        // The video frame is hidden only once the animation has finished.
        target.activity.toggleVideoFrame(false);
    }

    public void onAnimationRepeat(Animation animataion) {
    }

}

/*
 * Listener used by the overlay step that makes the activity's overlay layout visible when its
 * animation finishes.
 */
package com.cybeto.sdk.adunit;

import android.view.View;
import android.view.animation.Animation;

class ShowVideoPanelAnimationListener implements Animation.AnimationListener {
    final ShowOverlayStep step;

    ShowVideoPanelAnimationListener(ShowOverlayStep step) {
        this.step = step;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        // Start and repeat callbacks are empty, so the layout stays as it was while animating.
        this.step.activity.overlayLayout.setVisibility(View.VISIBLE);
    }

    public void onAnimationRepeat(Animation animation) {
    }
}

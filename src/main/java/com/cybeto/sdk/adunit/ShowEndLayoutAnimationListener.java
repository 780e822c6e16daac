/*
 * Animation listener bound to an end screen step. When the animation starts, it makes the step's
 * activity end layout visible at zero alpha and marks the end screen as shown. When it ends, it
 * calls toggleVideoFrame(false) on that activity.
 */
package com.cybeto.sdk.adunit;

import android.view.View;
import android.view.animation.Animation;

/**
 * Reveals the end layout when the animation starts
 */
class ShowEndLayoutAnimationListener implements Animation.AnimationListener {

    final ShowEndScreenStep step;

    ShowEndLayoutAnimationListener(ShowEndScreenStep step) {
        this.step = step;
    }

    public void onAnimationStart(Animation animation) {
        if (step.activity.endLayout != null) {
            step.activity.endLayout.setVisibility(View.VISIBLE);
            step.activity.endLayout.setAlpha(0f);
        }
        step.activity.endShown = true;
    }

    public void onAnimationEnd(Animation animation) {
        step.activity.toggleVideoFrame(false);
    }

    public void onAnimationRepeat(Animation animation) {
    }

}

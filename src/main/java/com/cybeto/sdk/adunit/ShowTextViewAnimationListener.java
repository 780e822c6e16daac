/*
 * Listener that makes the activity's info view visible when its animation finishes; start and
 * repeat do nothing.
 */
package com.cybeto.sdk.adunit;

import android.view.View;
import android.view.animation.Animation;

class ShowTextViewAnimationListener implements Animation.AnimationListener {
    final ShowSidePanelStep step;

    ShowTextViewAnimationListener(ShowSidePanelStep step) {
        this.step = step;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        // The view appears only after the animation, not during it.
        this.step.activity.infoView.setVisibility(View.VISIBLE);
    }

    public void onAnimationRepeat(Animation animation) {
    }
}

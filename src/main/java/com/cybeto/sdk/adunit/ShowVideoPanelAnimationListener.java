package com.cybeto.sdk.adunit;

import android.view.animation.Animation;

class ShowVideoPanelAnimationListener implements Animation.AnimationListener {
    final Bee7VideoUnitActivity$4 parent;

    ShowVideoPanelAnimationListener(Bee7VideoUnitActivity$4 parent) {
        this.parent = parent;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        // overlayLayout changes visibility only after the animation has finished, not while it
        // runs.
        this.parent.this$0.overlayLayout.setVisibility(0);
    }

    public void onAnimationRepeat(Animation animation) {
    }
}

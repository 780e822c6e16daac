package com.cybeto.sdk.adunit;

import android.view.animation.Animation;

class ShowPanelAnimationListener implements Animation.AnimationListener {
    final Bee7VideoUnitActivity$1 parent;

    ShowPanelAnimationListener(Bee7VideoUnitActivity$1 parent) {
        this.parent = parent;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        // overlayLayout changes visibility only once the animation has finished.
        this.parent.this$0.overlayLayout.setVisibility(0);
    }

    public void onAnimationRepeat(Animation animation) {
    }
}

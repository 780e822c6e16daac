package com.cybeto.sdk.adunit;

import android.view.animation.Animation;

class ShowTextViewAnimationListener implements Animation.AnimationListener {
    final Bee7VideoUnitActivity$1 parent;

    ShowTextViewAnimationListener(Bee7VideoUnitActivity$1 parent) {
        this.parent = parent;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        // infoView changes visibility only once the animation has finished.
        this.parent.this$0.infoView.setVisibility(0);
    }

    public void onAnimationRepeat(Animation animation) {
    }
}

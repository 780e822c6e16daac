/*
 * Listener that reveals the activity's overlay layout once the side-panel animation it is attached
 * to ends.
 */
package com.cybeto.sdk.adunit;

import android.view.View;
import android.view.animation.Animation;

class ShowPanelAnimationListener implements Animation.AnimationListener {
    final ShowSidePanelStep step;

    ShowPanelAnimationListener(ShowSidePanelStep step) {
        this.step = step;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        // Start and repeat are ignored; only the end changes visibility.
        this.step.activity.overlayLayout.setVisibility(View.VISIBLE);
    }

    public void onAnimationRepeat(Animation animation) {
    }
}

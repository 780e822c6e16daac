/*
 * Listener for the side-panel collapse animation: the shown flag is cleared as soon as the
 * animation starts, and at its end the panel is hidden.
 */
package com.cybeto.sdk.adunit;

import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

class CollapseAnimationListener implements Animation.AnimationListener {
    final ShowEndScreenStep step;

    CollapseAnimationListener(ShowEndScreenStep step) {
        this.step = step;
    }

    public void onAnimationStart(Animation animation) {
        this.step.activity.sidePanelShown = false;
    }

    public void onAnimationEnd(Animation animation) {
        if (this.step.activity.sidePanel != null) {
            this.step.activity.sidePanel.setVisibility(View.GONE);
            // Zero width with full height leaves the container no horizontal space once the panel
            // is gone.
            this.step.activity.sidePanelContainer.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        System.gc();
    }

    public void onAnimationRepeat(Animation animation) {
    }
}

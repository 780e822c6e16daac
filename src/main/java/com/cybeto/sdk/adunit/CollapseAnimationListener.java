package com.cybeto.sdk.adunit;

import android.view.animation.Animation;
import android.widget.LinearLayout;

/**
 * Collapse listener for the side panel. sidePanelShown turns false as soon as collapsing starts,
 * not when it ends.
 */
class CollapseAnimationListener implements Animation.AnimationListener {
    final Bee7VideoUnitActivity$26 parent;

    CollapseAnimationListener(Bee7VideoUnitActivity$26 parent) {
        this.parent = parent;
    }

    public void onAnimationStart(Animation animation) {
        this.parent.activity.sidePanelShown = false;
    }

    public void onAnimationEnd(Animation animation) {
        if (this.parent.activity.sidePanel != null) {
            // Skipped when sidePanel is null. Otherwise the container shrinks to zero width and
            // full height.
            this.parent.activity.sidePanel.setVisibility(8);
            this.parent.activity.sidePanelContainer.setLayoutParams(new LinearLayout.LayoutParams(0, -1));
        }
        System.gc();
    }

    public void onAnimationRepeat(Animation animation) {
    }
}

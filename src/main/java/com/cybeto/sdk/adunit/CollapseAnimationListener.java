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
        this.parent.this$0.sidePanelShown = false;
    }

    public void onAnimationEnd(Animation animation) {
        if (this.parent.this$0.sidePanel != null) {
            // Skipped when sidePanel is null. Otherwise the container shrinks to zero width and
            // full height.
            this.parent.this$0.sidePanel.setVisibility(8);
            this.parent.this$0.sidePanelContainer.setLayoutParams(new LinearLayout.LayoutParams(0, -1));
        }
        System.gc();
    }

    public void onAnimationRepeat(Animation animation) {
    }
}

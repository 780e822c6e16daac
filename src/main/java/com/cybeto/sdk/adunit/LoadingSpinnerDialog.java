/*
 * Non-cancelable dialog showing a centered large spinner over a translucent full-screen backdrop.
 * When immersiveMode is set, immersive flags are applied at construction and again in show(),
 * after which the window is allowed to take focus.
 */
package com.cybeto.sdk.adunit;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

public class LoadingSpinnerDialog extends Dialog {
    private boolean immersiveMode = true;

    public LoadingSpinnerDialog(Context context, boolean immersiveMode) {
        // The theme is found by name at runtime; a missing style gives id 0, and Dialog then uses
        // the context's default dialog theme.
        super(context, context.getResources().getIdentifier("Bee7_video_unit_dialog_spinner_theme", "style", context.getPackageName()));
        this.immersiveMode = immersiveMode;
        if (immersiveMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Utils.setImmersiveModeFlags(getWindow().getDecorView());
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(params);
        // ARGB string: the leading B3 byte (179 of 255) makes the backdrop about 70% opaque.
        layout.setBackgroundColor(Color.parseColor("#B3474945"));
        ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        bar.setLayoutParams(spinnerParams);
        layout.addView(bar);
        setContentView(layout);
        // The window stays non-focusable until show() has reapplied the immersive flags; show()
        // clears this flag last.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
            Logger.error("Bee7Dialog", e, "Failed to show dialog");
        }
        if (this.immersiveMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Utils.setImmersiveModeFlags(getWindow().getDecorView());
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Empty override: the back key does not dismiss this dialog.
     */
    public void onBackPressed() {
    }

    /**
     * Ignores the listener, so dismiss listeners cannot be registered through this method.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
    }
}

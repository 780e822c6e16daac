package com.cybeto.sdk.adunit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cybeto.sdk.common.NonObfuscatable;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Utility methods for the demo app.
 */
public class DemoUtil implements NonObfuscatable {

    /**
     * The time the controls are displayed when toggled.
     */
    public static final int TOGGLE_CONTROLS_TIME = 3000;

    public static final long DEMO_SEEK_TIME = 0;

    private static final CookieManager cookieManager = new CookieManager();

    static {
        // Cookies are stored only when their domain matches the server that sent them.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Returns a user agent string based on the demo app and ExoPlayer version.
     */
    public static String getUserAgent(Context context) {
        String versionName;
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to "?" so the user agent string is still built when the package lookup
            // fails.
            versionName = "?";
        }
        return "ExoPlayerDemo/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE
            + ") " + "ExoPlayerLib/" + "1.3.3";
    }

    /**
     * Sets the default cookie manager for the VM.
     */
    public static void setDefaultCookieManager() {
        // Identity check: an already installed copy of this manager is left in place, any other
        // default handler is replaced.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
    }

}

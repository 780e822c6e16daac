package com.cybeto.sdk.adunit;

import android.view.TextureView;
import android.view.ViewGroup;

import com.cybeto.sdk.common.NonObfuscatable;

/**
 * Callbacks from a video player to the screen hosting it. onSurfaceView returns the container for
 * the given TextureView.
 */
public interface VideoCallbackListener extends NonObfuscatable {

    /**
     * Issued when video player is inited and we should create output surface for it
     */
    public ViewGroup onSurfaceView(TextureView textureView);

    /**
     * Issued when error occurs during playback. Error message provided.
     *
     * @param errorMessage
     */
    public void onError(String errorMessage, boolean finished);
    
    /**
     * Issued when video stop or completes. Argument provided is video progress at end in percent.
     *
     * @param totalProgressPercent
     */
    public void onVideoEnd(int totalProgressPercent, boolean removeListeners);

    /**
     * Issued when video starts.
     */
    public void onVideoStart();

    /**
     * Video buffering control calls
     */
    public void onBuffer(boolean on);

    /**
     * Reports the time left until the video end, in the units the player passes.
     */
    public void onTimeToEndUpdate(long timeLeft);

    /**
     * Issued to update video progress
     *
     * @param viewed
     * @param duration
     */
    public void onProgress(long viewed, long duration);

}

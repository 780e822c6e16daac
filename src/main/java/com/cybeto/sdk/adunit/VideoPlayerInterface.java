/*
 * Contract between a video player and the activity it is attached to. It covers passing on resume,
 * pause and destroy, controlling playback and sound, showing or hiding the media controller,
 * replaying, seeking with a time-left value, and reading progress and end-of-video status.
 */
package com.cybeto.sdk.adunit;

import com.cybeto.sdk.common.NonObfuscatable;

/**
 * Describes player state and controls for given activity connected to player
 */
public interface VideoPlayerInterface extends NonObfuscatable {

    public void onResume();

    public void onPause();

    public void onDestroy();

    public long getCurrentProgress();

    public boolean isVideoMuted();

    public boolean toggleSound(boolean state);

    public boolean replayVideo();

    public int getProgress();

    public void showVideo();

    public void stopVideo();

    public boolean isVideoPlaying();

    public void hideMediaController();

    public void showMediaController();

    public void pauseVideo();

    public void resumeVideo();

    public boolean isFinishedPlaying();

    public boolean isVideoAtEnd();

    public void seekToVideonEnd(long timeLeft);

}

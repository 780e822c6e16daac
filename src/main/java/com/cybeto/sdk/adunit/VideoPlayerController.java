/*
 * Drives a DemoPlayer for the host screen and turns its events into VideoCallbackListener calls.
 * The constructor registers this object as both the player's listener and its renderer builder,
 * then passes a new TextureView to the host; the surface reaches the player once the texture is
 * available. The first READY state with play requested reports a start and begins a 250 ms
 * progress loop on the main thread. ENDED stops the loop and reports the end. The started and
 * ended flags keep each report to one until pauseVideo or replayVideo resets them. The host drives
 * playback through VideoPlayerInterface: showVideo first, then pause, resume, replay and sound
 * changes.
 */
package com.cybeto.sdk.adunit;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import com.a.a.a.af;
import com.a.a.a.d.h;
import com.a.a.a.n;
import com.a.a.a.v;
import com.cybeto.sdk.adunit.exoplayer.DemoPlayer;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.GameWallConfiguration;

/**
 * Plays the offer's video through DemoPlayer on a TextureView's surface and reports its states,
 * progress, time left and errors to the hosting screen's VideoCallbackListener. It is also the
 * player's renderer builder (a video and an audio renderer for the video's URL).
 */
class VideoPlayerController implements VideoPlayerInterface, DemoPlayer.PlayerEventListener, DemoPlayer.RendererBuilder,
        TextureView.SurfaceTextureListener, Runnable {
    /**
     * Four progress ticks a second.
     */
    private static final int PROGRESS_INTERVAL_MS = 250;

    private final Context context;
    private final VideoCallbackListener callback;
    private final String url;
    private final DemoPlayer player;
    /**
     * Bound to the main looper, so progress callbacks that touch the host's views run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The last muted state given to the player; isVideoMuted reads it.
     */
    private boolean muted;
    /**
     * Cleared by pause and replay, so the next READY state reports a start again.
     */
    private boolean started;
    /**
     * Set at the first ENDED state; it stops further end reports and stops onResume from
     * restarting playback.
     */
    private boolean ended;

    VideoPlayerController(Context context, String url, GameWallConfiguration.VideoPrequalGlobalConfig config, boolean mute,
                          VideoCallbackListener callback) {
        this.context = context;
        this.callback = callback;
        this.url = url;
        this.muted = mute;
        player = new DemoPlayer(this, config, mute);
        player.addListener(this);
        TextureView view = new TextureView(context);
        // The listener is set before the host attaches the view, so onSurfaceTextureAvailable is
        // not missed.
        view.setSurfaceTextureListener(this);
        callback.onSurfaceView(view);
    }

    @Override
    public void buildRenderers(DemoPlayer player, DemoPlayer.RendererBuilderCallback callback) {
        // A missing or blank URL fails the build through the callback, and no renderers are made.
        if (!Utils.hasText(url)) {
            callback.onRendererBuildError(new IllegalArgumentException("No video URL"));
            return;
        }
        // The array has one slot per renderer count; only the video and audio slots are filled,
        // both from the same source, and any other slot stays null.
        af[] renderers = new af[DemoPlayer.RENDERER_COUNT];
        h source = new h(Uri.parse(url), DemoUtil.getUserAgent(context));
        renderers[DemoPlayer.TYPE_VIDEO] = new n(source);
        renderers[DemoPlayer.TYPE_AUDIO] = new v(source);
        callback.onRenderersBuilt(null, null, renderers);
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // True only while preparing or buffering, so every other state hides the host's spinner.
        callback.onBuffer(playbackState == DemoPlayer.STATE_PREPARING || playbackState == DemoPlayer.STATE_BUFFERING);
        if (playbackState == DemoPlayer.STATE_READY && playWhenReady && !started) {
            started = true;
            callback.onVideoStart();
            // Ticks once at once, then keeps posting itself.
            run();
        } else if (playbackState == DemoPlayer.STATE_ENDED && !ended) {
            ended = true;
            // Stops the ticks and forces time left to 0 before the end is reported with the final
            // percent.
            handler.removeCallbacks(this);
            callback.onTimeToEndUpdate(0);
            callback.onVideoEnd(getProgress(), true);
        }
    }

    @Override
    public void onError(Exception e) {
        handler.removeCallbacks(this);
        // String.valueOf gives the exception's toString, and the error is always reported as
        // finished.
        callback.onError(String.valueOf(e), true);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
    }

    /**
     * Progress tick while the video plays.
     */
    @Override
    public void run() {
        // Removes any queued tick first, so a direct call such as the one at start leaves only one
        // tick pending.
        handler.removeCallbacks(this);
        long duration = player.getDuration();
        // While the duration is unknown, nothing is reported but ticks continue.
        if (duration > 0) {
            callback.onProgress(player.getCurrentPosition(), duration);
            // In milliseconds: at 12500 of 30000 this sends 17500, which the host shows as 18.
            callback.onTimeToEndUpdate(duration - player.getCurrentPosition());
        }
        handler.postDelayed(this, PROGRESS_INTERVAL_MS);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        player.setSurface(new Surface(surface));
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Clears the surface before returning true, which lets the TextureView release the
        // SurfaceTexture.
        player.blockingClearSurface();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onResume() {
        // After a natural end, resuming the host does not restart the video.
        if (!ended) {
            resumeVideo();
        }
    }

    @Override
    public void onPause() {
        pauseVideo();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(this);
        // Ticks are cancelled before release so that none runs against the released player.
        player.release();
    }

    @Override
    public long getCurrentProgress() {
        return player.getCurrentPosition();
    }

    @Override
    public boolean isVideoMuted() {
        return muted;
    }

    @Override
    public boolean toggleSound(boolean state) {
        // The argument is the new muted state, not a request to flip it.
        muted = state;
        player.setMute(muted);
        return muted;
    }

    @Override
    public boolean replayVideo() {
        // Resets both flags so that the next READY reports a start and the next end is reported
        // again.
        started = false;
        ended = false;
        player.seekTo(0);
        player.setPlayWhenReady(true);
        return true;
    }

    @Override
    public int getProgress() {
        long duration = player.getDuration();
        // An integer percent: 7500 of 30000 ms gives 25, and an unknown duration gives 0.
        return duration > 0 ? (int) (player.getCurrentPosition() * 100 / duration) : 0;
    }

    @Override
    public void showVideo() {
        // The start is reported later, when the player reaches READY.
        player.prepare();
        player.setPlayWhenReady(true);
    }

    @Override
    public void stopVideo() {
        pauseVideo();
        player.seekTo(0);
    }

    @Override
    public boolean isVideoPlaying() {
        return player.getPlayWhenReady() && player.getPlaybackState() == DemoPlayer.STATE_READY;
    }

    @Override
    public void hideMediaController() {
    }

    @Override
    public void showMediaController() {
    }

    @Override
    public void pauseVideo() {
        // Playing on again is reported as a new start.
        started = false;
        // Stops the progress ticks while paused.
        handler.removeCallbacks(this);
        player.setPlayWhenReady(false);
    }

    @Override
    public void resumeVideo() {
        player.setPlayWhenReady(true);
    }

    @Override
    public boolean isFinishedPlaying() {
        return ended;
    }

    @Override
    public boolean isVideoAtEnd() {
        return player.getPlaybackState() == DemoPlayer.STATE_ENDED;
    }

    @Override
    public void seekToVideonEnd(long timeLeft) {
        // timeLeft is in milliseconds before the end: with a 30000 ms video and 5000 left, this
        // seeks to 25000.
        player.seekTo(player.getDuration() - timeLeft);
    }
}

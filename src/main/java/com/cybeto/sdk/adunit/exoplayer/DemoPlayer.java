/*
 * Runs playback through an injected RendererBuilder and the held player object, and forwards
 * player callbacks to registered listeners. prepare() hands a fresh
 * InternalRendererBuilderCallback to the builder, and its result reaches handleRenderersBuilt or
 * handleRendererBuildError unless a later prepare() or release() has canceled it. Surface and
 * track selections are cached in fields and replayed when the build completes. getPlaybackState
 * merges build progress with player.b(), and notifyStateChanged reports that merged value only
 * when it changes.
 */
package com.cybeto.sdk.adunit.exoplayer;

import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.a.a.a.af;
import com.a.a.a.b.q;
import com.a.a.a.e_2;
import com.a.a.a.f_2;
import com.a.a.a.g_2;
import com.a.a.a.n;
import com.a.a.a.v;
import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.publisher.GameWallConfiguration;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps player and forwards its events to the PlayerEventListeners and to the optional info,
 * error, text and metadata listeners. rendererBuildingState follows the renderer build: 1 idle,
 * 2 building, 3 built. Surface and track changes reach player only in state 3.
 */
public class DemoPlayer implements com.a.a.a.b.e.a, com.a.a.a.d.h.a, com.a.a.a.f.d.a, g_2.c, n.a, v.a, NonObfuscatable {
    /**
     * getPlaybackState passes player.b() through unchanged and compares it with STATE_IDLE, so
     * these codes are read against player's own state values.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;
    /**
     * Selecting DISABLED_TRACK for a type makes applyTrackSelection send false for that type
     * instead of a track index.
     */
    public static final int DISABLED_TRACK = -1;
    public static final int PRIMARY_TRACK = 0;
    /**
     * Sizes selectedTracks, the arrays filled in handleRenderersBuilt and the player itself; each
     * TYPE_ value indexes those arrays, so it must stay under RENDERER_COUNT.
     */
    public static final int RENDERER_COUNT = 5;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_TIMED_METADATA = 3;
    public static final int TYPE_DEBUG = 4;
    private static final int RENDERER_BUILDING_STATE_IDLE = 1;
    private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
    private static final int RENDERER_BUILDING_STATE_BUILT = 3;
    private final RendererBuilder rendererBuilder;
    private final g_2 player;
    private final Handler eventHandler;
    /**
     * Copy-on-write list: dispatch loops iterate over a snapshot, so a listener may add or remove
     * listeners from inside a callback.
     */
    private final CopyOnWriteArrayList<PlayerEventListener> listeners;
    private int rendererBuildingState;
    private int lastPlayerState;
    private boolean lastPlayWhenReady;
    private Surface surface;
    /**
     * Callback of the build in progress, null when none; canceling it makes late results from the
     * builder be ignored.
     */
    private InternalRendererBuilderCallback activeCallback;
    private af videoRenderer;
    private af audioRenderer;
    /**
     * Set only in onDownstreamFormatChanged while an infoListener is present, and cleared by
     * prepare().
     */
    private com.a.a.a.b.n videoFormat;
    private int savedVideoTrack;
    private q[] renderers;
    private String[][] trackNames;
    private int[] selectedTracks;
    private boolean backgrounded;
    private TextOutputListener textListener;
    private Id3MetadataListener metadataListener;
    private InternalErrorListener internalErrorListener;
    private InfoListener infoListener;
    private boolean audioMuted;

    public DemoPlayer(DemoPlayer.RendererBuilder rendererBuilder, GameWallConfiguration.VideoPrequalGlobalConfig config, boolean audioMute) {
        this.rendererBuilder = rendererBuilder;
        audioMuted = audioMute;
        player = g_2.b.a(RENDERER_COUNT, config.getMinBufferMillis(), config.getMinRebufferMillis());
        player.a(this);
        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one; getEventHandler returns this handler.
        eventHandler = new Handler();
        listeners = new CopyOnWriteArrayList<PlayerEventListener>();
        lastPlayerState = STATE_IDLE;
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        selectedTracks = new int[RENDERER_COUNT];
        selectedTracks[TYPE_TEXT] = DISABLED_TRACK;
    }

    public void addListener(DemoPlayer.PlayerEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DemoPlayer.PlayerEventListener listener) {
        listeners.remove(listener);
    }

    public void setInternalErrorListener(DemoPlayer.InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    public void setInfoListener(DemoPlayer.InfoListener listener) {
        infoListener = listener;
    }

    public void setTextListener(DemoPlayer.TextOutputListener listener) {
        textListener = listener;
    }

    public void setMetadataListener(DemoPlayer.Id3MetadataListener listener) {
        metadataListener = listener;
    }

    /**
     * Stored first so that, if renderers are not built yet, handleRenderersBuilt pushes it later;
     * otherwise applySurface sends it now.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
        applySurface(false);
    }

    public Surface getSurface() {
        return surface;
    }

    public void blockingClearSurface() {
        // Nulling the field first means a later build will not reattach the old surface;
        // applySurface(true) takes the player.b path instead of player.a.
        surface = null;
        applySurface(true);
    }

    public String[] getTracks(int type) {
        return trackNames == null ? null : trackNames[type];
    }

    public int getSelectedTrackIndex(int type) {
        return selectedTracks[type];
    }

    public void selectTrack(int type, int index) {
        // An equal index is a no-op; a new index is cached and sent to player only if renderers
        // are built.
        if (selectedTracks[type] != index) {
            selectedTracks[type] = index;
            applyTrackSelection(type, true);
            // Disabling text clears listener text: selectTrack(TYPE_TEXT, -1) with text at 0
            // caches -1, sends false for type 2 and calls onTextChanged(null).
            if (type == TYPE_TEXT && index == DISABLED_TRACK && textListener != null) {
                textListener.onTextChanged(null);
            }
        }
    }

    public com.a.a.a.b.n getVideoFormat() {
        return videoFormat;
    }

    public void setBackgrounded(boolean backgrounded) {
        // Repeated calls with the same value are ignored, which keeps a second
        // setBackgrounded(true) from overwriting savedVideoTrack with -1.
        if (this.backgrounded != backgrounded) {
            this.backgrounded = backgrounded;
            if (backgrounded) {
                // Saved before selectTrack, which overwrites the entry with DISABLED_TRACK.
                savedVideoTrack = getSelectedTrackIndex(TYPE_VIDEO);
                selectTrack(TYPE_VIDEO, DISABLED_TRACK);
                blockingClearSurface();
            } else {
                // Only the track is restored; the surface was nulled, so video shows again only
                // after a new setSurface call.
                selectTrack(TYPE_VIDEO, savedVideoTrack);
            }

        }
    }

    public void prepare() {
        // player.e() is called only when a previous build completed; during a build or after an
        // error the state is not BUILT and this is skipped.
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT) {
            player.e();
        }

        if (activeCallback != null) {
            activeCallback.cancel();
        }

        rendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;
        notifyStateChanged();
        videoFormat = null;
        activeCallback = new InternalRendererBuilderCallback();
        rendererBuilder.buildRenderers(this, activeCallback);
    }

    /**
     * Normalizes the builder's output: null trackNames or renderers become arrays of
     * RENDERER_COUNT nulls, and rendererInstances, which must be non-null with at least
     * RENDERER_COUNT entries, is filled in place.
     */
    void handleRenderersBuilt(String[][] trackNames, q[] renderers, af[] rendererInstances) {
        activeCallback = null;
        if (trackNames == null) {
            trackNames = new String[RENDERER_COUNT][];
        }

        if (renderers == null) {
            renderers = new q[RENDERER_COUNT];
        }

        for (int i = 0; i < RENDERER_COUNT; ++i) {
            // A missing instance is replaced by an e_2; a present one without names gets an array
            // sized by renderers[i].d(), or new String[1] when renderers has no entry for that
            // type.
            if (rendererInstances[i] == null) {
                rendererInstances[i] = new e_2();
            } else if (trackNames[i] == null) {
                trackNames[i] = new String[renderers[i] == null ? 1 : renderers[i].d()];
            }
        }

        videoRenderer = rendererInstances[TYPE_VIDEO];
        audioRenderer = rendererInstances[TYPE_AUDIO];

        // setMute only needs audioRenderer, set just above, so it works before the state turns
        // BUILT and applies the constructor's audioMute.
        setMute(audioMuted);

        this.trackNames = trackNames;
        this.renderers = renderers;
        // Must precede the calls below: applySurface and applyTrackSelection do nothing unless the
        // state is BUILT.
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
        applySurface(false);
        applyTrackSelection(TYPE_VIDEO, true);
        applyTrackSelection(TYPE_AUDIO, true);
        applyTrackSelection(TYPE_TEXT, true);
        // Instances go to player only after surface and tracks are sent. No notification follows:
        // while player stays at STATE_IDLE, getPlaybackState keeps reporting STATE_PREPARING.
        player.a(rendererInstances);
    }

    /**
     * Reports the build failure to the internal error listener and every event listener, then
     * returns to IDLE so getPlaybackState reads player.b() again and listeners get the changed
     * state.
     */
    void handleRendererBuildError(Exception e) {
        activeCallback = null;
        if (internalErrorListener != null) {
            internalErrorListener.onGenericError(e);
        }

        for (PlayerEventListener listener : listeners) {
            listener.onError(e);
        }

        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        notifyStateChanged();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.a(playWhenReady);
    }

    public void seekTo(long positionMs) {
        player.a(positionMs);
    }

    /**
     * Cancels a pending build so its callback is ignored, and returns to IDLE so nothing more is
     * pushed to player; the surface release call is guarded to API 14 and later.
     */
    public void release() {
        if (activeCallback != null) {
            activeCallback.cancel();
            activeCallback = null;
        }
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        if ((surface != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            surface.release();
        }
        surface = null;
        player.f();
    }

    /**
     * While building it returns STATE_PREPARING; once built, player's STATE_IDLE also maps to
     * STATE_PREPARING. E.g. BUILT with player at 4 gives STATE_READY, IDLE with player at 1 gives
     * STATE_IDLE.
     */
    public int getPlaybackState() {
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILDING) return STATE_PREPARING;
        int exoPlayerState = player.b();
        if ((rendererBuildingState == RENDERER_BUILDING_STATE_BUILT) && (exoPlayerState == STATE_IDLE)) {
            return STATE_PREPARING;
        }
        return exoPlayerState;
    }

    public long getCurrentPosition() {
        return player.h();
    }

    public long getDuration() {
        return player.g();
    }

    public int getBufferedPercentage() {
        return player.j();
    }

    public boolean getPlayWhenReady() {
        return player.c();
    }

    Looper getPlaybackLooper() {
        return player.a();
    }

    Handler getEventHandler() {
        return eventHandler;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        notifyStateChanged();
    }

    @Override
    public void onPlayerError(f_2 e) {
        // Dropping to IDLE makes getPlaybackState return player.b() directly and makes the next
        // prepare() skip player.e(); internalErrorListener is not called here.
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;

        for (PlayerEventListener listener : listeners) {
            listener.onError(e);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        for (PlayerEventListener listener : listeners) {
            listener.onVideoSizeChanged(width, height, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
        if (infoListener != null) {
            infoListener.onDroppedFrames2(count, elapsed);
        }
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
        if (infoListener != null) {
            infoListener.onBandwidthSample2(elapsedMs, bytes, bitrateEstimate);
        }
    }

    /**
     * videoFormat is updated only while an infoListener is set, and only for TYPE_VIDEO; source
     * ids other than video and audio are ignored.
     */
    @Override
    public void onDownstreamFormatChanged(int sourceId, com.a.a.a.b.n format, int formatSelectionReason, int time) {
        if (infoListener != null) {
            if (sourceId == TYPE_VIDEO) {
                videoFormat = format;
                infoListener.onVideoFormatEnabled(format, formatSelectionReason, time);
            } else if (sourceId == TYPE_AUDIO) {
                infoListener.onAudioFormatEnabled(format, formatSelectionReason, time);
            }

        }
    }

    @Override
    public void onDecoderInitializationError(com.a.a.a.q.a e) {
        if (internalErrorListener != null) {
            internalErrorListener.onDecoderInitError(e);
        }

    }

    @Override
    public void onAudioTrackInitializationError(com.a.a.a.a.b.c e) {
        if (internalErrorListener != null) {
            internalErrorListener.onAudioTrackInitError(e);
        }

    }

    @Override
    public void onAudioTrackWriteError(com.a.a.a.a.b.d e) {
        if (internalErrorListener != null) {
            internalErrorListener.onAudioTrackWriteFailure(e);
        }

    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        if (internalErrorListener != null) {
            internalErrorListener.onCryptoFailure(e);
        }

    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
        if (infoListener != null) {
            infoListener.onDecoderInitialized2(decoderName, elapsedRealtimeMs, initializationDurationMs);
        }

    }

    @Override
    public void onLoadError(int sourceId, IOException e) {
        if (internalErrorListener != null) {
            internalErrorListener.onLoadFailure(sourceId, e);
        }

    }

    /**
     * metadataListener is read when metadata arrives, not when this callback is made, so a
     * listener set afterwards still receives it.
     */
    com.a.a.a.e.d.a<Map<String, Object>> createId3MetadataCallback() {
        return new com.a.a.a.e.d.a<Map<String, Object>>() {
            @Override
            public void a(Map<String, Object> metadata) {
                if (metadataListener != null) {
                    metadataListener.onId3Metadata(metadata);
                }
            }
        };
    }

    @Override
    public void onPlayWhenReadyCommitted() {
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
    }

    @Override
    public void onLoadStarted(int sourceId, long length, int type, int trigger, com.a.a.a.b.n format, int mediaStartTimeMs, int mediaEndTimeMs) {
        if (infoListener != null) {
            infoListener.onLoadStarted2(sourceId, length, type, trigger, format, mediaStartTimeMs, mediaEndTimeMs);
        }

    }

    @Override
    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, com.a.a.a.b.n format, int mediaStartTimeMs, int mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
        if (infoListener != null) {
            infoListener.onLoadCompleted2(sourceId, bytesLoaded, type, trigger, format, mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs);
        }

    }

    @Override
    public void onLoadCanceled(int sourceId, long bytesLoaded) {
    }

    @Override
    public void onUpstreamDiscarded(int sourceId, int mediaStartTimeMs, int mediaEndTimeMs) {
    }

    /**
     * Sends only when playWhenReady or the merged state differs from the last report; e.g. after
     * (true, 3), a new (true, 3) sends nothing, while (true, 4) reaches each listener once and is
     * stored.
     */
    private void notifyStateChanged() {
        boolean playWhenReady = player.c();
        int playbackState = getPlaybackState();
        if ((lastPlayWhenReady != playWhenReady) || (lastPlayerState != playbackState)) {
            for (PlayerEventListener listener : listeners) {
                listener.onStateChanged(playWhenReady, playbackState);
            }

            lastPlayWhenReady = playWhenReady;
            lastPlayerState = playbackState;
        }

    }

    /**
     * Before a build the surface stays in the field for handleRenderersBuilt. The flag picks
     * player.b over player.a; both get videoRenderer, 1 and the current surface, which may be
     * null.
     */
    private void applySurface(boolean blockForSurfacePush) {
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT) {
            if (blockForSurfacePush) {
                player.b(videoRenderer, 1, surface);
            } else {
                player.a(videoRenderer, 1, surface);
            }

        }
    }

    /**
     * Does nothing before a build, since handleRenderersBuilt reapplies video, audio and text.
     * DISABLED_TRACK sends false for the type; a type with no renderers entry gets only
     * allowRendererEnable, with no index.
     */
    private void applyTrackSelection(int type, boolean allowRendererEnable) {
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT) {
            int index = selectedTracks[type];
            if (index == DISABLED_TRACK) {
                player.a(type, false);
            } else if (renderers[type] == null) {
                player.a(type, allowRendererEnable);
            } else {
                // To change a track, playWhenReady is saved and forced false through the call
                // setPlayWhenReady uses, the type is turned off, the index goes to
                // renderers[type], the type is re-sent, and playWhenReady is restored.
                boolean playWhenReady = player.c();
                player.a(false);
                player.a(type, false);
                player.a(renderers[type], 1, index);
                player.a(type, allowRendererEnable);
                player.a(playWhenReady);
            }

        }
    }

    public interface Id3MetadataListener {
        void onId3Metadata(Map<String, Object> metadata);
    }

    public interface TextOutputListener {
        void onTextChanged(String text);
    }

    public interface InfoListener {
        void onVideoFormatEnabled(com.a.a.a.b.n format, int trigger, int mediaTimeMs);

        void onAudioFormatEnabled(com.a.a.a.b.n format, int trigger, int mediaTimeMs);

        void onDroppedFrames2(int count, long elapsed);

        void onBandwidthSample2(int elapsedMs, long bytes, long bitrateEstimate);

        void onLoadStarted2(int sourceId, long length, int type, int trigger, com.a.a.a.b.n format, int mediaStartTimeMs, int mediaEndTimeMs);

        void onLoadCompleted2(int sourceId, long bytesLoaded, int type, int trigger, com.a.a.a.b.n format, int mediaStartTimeMs, int mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

        void onDecoderInitialized2(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public interface InternalErrorListener {
        void onGenericError(Exception e);

        void onAudioTrackInitError(com.a.a.a.a.b.c e);

        void onAudioTrackWriteFailure(com.a.a.a.a.b.d e);

        void onDecoderInitError(com.a.a.a.q.a e);

        void onCryptoFailure(MediaCodec.CryptoException e);

        void onLoadFailure(int sourceId, IOException e);

        void onRendererFailure(Exception e);
    }

    public interface PlayerEventListener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
    }

    /**
     * Must eventually call one of the callback's two methods; results delivered after prepare() or
     * release() has canceled the callback are dropped.
     */
    public interface RendererBuilder {
        void buildRenderers(DemoPlayer player, RendererBuilderCallback callback);
    }

    public interface RendererBuilderCallback {
        void onRenderersBuilt(String[][] trackNames, q[] reuseRenderers, af[] renderers);

        void onRendererBuildError(Exception e);
    }

    /**
     * One instance per prepare(); the canceled flag lets a newer prepare() or release() discard
     * this build's result or error.
     */
    private class InternalRendererBuilderCallback implements RendererBuilderCallback {
        private boolean canceled;

        public void cancel() {
            canceled = true;
        }

        @Override
        public void onRenderersBuilt(String[][] trackNames, q[] reuseRenderers, af[] renderers) {
            if (!canceled) {
                handleRenderersBuilt(trackNames, reuseRenderers, renderers);
            }

        }

        @Override
        public void onRendererBuildError(Exception e) {
            if (!canceled) {
                handleRendererBuildError(e);
            }

        }
    }

    /**
     * No effect until a build sets audioRenderer; sends 0.0f to mute and 1.0f otherwise. The value
     * is not stored, so a later build reapplies the constructor's audioMute.
     */
    public void setMute(boolean toMute) {
        if (audioRenderer != null) {
            if (toMute) {
                player.a(audioRenderer, 1, 0.0f);
            } else {
                player.a(audioRenderer, 1, 1.0f);
            }
        }
    }
}

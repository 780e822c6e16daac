// Stand-in for the obfuscated player library (com.a.a.a): the player. It draws and plays nothing,
// but moves through its states and advances its position on the clock over the loaded video's length.
package com.a.a.a;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * States: 1 idle, 2 preparing, 3 buffering, 4 ready, 5 ended. prepare goes 2, then, once the video
 * is loaded, 3 and 4 on the creating thread's looper; a seek after preparing goes 3 then 4. The
 * position advances with SystemClock.uptimeMillis while ready and playWhenReady, and the player
 * ends when it reaches the duration. Listeners hear every change through a Handler on the creating
 * thread's looper.
 */
public final class g_2 {
    private final Handler handler = new Handler();
    private final CopyOnWriteArrayList<c> listeners = new CopyOnWriteArrayList<c>();
    private int state = 1;
    private boolean playWhenReady;
    private long duration = -1;
    private long position;
    private long since;
    private final Runnable buffer = this::buffer;
    private final Runnable ready = () -> set(4, playWhenReady);
    private final Runnable end = () -> set(5, playWhenReady);

    private g_2() {
    }

    /** Adds a listener. */
    public void a(c listener) {
        listeners.add(listener);
    }

    /**
     * Prepares from the current position: the renderers' source loads the video off this thread and
     * its length becomes the duration; a video that can't be loaded or read ends in idle and an error.
     */
    public void a(af... renderers) {
        com.a.a.a.d.h found = null;
        for (af renderer : renderers) {
            found = renderer.source != null ? renderer.source : found;
        }
        final com.a.a.a.d.h source = found;
        set(2, playWhenReady);
        new Thread(() -> {
            try {
                final long length = source.a();
                handler.post(() -> {
                    if (state == 2) {
                        duration = length;
                        buffer();
                    }
                });
            } catch (final Exception e) {
                handler.post(() -> {
                    if (state == 2) {
                        set(1, playWhenReady);
                        for (c listener : listeners) {
                            listener.onPlayerError(new f_2(e));
                        }
                    }
                });
            }
        }).start();
    }

    public void a(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            set(state, playWhenReady);
        }
    }

    /** Seeks (clamped to the duration once known); a prepared player buffers again, then is ready. */
    public void a(long positionMs) {
        position = Math.max(0, duration < 0 ? positionMs : Math.min(positionMs, duration));
        since = SystemClock.uptimeMillis();
        if (state > 2) {
            handler.removeCallbacks(buffer);
            buffer();
        }
    }

    /** Enables or disables the renderer of a type: nothing is drawn or heard, so nothing changes. */
    public void a(int rendererIndex, boolean enabled) {
    }

    /** Sends a message (surface, volume, track) to a component: nothing is drawn, so it is dropped. */
    public void a(Object target, int messageType, Object message) {
    }

    /** Blocking form of a(Object, int, Object). */
    public void b(Object target, int messageType, Object message) {
    }

    /** Stops: back to idle, keeping the position. */
    public void e() {
        handler.removeCallbacks(buffer);
        handler.removeCallbacks(ready);
        set(1, playWhenReady);
    }

    /** Releases: stops, and no event is reported after this. */
    public void f() {
        e();
        handler.removeCallbacksAndMessages(null);
    }

    public Looper a() {
        return handler.getLooper();
    }

    public int b() {
        return state;
    }

    public boolean c() {
        return playWhenReady;
    }

    /** Duration in ms, -1 before prepare. */
    public long g() {
        return duration;
    }

    public long h() {
        return state == 4 && playWhenReady ? Math.min(duration, position + SystemClock.uptimeMillis() - since) : position;
    }

    /** The whole video is loaded while preparing, so all counts as buffered once preparing is over. */
    public int j() {
        return state > 2 ? 100 : 0;
    }

    private void buffer() {
        handler.removeCallbacks(ready);
        set(3, playWhenReady);
        handler.post(ready);
    }

    private void set(final int newState, final boolean newPlayWhenReady) {
        position = h();
        since = SystemClock.uptimeMillis();
        state = newState;
        playWhenReady = newPlayWhenReady;
        handler.removeCallbacks(end);
        if (state == 4 && playWhenReady) {
            handler.postDelayed(end, duration - position);
        }
        handler.post(() -> {
            for (c listener : listeners) {
                listener.onPlayerStateChanged(newPlayWhenReady, newState);
            }
        });
    }

    /** Factory. */
    public static final class b {
        /** Buffer sizes are taken as given; nothing is loaded, so they change nothing. */
        public static g_2 a(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new g_2();
        }
    }

    /** Player listener. */
    public interface c {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(f_2 error);
    }
}

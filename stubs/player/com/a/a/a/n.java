// Stand-in for the obfuscated player library (com.a.a.a): the video renderer. It draws nothing.
package com.a.a.a;

import android.media.MediaCodec;
import android.view.Surface;

public class n extends q {
    public n(com.a.a.a.d.h source) {
        this.source = source;
    }

    /** Video renderer listener. */
    public interface a {
        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);

        void onDecoderInitializationError(q.a e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }
}

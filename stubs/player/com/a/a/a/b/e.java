// Stand-in for the obfuscated player library (com.a.a.a): the chunk sample source. The stand-in draws nothing.
package com.a.a.a.b;

import java.io.IOException;

public final class e {
    /** Load events listener. */
    public interface a {
        void onLoadStarted(int sourceId, long length, int type, int trigger, n format, int mediaStartTimeMs, int mediaEndTimeMs);

        void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, n format, int mediaStartTimeMs, int mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

        void onLoadCanceled(int sourceId, long bytesLoaded);

        void onLoadError(int sourceId, IOException e);

        void onUpstreamDiscarded(int sourceId, int mediaStartTimeMs, int mediaEndTimeMs);

        void onDownstreamFormatChanged(int sourceId, n format, int formatSelectionReason, int time);
    }
}

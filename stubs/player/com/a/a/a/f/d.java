// Stand-in for the obfuscated player library (com.a.a.a): the bandwidth meter. The stand-in draws nothing.
package com.a.a.a.f;

public final class d {
    /** Bandwidth listener. */
    public interface a {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);
    }
}

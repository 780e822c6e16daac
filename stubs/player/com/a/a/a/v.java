// Stand-in for the obfuscated player library (com.a.a.a): the audio renderer. It draws and plays nothing.
package com.a.a.a;

public class v extends q {
    public v(com.a.a.a.d.h source) {
        this.source = source;
    }

    /** Audio renderer listener. */
    public interface a {
        void onAudioTrackInitializationError(com.a.a.a.a.b.c e);

        void onAudioTrackWriteError(com.a.a.a.a.b.d e);
    }
}

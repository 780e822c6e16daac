// Stand-in for the obfuscated player library (com.a.a.a): the audio renderer. It draws and plays nothing.
package com.a.a.a;

public class v extends q {
    /** Audio renderer listener. */
    public interface a {
        void onAudioTrackInitializationError(com.a.a.a.a.b.c e);

        void onAudioTrackWriteError(com.a.a.a.a.b.d e);
    }
}

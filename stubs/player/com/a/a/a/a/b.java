// Stand-in for the obfuscated player library (com.a.a.a): the audio track's errors. The stand-in draws nothing.
package com.a.a.a.a;

public final class b {
    /** Audio track initialisation error. */
    public static final class c extends Exception {
    }

    /** Audio track write error. */
    public static final class d extends Exception {
    }
}

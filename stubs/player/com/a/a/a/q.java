// Stand-in for the obfuscated player library (com.a.a.a): a decoder-backed renderer. It draws nothing.
package com.a.a.a;

public abstract class q extends af {
    /** Decoder initialisation error. */
    public static final class a extends Exception {
    }
}

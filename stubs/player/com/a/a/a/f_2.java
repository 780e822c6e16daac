// Stand-in for the obfuscated player library (com.a.a.a): a playback error. The stand-in draws nothing.
package com.a.a.a;

public final class f_2 extends Exception {
    public f_2(Throwable cause) {
        super(cause);
    }
}

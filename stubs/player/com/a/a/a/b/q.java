// Stand-in for the obfuscated player library (com.a.a.a): a source with several tracks. The stand-in draws nothing.
package com.a.a.a.b;

public interface q {
    /** Number of tracks. */
    int d();
}

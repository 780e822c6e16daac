// Stand-in for the obfuscated player library (com.a.a.a): the streamed sample source. The stand-in draws nothing.
package com.a.a.a.d;

public final class h {
    /** Its listener hears the same load events as the chunk sample source's. */
    public interface a extends com.a.a.a.b.e.a {
    }
}

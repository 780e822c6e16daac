// Stand-in for the obfuscated player library (com.a.a.a): the metadata renderer. The stand-in draws nothing.
package com.a.a.a.e;

public final class d {
    /** Receives parsed metadata. */
    public interface a<T> {
        void a(T metadata);
    }
}

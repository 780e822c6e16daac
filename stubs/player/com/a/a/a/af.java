// Stand-in for the obfuscated player library (com.a.a.a): a track renderer. It draws nothing.
package com.a.a.a;

public abstract class af {
    /** The source the renderer plays (null for none); the player loads it on prepare. */
    com.a.a.a.d.h source;
}

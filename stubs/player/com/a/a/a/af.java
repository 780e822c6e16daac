// Stand-in for the obfuscated player library (com.a.a.a): a track renderer. It draws nothing.
package com.a.a.a;

public abstract class af {
}

// Stand-in for the obfuscated player library (com.a.a.a): the renderer of an empty slot. It draws nothing.
package com.a.a.a;

public final class e_2 extends af {
}

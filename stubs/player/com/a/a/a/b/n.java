// Stand-in for the obfuscated player library (com.a.a.a): a media format. The stand-in draws nothing.
package com.a.a.a.b;

public final class n {
}

// Stand-in for com.sun.net.ssl.internal.ssl.Provider, the JDK-internal JSSE
// provider class that is gone since Java 9. It has no services of its own: the
// JDK's SunJSSE is installed already, so Security.addProvider(new Provider())
// changes nothing, as it did when this class was the installed provider.
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
    public Provider() {
        super("SunJSSE", "1.0", "stand-in for the old JSSE provider class");
    }
}

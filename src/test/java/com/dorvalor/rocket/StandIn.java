package com.dorvalor.rocket;

import java.lang.reflect.Method;

/**
 * Test support: starts the stand-in server (stubs/server, README "Stand-ins") once per JVM on the
 * address that the hosts file (-Djdk.net.hosts.file) maps the app's hosts to. The server is loaded
 * by the system class loader, outside Robolectric's sandboxes, so that every test class shares it.
 */
public final class StandIn {
    private StandIn() {
    }

    public static void start() {
        // The hosts file path goes to the server so it listens where the app's hosts resolve;
        // stubs/hosts is used when the property is unset.
        call("start", new Class<?>[] {String.class}, System.getProperty("jdk.net.hosts.file", "stubs/hosts"));
    }

    /** Closes the server's ports (the server down); start() opens them again. */
    public static void stop() {
        call("stop", new Class<?>[0]);
    }

    private static Object call(String name, Class<?>[] types, Object... args) {
        try {
            // The class is loaded by name through the system class loader, so every Robolectric
            // sandbox reaches the same server.
            Class<?> c = ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer");
            Method m = c.getMethod(name, types);
            return m.invoke(null, args);
        } catch (Exception e) {
            // Any failure, the server's own included, becomes an unchecked error naming the call.
            throw new IllegalStateException("stand-in server: " + name, e);
        }
    }
}

package com.zennolor.audioconnect.gaia.util;

/**
 * Stores secrets (eg. api keys) in a native lib to make hacking more difficult.
 *
 * All values are numerical indices into the get methods.
 */
public final class Secrets {
    /**
     * The native getters are instance methods, so static callers go through this single instance.
     */
    private final static Secrets secrets = new Secrets();

    static {
         // Runs when the class is initialized, before any native method can be called.
         System.loadLibrary("secrets-jni");
    }

    private native int getCapacity();
    private native String getValue(long obfIndex);

    public static String getValue(int index) {
        long requestTime = System.currentTimeMillis();
        long capacity = secrets.getCapacity();
        // Rounds the time down to a multiple of capacity, steps back one capacity, then adds
        // index. For example, capacity 100, time 12345 and index 7 give 12300 - 100 + 7 = 12207. A
        // capacity of 0 throws ArithmeticException.
        long timeindex = ((requestTime / capacity) * capacity);
        return secrets.getValue(timeindex - capacity + index);
    }

    private Secrets() {}
}

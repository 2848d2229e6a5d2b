package com.talnoro.poc.client.util.memory;

/**
 * Frees memory between large steps: phones collect garbage only when asked or when out of memory.
 */
public final class MemoryUtil {
    private MemoryUtil() {
    }

    public static void collect() {
        System.gc();
    }
}

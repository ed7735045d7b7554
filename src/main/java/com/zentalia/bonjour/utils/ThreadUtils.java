package com.zentalia.bonjour.utils;

public class ThreadUtils {

    /**
     * Sleeps without a checked exception; an interrupt ends the sleep early and stays set.
     */
    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets again the flag that the catch cleared, so a caller's loop can still see the
            // interrupt.
            Thread.currentThread().interrupt();
        }
    }
}

package com.example.flan_rent.events;

/**
 * The tick hook has an empty body, so calling it changes nothing.
 */
public class ClaimDisplayModifier {
    /**
     * Called after server tick. Currently does nothing.
     */
    public static void onServerTick() {
    }
}

package com.example.flan_rent.events;

import com.example.flan_rent.util.BlueMapMarkerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlueMapStartupListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRent-BlueMap");

    /**
     * Called on server start. Initializes BlueMap integration if BlueMap is available.
     */
    public static void onServerStarted() {
        // This uses initialize rather than ensureInitialized, and it runs on every server start.
        BlueMapMarkerManager.initialize();
    }
}

package com.example.flan_rent;

import com.example.flan_rent.events.RentCollectionListener;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Called on each server start. The first call adds start and stop log lines and a tick callback
 * that forwards to RentCollectionListener; later starts in the same process keep those.
 */
public class FlanRentServerInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    private static boolean registered = false;

    public static void init() {
        if (registered) {
            return;
        }
        registered = true;
        registerEventListeners();
        LOGGER.info("Flan Rent server initializer registered all event listeners");
    }

    private static void registerEventListeners() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            LOGGER.info("Flan Rent: Server started");
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            LOGGER.info("Flan Rent: Server stopping");
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            RentCollectionListener.onServerTick(server);
        });
    }
}

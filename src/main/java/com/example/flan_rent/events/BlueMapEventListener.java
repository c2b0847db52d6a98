package com.example.flan_rent.events;

import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.util.BlueMapMarkerManager;
import com.example.flan_rent.util.RentalMarkerService;

import net.minecraft.class_3218;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles events for rental shops to manage BlueMap markers and rental marker service.
 */
public class BlueMapEventListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRent");

    /**
     * Called when a rental shop is created. Places a marker on the map if BlueMap is available.
     */
    public static void onShopCreated(RentalShopData shop, class_3218 serverLevel) {
        // A null shop or a null level makes this a silent no-op. Neither the marker service nor
        // BlueMap is touched.
        if (shop != null && serverLevel != null) {
            RentalMarkerService.onRentalShopCreated(serverLevel, shop);
            // Initialization runs before the update so that a shop created early can still try to
            // attach. A false result is only logged and never thrown.
            BlueMapMarkerManager.ensureInitialized();
            boolean created = BlueMapMarkerManager.updateRentalMarker(serverLevel, shop);
            if (!created) {
                LOGGER.debug("BlueMap marker for new shop '{}' not attached yet; it will be retried during startup/reload", shop.name);
            }
            LOGGER.debug("Registered rental shop: {}", shop.name);
        }
    }

    /**
     * Called when a rental shop is deleted. Removes its marker from the map if BlueMap is available.
     */
    public static void onShopDeleted(RentalShopData shop, class_3218 serverLevel) {
        if (shop != null && serverLevel != null) {
            RentalMarkerService.onRentalShopDeleted(serverLevel, shop);
            // The marker is removed by shop name alone; the level is not used here.
            BlueMapMarkerManager.removeRentalMarkers(shop.name);
            LOGGER.debug("Unregistered rental shop: {}", shop.name);
        }
    }

    /**
     * Called when a rental shop's status changes (rented/available). Updates the marker in BlueMap if available.
     */
    public static void onShopStatusChanged(RentalShopData shop, class_3218 serverLevel) {
        if (shop != null && serverLevel != null) {
            RentalMarkerService.onRentalStatusChanged(serverLevel, shop);
            // This keeps the same order as creation: initialize first, then update. A failed
            // update is only logged.
            BlueMapMarkerManager.ensureInitialized();
            boolean updated = BlueMapMarkerManager.updateRentalMarker(serverLevel, shop);
            if (!updated) {
                LOGGER.debug("BlueMap marker status update for shop '{}' not attached yet", shop.name);
            }
            LOGGER.debug("Updated rental shop status: {}", shop.name);
        }
    }
}

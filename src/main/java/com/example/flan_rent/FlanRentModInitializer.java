/*
 * Wires the mod into Fabric: at mod init it runs the common setup and registers commands plus
 * lifecycle and tick callbacks. Each server start resets static progress flags. The tick handler
 * then waits 200 ticks before loading saved shop data into AdminCommands' shared map and rescaling
 * stored prices to match the active currency backend. After that it keeps retrying marker creation
 * through BlueMapMarkerManager until an attempt reports done, and from then on returns at the top
 * of every tick. The flags are static, so they carry across server restarts in one process until
 * onServerStarted resets them.
 */
package com.example.flan_rent;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.commands.PlayerCommands;
import com.example.flan_rent.data.Config;
import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.events.BlueMapStartupListener;
import com.example.flan_rent.events.ClaimDeletionListener;
import com.example.flan_rent.events.CoOwnerRemovalListener;
import com.example.flan_rent.events.PlayerLoginListener;
import com.example.flan_rent.events.RentCollectionListener;
import com.example.flan_rent.util.BlueMapMarkerManager;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlanRentModInitializer implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    /**
     * Minimum gap between logged marker retry attempts, so a failing integration logs at most once
     * per 100 ticks instead of every tick.
     */
    private static final int BLUEMAP_RETRY_LOG_INTERVAL_TICKS = 100;

    /**
     * Progress flags for the deferred startup work, both reset in onServerStarted.
     * ticksAfterServerStart stops counting once both flags are true.
     */
    private static boolean dataLoaded = false;
    private static boolean blueMapInitialized = false;
    private static int ticksAfterServerStart = 0;
    /**
     * A value of -1 means no attempt has been logged since the last start, which forces the first
     * attempt to log.
     */
    private static int lastBlueMapRetryLogTick = -1;

    @Override
    public void onInitialize() {
        LOGGER.info("FlanRentModInitializer: Initializing Flan Rent mod");
        // Runs config loading and currency detection at mod init, before any server exists; all
        // server-side work happens in the callbacks below.
        FlanRentMod.init();
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            AdminCommands.register(dispatcher);
            PlayerCommands.register(dispatcher);
            LOGGER.info("Flan Rent: Commands registered successfully");
        });
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            LOGGER.info("FlanRentModInitializer: Server starting, initializing server-side components");
            // Runs on every server start; its listeners are registered on the first one only.
            FlanRentServerInitializer.init();
        });
        ServerLifecycleEvents.SERVER_STARTED.register(this::onServerStarted);
        // Several END_SERVER_TICK callbacks are registered here: this instance's handler drives
        // the deferred loading, and the rest belong to the listener classes.
        ServerTickEvents.END_SERVER_TICK.register(this::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(ClaimDeletionListener::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(CoOwnerRemovalListener::onServerTick);
        ServerLifecycleEvents.SERVER_STARTED.register(RentCollectionListener::onServerStarted);
        ServerTickEvents.END_SERVER_TICK.register(RentCollectionListener::onServerTick);
        ServerLifecycleEvents.SERVER_STARTED.register(server -> PlayerLoginListener.onServerStarted());
        ServerTickEvents.END_SERVER_TICK.register(PlayerLoginListener::onServerTick);
    }

    /**
     * Resets the deferred-load state, so every server start, including a second one in the same
     * process, reloads data and rebuilds markers from tick zero.
     */
    private void onServerStarted(MinecraftServer server) {
        LOGGER.info("FlanRentModInitializer: Server started - deferring initialization to tick handler");
        BlueMapStartupListener.onServerStarted();
        dataLoaded = false;
        blueMapInitialized = false;
        ticksAfterServerStart = 0;
        lastBlueMapRetryLogTick = -1;
    }

    /**
     * Catches Throwable so a failure is logged instead of escaping the tick. A throw leaves the
     * flags unchanged, so the work is tried again on the next tick.
     */
    private void onServerTick(MinecraftServer server) {
        try {
            if (dataLoaded && blueMapInitialized) {
                return;
            }
            
            ticksAfterServerStart++;
            
            // Load data 200 ticks after server start
            if (!dataLoaded && ticksAfterServerStart >= 200) {
                loadDeferredData(server);
            }
            
            // Initialize BlueMap markers after data is loaded
            if (dataLoaded && !blueMapInitialized && ticksAfterServerStart >= 40) {
                // Logs the first attempt and then at most one every
                // BLUEMAP_RETRY_LOG_INTERVAL_TICKS. For example, if the first attempt is at tick
                // 200 it logs and stores 200, ticks 201 to 299 stay quiet, and tick 300 logs
                // again.
                boolean shouldLogRetryAttempt = lastBlueMapRetryLogTick < 0 || ticksAfterServerStart - lastBlueMapRetryLogTick >= BLUEMAP_RETRY_LOG_INTERVAL_TICKS;
                if (shouldLogRetryAttempt) {
                    LOGGER.info("Flan Rent: Attempting BlueMap marker initialization (tick {})", ticksAfterServerStart);
                    lastBlueMapRetryLogTick = ticksAfterServerStart;
                }

                // Any true result ends the retries, including the cases where the integration is
                // disabled or reported unavailable.
                if (initializeBlueMapMarkers(server)) {
                    blueMapInitialized = true;
                    LOGGER.info("Flan Rent: BlueMap markers initialized successfully");
                } else if (shouldLogRetryAttempt) {
                    LOGGER.debug("Flan Rent: BlueMap initialization not ready, will keep retrying");
                }
            }
        } catch (Throwable e) {
            LOGGER.error("Flan Rent: Unexpected error in server tick handler", e);
        }
    }
    
    /**
     * Three outcomes: success sets dataLoaded; a LinkageError leaves it false so the next tick
     * tries again; any other exception sets it true, so startup moves on to markers with whatever
     * data was loaded.
     */
    private void loadDeferredData(MinecraftServer server) {
        if (dataLoaded) {
            return;
        }
        
        try {
            // Reload shops and pending payments into the shared maps
            AdminCommands.loadData(server.method_30002());
            // Runs before dataLoaded is set, so an exception thrown here lands in the same catch
            // blocks as a load failure.
            normalizeShopPriceStorageOnStartup(server);
            LOGGER.info("Flan Rent: Loaded {} rental shops", AdminCommands.rentalShops.size());
            dataLoaded = true;
        } catch (LinkageError e) {
            LOGGER.debug("Flan Rent: Required classes not yet available for shop data, will retry");
        } catch (Exception e) {
            LOGGER.error("Flan Rent: Failed to load rental shop data", e);
            dataLoaded = true; // Don't retry indefinitely
        }
    }

    /**
     * Brings stored prices in line with the active backend: IMPACTOR keeps them multiplied by 100,
     * and every other backend keeps whole units. impactorCentsMigrated records which form each
     * shop holds, so a second run changes nothing. With NONE active, shops are left in whatever
     * form they hold.
     */
    private void normalizeShopPriceStorageOnStartup(MinecraftServer server) {
        CurrencyModCompat.CurrencyMod activeCurrency = CurrencyModCompat.getLoadedCurrencyMod();
        if (activeCurrency == CurrencyModCompat.CurrencyMod.NONE) {
            LOGGER.debug("Flan Rent: No active currency backend detected; skipping price storage normalization");
            return;
        }

        boolean targetImpactorCents = activeCurrency == CurrencyModCompat.CurrencyMod.IMPACTOR;
        int upscaledToCents = 0;
        int downscaledToWhole = 0;
        int overflowCount = 0;

        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            // Null entries and shops already in the target form are skipped.
            if (shop == null || shop.impactorCentsMigrated == targetImpactorCents) {
                continue;
            }

            try {
                if (targetImpactorCents) {
                    // Migrate whole-unit shops to Impactor cent amounts. Both are worked out before
                    // either is stored, so an overflow leaves the shop as it was.
                    long purchaseCents = Math.multiplyExact(shop.purchasePrice, 100L);
                    // Example: a rentCost of 15 and a purchasePrice of 2000 become 1500 and
                    // 200000.
                    shop.rentCost = Math.multiplyExact(shop.rentCost, 100L);
                    shop.purchasePrice = purchaseCents;
                    shop.impactorCentsMigrated = true;
                    upscaledToCents++;
                } else {
                    // Revert cent-stored shops back to whole units for non-Impactor currencies.
                    shop.purchasePrice = centsToWholeUnits(shop.purchasePrice);
                    shop.rentCost = centsToWholeUnits(shop.rentCost);
                    shop.impactorCentsMigrated = false;
                    downscaledToWhole++;
                }
            } catch (ArithmeticException ex) {
                overflowCount++;
                LOGGER.error("Flan Rent: Startup price normalization overflow for shop '{}'. Skipping.", shop.name);
            }
        }

        // Writes the map back through AdminCommands.saveData when any shop was converted or
        // overflowed, and only if method_30002 returns a level.
        if (upscaledToCents > 0 || downscaledToWhole > 0 || overflowCount > 0) {
            class_3218 overworld = server.method_30002();
            if (overworld != null) {
                AdminCommands.saveData(overworld);
            }
        }

        if (upscaledToCents > 0) {
            LOGGER.info("Flan Rent: Startup price normalization converted {} shops to Impactor cents storage.", upscaledToCents);
        }
        if (downscaledToWhole > 0) {
            LOGGER.info("Flan Rent: Startup price normalization converted {} shops to whole-unit storage for non-Impactor currencies.", downscaledToWhole);
        }
        if (overflowCount > 0) {
            LOGGER.warn("Flan Rent: Startup price normalization skipped {} shops due to overflow.", overflowCount);
        }
    }

    /**
     * Reads the value as having two decimal places, then rounds to a whole number with HALF_UP,
     * which rounds halves away from zero: 250 gives 3, 249 gives 2 and -250 gives -3.
     */
    private long centsToWholeUnits(long cents) {
        return BigDecimal.valueOf(cents, 2)
            .setScale(0, RoundingMode.HALF_UP)
            .longValue();
    }
    
    /**
     * Returns true when no more retries are wanted: the integration is disabled,
     * BlueMapMarkerManager reports it unavailable, or a full pass completed even with some failed
     * shops. Returns false only when no level is found or the pass throws outside the per-shop
     * handling, so the tick handler tries again.
     */
    private boolean initializeBlueMapMarkers(MinecraftServer server) {
        if (!Config.isBlueMapEnabled()) {
            LOGGER.debug("Flan Rent: BlueMap integration disabled in config");
            return true;
        }
        
        try {
            // Prefer the cached level, fall back to the overworld
            class_3218 serverLevel = BlueMapMarkerManager.getCachedServerLevel();
            if (serverLevel == null) {
                serverLevel = server.method_30002();
                if (serverLevel == null) {
                    LOGGER.debug("Flan Rent: ServerLevel not yet available for BlueMap initialization - will retry");
                    return false; // Level not ready yet, will retry
                }
                LOGGER.debug("Flan Rent: Using overworld fallback for BlueMap initialization");
            }
            BlueMapMarkerManager.initialize();
            if (!BlueMapMarkerManager.isBlueMapAvailable()) {
                LOGGER.debug("Flan Rent: BlueMap not detected as available");
                return true;
            }
            
            LOGGER.info("Flan Rent: Creating BlueMap markers for {} rental shops", AdminCommands.rentalShops.size());
            // Existing rental markers are removed and counters reset before the loop recreates one
            // marker per shop.
            BlueMapMarkerManager.removeAllRentalMarkers();
            BlueMapMarkerManager.resetMarkerCounters();
            int successCount = 0;
            int failureCount = 0;
            
            // Create markers for all loaded rental shops
            for (RentalShopData shop : AdminCommands.rentalShops.values()) {
                // Each shop has its own try, so one bad shop is counted as a failure and the rest
                // still get markers.
                try {
                    class_3218 shopLevel = resolveShopLevel(server, shop, serverLevel);
                    if (shopLevel == null) {
                        failureCount++;
                        LOGGER.warn("Flan Rent: Could not resolve dimension '{}' for shop '{}' during BlueMap initialization", shop.dimension, shop.name);
                        continue;
                    }

                    boolean created = BlueMapMarkerManager.forceUpdateMarkerWithResult(shopLevel, shop);
                    if (created) {
                        successCount++;
                    } else {
                        failureCount++;
                        LOGGER.warn("Flan Rent: Marker for shop '{}' was not attached to any BlueMap map", shop.name);
                    }
                } catch (Throwable shopError) {
                    failureCount++;
                    LOGGER.warn("Flan Rent: Failed to create marker for shop '{}': {}", shop.name, shopError.getMessage());
                }
            }
            
            LOGGER.info("Flan Rent: BlueMap initialization complete - {} created, {} failed, total {}",
                successCount, failureCount, AdminCommands.rentalShops.size());
            BlueMapMarkerManager.logMarkerSummary();
            return true;
        } catch (Throwable e) {
            LOGGER.error("Flan Rent: Error during BlueMap initialization: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Turns the shop's stored dimension string into a registry key and looks it up with
     * method_3847. A null shop or dimension gets the fallback level; a string that makes the
     * lookup throw gives null, which the caller counts as a failure.
     */
    private class_3218 resolveShopLevel(MinecraftServer server, RentalShopData shop, class_3218 fallbackLevel) {
        if (shop == null) {
            return fallbackLevel;
        }

        if (shop.dimension == null) {
            return fallbackLevel;
        }

        String dimensionId = shop.dimension;
        try {
            class_5321<class_1937> levelKey = class_5321.method_29179(class_7924.field_41223,
                    class_2960.method_60654(dimensionId));
            return server.method_3847(levelKey);
        } catch (Exception e) {
            LOGGER.debug("Flan Rent: Invalid dimension '{}' stored for shop '{}': {}", dimensionId, shop.name, e.getMessage());
            return null;
        }
    }
}

package com.example.flan_rent.util;

import com.example.flan_rent.CurrencyModCompat;
import com.example.flan_rent.data.Config;
import com.example.flan_rent.data.RentalShopData;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2338;
import net.minecraft.class_3218;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central manager for BlueMap marker creation and updates.
 * Uses BlueMap's API via reflection to avoid hard dependency.
 */
public class BlueMapMarkerManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRent-BlueMap");

    // Marker set naming - the legacy "rentals" set is migrated to the new id
    private static final String MARKER_SET_ID = "flan_rent_rentals";
    private static final String LEGACY_MARKER_SET_ID = "rentals";

    /**
     * initialize() sets this to true on every path, so ensureInitialized() runs detection at most
     * once per process.
     */
    private static boolean initialized = false;
    /**
     * This is true only when the BlueMap API class loads and the config enables it. Every marker
     * operation checks it.
     */
    private static boolean blueMapAvailable = false;

    // Cache of existing markers to check if they need updates
    // Key: marker id, Value: last known html content
    private static final Map<String, String> existingMarkers = new HashMap<>();

    // Last server level seen, used by the legacy overloads
    private static class_3218 cachedServerLevel = null;

    /**
     * These count shops that got a marker since the last summary, not markers per map.
     */
    private static int poiMarkersCreated = 0;
    private static int shapeMarkersCreated = 0;

    /**
     * Initialize BlueMap integration by checking if the API is available and enabled in config.
     * Only enables markers if BlueMap is detected AND enabled in the config file.
     */
    public static void initialize() {
        try {
            // Try to load BlueMap API class via reflection
            Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            
            // Check if BlueMap integration is enabled in config
            if (Config.isBlueMapEnabled()) {
                blueMapAvailable = true;
                initialized = true;
                LOGGER.info("BlueMap detected and ENABLED - rental markers will be created on the map");
                // Don't create markers here - they'll be created lazily when requested
            } else {
                blueMapAvailable = false;
                initialized = true;
                LOGGER.info("BlueMap detected but DISABLED in config - rental markers will not be shown");
            }
        } catch (ClassNotFoundException e) {
            blueMapAvailable = false;
            initialized = true;
            LOGGER.debug("BlueMap not available - rental markers disabled: {}", e.getMessage());
        }
    }

    /**
     * Get the last cached server level.
     */
    public static class_3218 getCachedServerLevel() {
        return cachedServerLevel;
    }


    /**
     * Ensure BlueMap is initialized for the current server.
     * Call this whenever a server context becomes available.
     */
    public static void ensureInitialized() {
        if (!initialized) {
            initialize();
        }
    }

    /**
     * Check if the BlueMap API is present on the classpath.
     * @return true if the BlueMap API class can be loaded
     */
    public static boolean isBlueMapAvailable() {
        // Use live detection instead of cached value
        try {
            // This ignores the config and the cached flag, so it can return true while markers are
            // disabled.
            Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void resetMarkerCounters() {
        poiMarkersCreated = 0;
        shapeMarkersCreated = 0;
    }

    public static void logMarkerSummary() {
        if (poiMarkersCreated > 0 || shapeMarkersCreated > 0) {
            LOGGER.info("Created {} bluemap poi markers and {} shape markers", poiMarkersCreated, shapeMarkersCreated);
            // The counters are reset only when something was logged. Zero counts are left
            // untouched.
            resetMarkerCounters();
        }
    }

    /**
     * Update or create a rental marker for a shop.
     */
    public static boolean updateRentalMarker(class_3218 serverLevel, RentalShopData shop) {
        // This does not trigger initialization. Until initialize() has run, blueMapAvailable is
        // false and this returns false.
        if (!blueMapAvailable || shop == null || serverLevel == null) {
            return false;
        }

        // Cache the server level for the legacy overloads
        cachedServerLevel = serverLevel;

        try {

            // Build the HTML content for the marker popup
            String markerHtml;
            // A shop counts as rented only when renterName is non-null and non-empty. An empty
            // name shows as Available.
            if (shop.renterName != null && !shop.renterName.isEmpty()) {
                // Rented
                markerHtml = "Name: " + escapeHtml(shop.name) + "<br>" +
                           "Status: Rented<br>" +
                           "Renter: " + escapeHtml(shop.renterName) + "<br>" +
                           "Rent Cost: " + escapeHtml(formatPrice(shop.rentCost));
            } else {
                // Available
                markerHtml = "Name: " + escapeHtml(shop.name) + "<br>" +
                           "Status: Available<br>" +
                           "Purchase Cost: " + escapeHtml(formatPrice(shop.purchasePrice)) + "<br>" +
                           "Rent Cost: " + escapeHtml(formatPrice(shop.rentCost));
            }

            // The id depends only on the shop name, so two shops with the same name share one
            // cache entry and one marker. The same "rental_" and "poi_rental_" prefixes are used
            // when markers are added and removed, so all of them must change together.
            String markerId = "rental_" + shop.name;

            // Check if marker already exists and content hasn't changed
            String existingContent = existingMarkers.get(markerId);
            // A cache hit returns true without touching BlueMap, even if the map has since lost
            // the marker. The forceUpdate methods drop this entry to bypass the shortcut.
            if (markerHtml.equals(existingContent)) {
                return true; // No update needed, but marker already exists
            }

            // Get shop position
            class_2338 shopPos = shop.getPosition();

            // Get the claim for this shop to create the shape marker
            io.github.flemmli97.flan.claim.Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, shopPos);
            // ClaimHelper returns the subclaim when there is one, so the outline follows the
            // subclaim's box rather than the whole claim.
            if (claim != null) {
                // Use Shape Marker to outline the claim
                boolean created = createOrUpdateShapeMarker(serverLevel, shop, claim, markerHtml);

                if (!created) {
                    LOGGER.warn("BlueMap marker was not attached to any map for rental shop '{}'", shop.name);
                    return false;
                }

                // The cache is written only after a successful attach, so a failed attempt is
                // retried in full on the next call.
                existingMarkers.put(markerId, markerHtml);

                return true; // Marker was successfully created/updated
            } else {
                LOGGER.warn("Could not find claim for rental shop '{}'", shop.name);
                return false;
            }
        } catch (Exception e) {
            // Failures are reported through the return value and never propagate to the caller.
            LOGGER.error("Error updating BlueMap marker for shop '{}': {}", shop.name, e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Encode plain text for inclusion in marker HTML.
     */
    private static String escapeHtml(String text) {
        // A null string becomes the literal "null", the same text string concatenation would
        // produce.
        if (text == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // Quotes are escaped as well as angle brackets and ampersands, so the text is also
                // safe inside an HTML attribute value.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Format price using currency mod detection.
     * Supports Impactor, Create Numismatics, and Lightman's Currency.
     */
    private static String formatPrice(long amount) {
        // Try to detect and use the loaded currency mod
        try {
            CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();

            // Lightman's Currency formats through its API on the "main" chain and falls back to
            // the raw number on any failure or empty text. Impactor treats the amount as cents:
            // 12345 becomes "$123.45", and Locale.US keeps the decimal point a dot. Numismatics
            // and unknown mods show the raw number.
            if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
                // Use Lightman's Currency API to format
                try {
                    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

                    // Load CoinValue class
                    Class<?> coinValueClass = classLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");

                    // Get fromNumber method
                    java.lang.reflect.Method fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);

                    // Call CoinValue.fromNumber("main", amount) - use "main" as the currency chain
                    Object coinValue = fromNumberMethod.invoke(null, "main", amount);

                    if (coinValue != null) {
                        // Get the string representation
                        java.lang.reflect.Method getStringMethod = coinValue.getClass().getMethod("getString");
                        Object textObj = getStringMethod.invoke(coinValue);

                        if (textObj != null && !textObj.toString().isEmpty()) {
                            return textObj.toString();
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("Could not format Lightman's Currency price, using raw value: {}", e.getMessage());
                }
                // Fallback to raw value if formatting fails
                return String.valueOf(amount);
            } else if (currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS) {
                // Create Numismatics: raw value
                return String.valueOf(amount);
            } else if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
                // Impactor: amount in cents, shown with 2 decimal places
                return String.format(Locale.US, "$%.2f", amount / 100.0);
            }
        } catch (Exception e) {
            // If the currency mod can't be detected, the price falls through to the raw value
            // instead of failing the marker.
            LOGGER.debug("Error detecting currency mod, using raw value: {}", e.getMessage());
        }

        // Default format - raw integer value
        return String.valueOf(amount);
    }

    /**
     * BlueMap's getWorld returns an Optional. When it is empty, the loaded worlds are logged for
     * diagnosis and an empty list is returned. If getMaps yields neither a Collection nor an
     * Iterable, the result is also empty.
     */
    private static java.util.Collection<?> getMapsForLevel(Object blueMapAPI, class_3218 serverLevel) throws Exception {
        Object worldOptional = blueMapAPI.getClass()
            .getMethod("getWorld", Object.class)
            .invoke(blueMapAPI, serverLevel);

        boolean present = (boolean) worldOptional.getClass().getMethod("isPresent").invoke(worldOptional);
        if (!present) {
            logAvailableWorlds(blueMapAPI, serverLevel);
            return java.util.Collections.emptyList();
        }

        Object blueMapWorld = worldOptional.getClass().getMethod("get").invoke(worldOptional);
        Object worldMaps = blueMapWorld.getClass().getMethod("getMaps").invoke(blueMapWorld);
        java.util.List<Object> resolvedMaps = new java.util.ArrayList<>();
        if (worldMaps instanceof java.util.Collection) {
            resolvedMaps.addAll((java.util.Collection<?>) worldMaps);
        } else if (worldMaps instanceof Iterable) {
            for (Object map : (Iterable<?>) worldMaps) {
                resolvedMaps.add(map);
            }
        }
        return resolvedMaps;
    }

    /**
     * This is for diagnostics only. Any reflection failure here is swallowed at debug level, so a
     * failed marker update never gets worse because of logging.
     */
    private static void logAvailableWorlds(Object blueMapAPI, class_3218 serverLevel) {
        try {
            String targetDimension = serverLevel.method_27983().method_29177().toString();
            java.util.Collection<?> worlds = (java.util.Collection<?>) blueMapAPI.getClass().getMethod("getWorlds").invoke(blueMapAPI);
            if (worlds.isEmpty()) {
                LOGGER.warn("BlueMap has no loaded worlds while resolving dimension '{}'", targetDimension);
                return;
            }

            StringBuilder summary = new StringBuilder();
            for (Object world : worlds) {
                String worldId = String.valueOf(world.getClass().getMethod("getId").invoke(world));
                Object saveFolder = world.getClass().getMethod("getSaveFolder").invoke(world);
                Object maps = world.getClass().getMethod("getMaps").invoke(world);
                java.util.List<String> mapNames = new java.util.ArrayList<>();
                if (maps instanceof Iterable) {
                    for (Object map : (Iterable<?>) maps) {
                        String mapId = String.valueOf(map.getClass().getMethod("getId").invoke(map));
                        String mapName = String.valueOf(map.getClass().getMethod("getName").invoke(map));
                        mapNames.add(mapId + " (" + mapName + ")");
                    }
                }
                if (summary.length() > 0) {
                    summary.append(" | ");
                }
                summary.append(worldId)
                    .append(" -> ")
                    .append(saveFolder)
                    .append(" maps=")
                    .append(mapNames);
            }

            LOGGER.warn("No BlueMap world matched ServerLevel dimension '{}'. Loaded BlueMap worlds: {}", targetDimension, summary);
        } catch (Exception e) {
            LOGGER.debug("Failed to log BlueMap worlds for diagnostics: {}", e.getMessage());
        }
    }

    /**
     * Create or update a shape marker that outlines the claim area,
     * plus a POI marker at the claim's center.
     */
    private static boolean createOrUpdateShapeMarker(class_3218 serverLevel, RentalShopData shop, 
                                                   io.github.flemmli97.flan.claim.Claim claim, String markerHtml) {
        // These are declared outside the try so the final return can read them. The catch returns
        // early, so they are always assigned when that line is reached.
        boolean shapeMarkerAdded;
        boolean poiMarkerAdded;
        try {
            // Get BlueMap API classes
            Class<?> blueMapAPIClass = Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            Class<?> shapeMarkerClass = Class.forName("de.bluecolored.bluemap.api.markers.ShapeMarker");
            Class<?> poiMarkerClass = Class.forName("de.bluecolored.bluemap.api.markers.POIMarker");
            Class<?> shapeClass = Class.forName("de.bluecolored.bluemap.api.math.Shape");
            Class<?> colorClass = Class.forName("de.bluecolored.bluemap.api.math.Color");
            Class<?> markerSetClass = Class.forName("de.bluecolored.bluemap.api.markers.MarkerSet");

            // getInstance returns an empty Optional while BlueMap has no API instance; in that
            // case nothing is created.
            Object apiInstance = blueMapAPIClass.getMethod("getInstance").invoke(null);
            java.util.Optional<?> apiOptional = (java.util.Optional<?>) apiInstance;

            if (!apiOptional.isPresent()) {
                LOGGER.debug("BlueMap API not available");
                return false;
            }

            Object blueMapAPI = apiOptional.get();
            java.util.Collection<?> targetMaps = getMapsForLevel(blueMapAPI, serverLevel);
            // This covers both an unmatched world and a world with no maps. The warning names
            // shop.dimension when it is set, otherwise the level's own id.
            if (targetMaps.isEmpty()) {
                String dimensionId = shop.dimension != null ? shop.dimension : serverLevel.method_27983().method_29177().toString();
                LOGGER.warn("BlueMap has no matching maps for shop '{}' in dimension '{}'", shop.name, dimensionId);
                return false;
            }

            // Get the bounding box of the claim
            io.github.flemmli97.flan.claim.ClaimBox box = claim.display().box();
            double minX = box.minX();
            // Flan's box max is an inclusive block coordinate, so 1 is added to reach the far edge
            // of that block. For example, minX=10 and maxX=19 give edges 10 and 20: 10 blocks
            // wide, centred at 15.
            double maxX = box.maxX() + 1; // Add 1 to include the full block
            double minZ = box.minZ();
            double maxZ = box.maxZ() + 1;

            // Center point, used for the marker positions
            double centerX = (minX + maxX) / 2;
            double centerZ = (minZ + maxZ) / 2;

            // Create rectangle shape for the claim: createRect(minX, minZ, maxX, maxZ)
            Object shape = shapeClass.getMethod("createRect", double.class, double.class, double.class, double.class)
                .invoke(null, minX, minZ, maxX, maxZ);

            // Create the shape marker using proper builder pattern
            Object markerBuilder = shapeMarkerClass.getMethod("builder").invoke(null);
            Class<?> builderClass = markerBuilder.getClass();

            // Each builder call's result is reassigned, so the chain keeps working whether the
            // builder returns itself or a new instance.
            markerBuilder = builderClass.getMethod("label", String.class).invoke(markerBuilder, shop.name);
            // Position at y=64
            // Shape marker position serves as "anchor" for the shape
            markerBuilder = builderClass.getMethod("position", double.class, double.class, double.class)
                .invoke(markerBuilder, centerX, 64.0, centerZ);
            // The anchor and the shape both use a fixed height of 64, not the shop's own y.
            markerBuilder = builderClass.getMethod("shape", shapeClass, float.class)
                .invoke(markerBuilder, shape, 64.0f);
            markerBuilder = builderClass.getMethod("detail", String.class).invoke(markerBuilder, markerHtml);

            // Set colors based on rental status - orange for rented, green for available
            Object lineColor;
            Object fillColor;
            // This must stay the same test as the one that picks the popup text, so the colour
            // always matches the status shown.
            if (shop.renterName != null && !shop.renterName.isEmpty()) {
                // Rented - orange
                lineColor = colorClass.getConstructor(int.class, int.class, int.class, float.class)
                    .newInstance(255, 140, 0, 0.9f);
                fillColor = colorClass.getConstructor(int.class, int.class, int.class, float.class)
                    .newInstance(255, 140, 0, 0.3f);
            } else {
                // Available - green
                lineColor = colorClass.getConstructor(int.class, int.class, int.class, float.class)
                    .newInstance(0, 255, 0, 0.8f);
                fillColor = colorClass.getConstructor(int.class, int.class, int.class, float.class)
                    .newInstance(0, 255, 0, 0.2f);
            }

            markerBuilder = builderClass.getMethod("lineColor", colorClass).invoke(markerBuilder, lineColor);
            markerBuilder = builderClass.getMethod("lineWidth", int.class).invoke(markerBuilder, 3);
            markerBuilder = builderClass.getMethod("fillColor", colorClass).invoke(markerBuilder, fillColor);
            // Depth testing is off so the outline is drawn over terrain instead of being hidden by
            // it.
            markerBuilder = builderClass.getMethod("depthTestEnabled", boolean.class).invoke(markerBuilder, false);
            markerBuilder = builderClass.getMethod("sorting", Integer.class).invoke(markerBuilder, Integer.MAX_VALUE);

            // The same marker instance is added to every target map.
            Object marker = builderClass.getMethod("build").invoke(markerBuilder);

            // Add marker to all maps for this dimension
            shapeMarkerAdded = false;
            poiMarkerAdded = false;
            // Each map has its own try, so one failing map is logged and the remaining maps are
            // still updated.
            for (Object blueMapMap : targetMaps) {
                try {
                    Map<String, Object> markerSets = (Map<String, Object>) blueMapMap.getClass()
                        .getMethod("getMarkerSets").invoke(blueMapMap);

                    // Get or create our marker set (also check legacy name for migration)
                    Object markerSet = markerSets.get(MARKER_SET_ID);
                    if (markerSet == null) {
                        // Check for legacy marker set to migrate
                        markerSet = markerSets.get(LEGACY_MARKER_SET_ID);
                    }
                    
                    if (markerSet == null) {
                        // Create new marker set
                        Object builder = markerSetClass.getMethod("builder").invoke(null);
                        builder = builder.getClass().getMethod("label", String.class)
                            .invoke(builder, "Rental Shops");
                        builder = builder.getClass().getMethod("toggleable", Boolean.class)
                            .invoke(builder, true);
                        builder = builder.getClass().getMethod("defaultHidden", Boolean.class)
                            .invoke(builder, false);
                        builder = builder.getClass().getMethod("sorting", Integer.class)
                            .invoke(builder, Integer.MAX_VALUE);

                        // The set that was found or built is then stored under MARKER_SET_ID and
                        // the legacy key is dropped. A legacy set therefore keeps its existing
                        // markers under the new id.
                        markerSet = builder.getClass().getMethod("build").invoke(builder);
                    }

                    // Store the marker set under the new key (may move from legacy key)
                    markerSets.put(MARKER_SET_ID, markerSet);
                    // Remove legacy marker set if it exists (migration cleanup)
                    markerSets.remove(LEGACY_MARKER_SET_ID);

                    // Add or replace the shape marker
                    Map<String, Object> markers = (Map<String, Object>) markerSet.getClass()
                        .getMethod("getMarkers").invoke(markerSet);
                    markers.put("rental_" + shop.name, marker);
                    shapeMarkerAdded = true;

                    // Create POI marker for details at the claim's center
                    try {
                        // The POI is built per map inside the map loop. If it fails, the error is
                        // only logged at debug level, and the shape already added to that map
                        // still counts.
                        Object poiBuilder = poiMarkerClass.getMethod("builder").invoke(null);
                        Class<?> poiBuilderClass = poiBuilder.getClass();

                        poiBuilder = poiBuilderClass.getMethod("label", String.class)
                            .invoke(poiBuilder, shop.name + " (Rental)");
                        poiBuilder = poiBuilderClass.getMethod("position", double.class, double.class, double.class)
                            .invoke(poiBuilder, centerX, 64.0, centerZ);
                        poiBuilder = poiBuilderClass.getMethod("detail", String.class)
                            .invoke(poiBuilder, markerHtml);
                        poiBuilder = poiBuilderClass.getMethod("sorting", Integer.class)
                            .invoke(poiBuilder, Integer.MAX_VALUE);

                        Object poiMarker = poiBuilderClass.getMethod("build").invoke(poiBuilder);
                        markers.put("poi_rental_" + shop.name, poiMarker);
                        poiMarkerAdded = true;

                    } catch (Exception e) {
                        // POI creation is optional and shouldn't fail the whole update
                        LOGGER.debug("Could not create POI marker for shop '{}': {}", shop.name, e.getMessage());
                    }

                } catch (Exception mapError) {
                    LOGGER.warn("Could not add marker for shop '{}' to a BlueMap map: {}", shop.name, mapError.getMessage());
                }
            }

            // Counters go up at most once per call, however many maps received the marker.
            if (shapeMarkerAdded) {
                shapeMarkersCreated++;
            }
            if (poiMarkerAdded) {
                poiMarkersCreated++;
            }

        } catch (Exception e) {
            LOGGER.error("Failed to create BlueMap marker for shop '{}': {}", shop.name, e.getMessage(), e);
            return false;
        }

        // A POI is only added after the shape on the same map, so this is true exactly when a
        // shape marker reached at least one map.
        return shapeMarkerAdded || poiMarkerAdded;
    }

    /**
     * Legacy update method - kept for compatibility.
     */
    @Deprecated
    public static void updateRentalMarker(String shopId, String shopName, double x, double y, double z, String renterName, long cost) {
        // Use updateRentalMarker(class_3218, RentalShopData) instead
        if (cachedServerLevel != null) {
            // Create a temporary shop data object to pass along
            RentalShopData shop = new RentalShopData(shopName, new class_2338((int)x, (int)y, (int)z), System.currentTimeMillis());
            // The (int) casts truncate toward zero, so x=-0.5 becomes block 0, not -1.
            // purchasePrice is not set here. The call does nothing until a level has been cached
            // by the main overload.
            shop.renterName = renterName;
            shop.rentCost = cost;
            updateRentalMarker(cachedServerLevel, shop);
        }
    }

    /**
     * Force update a marker.
     * Drops the cached content and recreates the marker to reflect the new state.
     */
    public static void forceUpdateMarker(class_3218 serverLevel, RentalShopData shop) {
        // This needs both initialized and blueMapAvailable. Since initialize() is what sets
        // blueMapAvailable, this matches the check in updateRentalMarker.
        if (shop == null || serverLevel == null || !initialized || !blueMapAvailable) {
            return;
        }

        String markerId = "rental_" + shop.name;
        // Removing the cached content makes the next update rebuild and re-add the marker even if
        // its text is unchanged.
        existingMarkers.remove(markerId);
        updateRentalMarker(serverLevel, shop);
    }

    /**
     * Force update a marker and return success status.
     * Drops the cached content and recreates the marker to reflect the new state.
     * @return true if marker was successfully updated, false otherwise
     */
    public static boolean forceUpdateMarkerWithResult(class_3218 serverLevel, RentalShopData shop) {
        if (shop == null || serverLevel == null || !initialized || !blueMapAvailable) {
            return false;
        }

        String markerId = "rental_" + shop.name;
        existingMarkers.remove(markerId);
        return updateRentalMarker(serverLevel, shop);
    }

    /**
     * Legacy method - kept for compatibility.
     */
    @Deprecated
    public static void forceUpdateMarker(String shopId, String shopName, double x, double y, double z, String renterName, long cost) {
        if (cachedServerLevel != null) {
            RentalShopData shop = new RentalShopData(shopName, new class_2338((int)x, (int)y, (int)z), System.currentTimeMillis());
            shop.renterName = renterName;
            shop.rentCost = cost;
            forceUpdateMarker(cachedServerLevel, shop);
        }
    }

    /**
     * Remove all markers for a deleted shop.
     */
    public static void removeRentalMarkers(String shopName) {
        if (!blueMapAvailable) {
            return;
        }

        try {
            // Get BlueMap API classes
            Class<?> blueMapAPIClass = Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");

            Object apiInstance = blueMapAPIClass.getMethod("getInstance").invoke(null);
            java.util.Optional<?> apiOptional = (java.util.Optional<?>) apiInstance;

            if (!apiOptional.isPresent()) {
                return;
            }

            Object blueMapAPI = apiOptional.get();
            java.util.Collection<?> allWorlds = (java.util.Collection<?>) blueMapAPI.getClass()
                .getMethod("getWorlds").invoke(blueMapAPI);

            // Every world and map is searched because only the shop name is known here, not its
            // dimension.
            for (Object world : allWorlds) {
                Iterable<?> maps = (Iterable<?>) world.getClass()
                    .getMethod("getMaps").invoke(world);

                for (Object blueMapMap : maps) {
                    Map<String, Object> markerSets = (Map<String, Object>) blueMapMap.getClass()
                        .getMethod("getMarkerSets").invoke(blueMapMap);

                    // Get marker set (check new and legacy names)
                    Object markerSet = markerSets.get(MARKER_SET_ID);
                    if (markerSet == null) {
                        markerSet = markerSets.get(LEGACY_MARKER_SET_ID);
                    }
                    if (markerSet != null) {
                        Map<String, Object> markers = (Map<String, Object>) markerSet.getClass()
                            .getMethod("getMarkers").invoke(markerSet);

                        // Remove both shape and POI markers
                        markers.remove("rental_" + shopName);
                        markers.remove("poi_rental_" + shopName);

                        // This logs once for each map that holds a rental marker set, whether or
                        // not it contained this shop's markers.
                        LOGGER.info("Removed BlueMap markers for deleted rental shop '{}'", shopName);
                    }
                }
            }

            // Remove from cache
            String markerId = "rental_" + shopName;
            // The cache entry is dropped only if the whole search finished without an exception.
            existingMarkers.remove(markerId);

        } catch (Exception e) {
            LOGGER.debug("Error removing BlueMap markers for shop '{}': {}", shopName, e.getMessage());
        }
    }

    /**
     * Drop the cached marker content for a shop (does not touch the map).
     */
    public static void removeRentalMarker(String shopId) {
        // Only the cache entry is dropped. The marker on the map stays until the next update
        // rewrites it.
        String markerId = "rental_" + shopId;
        existingMarkers.remove(markerId);
    }

    /**
     * Remove all rental markers.
     */
    public static void removeAllRentalMarkers() {
        // Ensure BlueMap is initialized before attempting removal
        if (!initialized) {
            // This initializes first so that a removal done before any update still sees the
            // correct availability flag.
            initialize();
        }
        
        if (!blueMapAvailable) {
            return;
        }

        try {
            // Get BlueMap API classes
            Class<?> blueMapAPIClass = Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");

            Object apiInstance = blueMapAPIClass.getMethod("getInstance").invoke(null);
            java.util.Optional<?> apiOptional = (java.util.Optional<?>) apiInstance;

            if (!apiOptional.isPresent()) {
                LOGGER.debug("BlueMapAPI instance not available for marker removal");
                return;
            }

            Object blueMapAPI = apiOptional.get();
            
            int totalRemoved = 0;

            // Get all worlds
            java.util.Collection<?> allWorlds = (java.util.Collection<?>) blueMapAPI.getClass()
                .getMethod("getWorlds").invoke(blueMapAPI);

            for (Object world : allWorlds) {
                Iterable<?> maps = (Iterable<?>) world.getClass()
                    .getMethod("getMaps").invoke(world);

                for (Object blueMapMap : maps) {
                    Map<String, Object> markerSets = (Map<String, Object>) blueMapMap.getClass()
                        .getMethod("getMarkerSets").invoke(blueMapMap);

                    // Get marker set (check new and legacy names)
                    Object markerSet = markerSets.get(MARKER_SET_ID);
                    if (markerSet == null) {
                        markerSet = markerSets.get(LEGACY_MARKER_SET_ID);
                    }
                    if (markerSet == null) {
                        continue;
                    }

                    Map<String, Object> markers = (Map<String, Object>) markerSet.getClass()
                        .getMethod("getMarkers").invoke(markerSet);

                    // Collect keys to remove (rental_* and poi_rental_*)
                    java.util.List<String> keysToRemove = new java.util.ArrayList<>();
                    // Keys are collected first and removed in a second loop, so the map is never
                    // modified while its key set is being iterated.
                    for (String key : markers.keySet()) {
                        // Both prefixes are needed because "poi_rental_..." does not start with
                        // "rental_". Any other marker in the set with either prefix is removed
                        // too.
                        if (key.startsWith("rental_") || key.startsWith("poi_rental_")) {
                            keysToRemove.add(key);
                        }
                    }

                    // Properly delete each marker
                    for (String key : keysToRemove) {
                        try {
                            Object marker = markers.get(key);
                            if (marker != null) {
                                // Call delete() method if available
                                try {
                                    // The key is removed from the map directly only when the
                                    // marker class has no delete() method.
                                    marker.getClass().getMethod("delete").invoke(marker);
                                } catch (NoSuchMethodException e) {
                                    // If delete() doesn't exist, just remove from map
                                    markers.remove(key);
                                }
                                // Shape and POI markers are counted separately, once per map they
                                // appear on.
                                totalRemoved++;
                            }
                        } catch (Exception e) {
                            LOGGER.debug("Error removing marker '{}': {}", key, e.getMessage());
                        }
                    }
                }
            }

            // Nothing is logged when zero markers were found. The cache is still cleared
            // afterwards unless an exception was thrown earlier.
            if (totalRemoved > 0) {
                LOGGER.info("Removed all {} BlueMap rental markers", totalRemoved);
            }

            // Clear cache
            existingMarkers.clear();

        } catch (Exception e) {
            LOGGER.error("Error removing all BlueMap markers: {}", e.getMessage(), e);
        }
    }
}

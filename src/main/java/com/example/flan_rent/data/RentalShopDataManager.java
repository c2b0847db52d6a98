/*
 * Stores every rental shop as one JSON array in rental_shops.json inside flan_rent_data, relative
 * to the working directory, and reloads it into a map keyed by shop name. Saving takes a loosely
 * typed map and writes only its RentalShopData values. Loading fills in two fields that older
 * records may lack: a coin type when a particular currency mod is loaded, and a default dimension.
 * IO failures on either side are logged, not thrown.
 */
package com.example.flan_rent.data;

import com.example.flan_rent.CurrencyModCompat;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_3218;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RentalShopDataManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRentMod");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String DATA_FOLDER = "flan_rent_data";
    private static final String SHOPS_FILE = "rental_shops.json";

    /**
     * Map keys are not written; on load each shop is keyed by its name field, so a key that
     * differs from the shop's name is not kept.
     */
    public static void saveShops(Map<String, Object> shops, class_3218 serverLevel) {
        try {
            Path dataPath = Paths.get(DATA_FOLDER);
            if (!Files.exists(dataPath)) {
                Files.createDirectories(dataPath);
            }

            JsonArray shopsArray = new JsonArray();

            for (Object shopObj : shops.values()) {
                // Values of any other type are left out without notice, so they are gone from the
                // file after this save.
                if (shopObj instanceof RentalShopData) {
                    RentalShopData data = (RentalShopData) shopObj;
                    shopsArray.add(GSON.toJsonTree(data));
                }
            }

            File file = new File(dataPath.toFile(), SHOPS_FILE);
            try (FileWriter writer = new FileWriter(file)) {
                GSON.toJson(shopsArray, writer);
            }

            LOGGER.info("Saved {} rental shops to disk", shopsArray.size());
        } catch (IOException e) {
            LOGGER.error("Failed to save rental shop data", e);
        }
    }

    /**
     * Returns an empty map when the file is missing or empty, or when reading fails with an
     * IOException.
     */
    public static Map<String, RentalShopData> loadShops() {
        Map<String, RentalShopData> shops = new HashMap<>();

        try {
            Path dataPath = Paths.get(DATA_FOLDER);
            File file = new File(dataPath.toFile(), SHOPS_FILE);

            if (!file.exists()) {
                LOGGER.info("No existing rental shop data found, starting fresh");
                return shops;
            }

            try (FileReader reader = new FileReader(file)) {
                JsonArray shopsArray = GSON.fromJson(reader, JsonArray.class);
                if (shopsArray != null) {
                    for (JsonElement element : shopsArray) {
                        RentalShopData shopData = GSON.fromJson(element, RentalShopData.class);
                        // Records with no name are dropped, and when two records share a name the
                        // one read last replaces the other.
                        if (shopData != null && shopData.name != null) {
                            // Only fills in the coin type while the currency mod named in this
                            // check is the loaded one; under any other mod a null stays null. Like
                            // the dimension fix below, this changes only the in-memory copy until
                            // the next saveShops.
                            if (shopData.lightmansCoinType == null &&
                                    CurrencyModCompat
                                            .getLoadedCurrencyMod() == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
                                shopData.lightmansCoinType = "lightmanscurrency:gold_coin";
                                LOGGER.info("Migrated shop '" + shopData.name + "' to use coins (was null)");
                            }
                            // The no-argument constructor already defaults a missing key, so this
                            // handles a dimension stored as an explicit null.
                            if (shopData.dimension == null) {
                                shopData.dimension = "minecraft:overworld";
                                LOGGER.info("Migrated shop '{}' dimension to minecraft:overworld (was null)",
                                        shopData.name);
                            }
                            shops.put(shopData.name, shopData);
                        }
                    }
                }
            }

            LOGGER.info("Loaded {} rental shops from disk", shops.size());
        } catch (IOException e) {
            LOGGER.error("Failed to load rental shop data", e);
        }

        return shops;
    }
}

package com.example.flan_rent.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps each landlord's default bank (a player or team name) for new plots, in
 * flan_rent_data/default_banks.json relative to the working directory. Every change is saved at
 * once. Errors are logged, not thrown.
 */
public class PlayerDefaultBankManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    private static final String DATA_FOLDER = "flan_rent_data";
    private static final String DEFAULT_BANKS_FILE = "default_banks.json";
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Keyed by player UUID string.
     */
    private static final Map<String, String> defaultBanks = new HashMap<>();

    public static void loadDefaultBanks() {
        defaultBanks.clear();
        File file = new File(DATA_FOLDER, DEFAULT_BANKS_FILE);
        if (!file.exists()) {
            return;
        }
        try (FileReader reader = new FileReader(file)) {
            Map<String, String> loaded = gson.fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
            if (loaded != null) {
                defaultBanks.putAll(loaded);
            }
            LOGGER.info("Loaded " + defaultBanks.size() + " default banks from disk");
        } catch (Exception e) {
            LOGGER.error("Error loading default banks: " + e.getMessage());
        }
    }

    /**
     * Returns null when the player has not chosen a default bank.
     */
    public static String getDefaultBank(UUID playerUUID) {
        return defaultBanks.get(playerUUID.toString());
    }

    public static void setDefaultBank(UUID playerUUID, String bankName) {
        defaultBanks.put(playerUUID.toString(), bankName);
        try {
            Path dataPath = Paths.get(DATA_FOLDER);
            Files.createDirectories(dataPath);
            try (FileWriter writer = new FileWriter(new File(dataPath.toFile(), DEFAULT_BANKS_FILE))) {
                gson.toJson(defaultBanks, writer);
            }
        } catch (Exception e) {
            LOGGER.error("Error saving default banks: " + e.getMessage());
        }
    }
}

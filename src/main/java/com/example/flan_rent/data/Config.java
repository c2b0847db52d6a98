/*
 * Holds two process-wide settings, a currency preference and the bluemap_enabled flag, in static
 * fields and stores them together as one pretty-printed JSON object under config/flan_rent.
 * loadConfig should run first: it creates the folder, lets migrateOldConfig fold the two older
 * one-setting files into the new file, then either writes the current values when no file exists
 * or reads whichever of the two keys are present. Every setter writes the whole object straight
 * back through saveConfig, so after a successful save the file matches the fields.
 */
package com.example.flan_rent.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_DIR = "config/flan_rent";
    /**
     * A relative path, so it resolves against the working directory of the running process.
     */
    private static final String CONFIG_FILE = CONFIG_DIR + "/config.json";
    
    /**
     * Each constant carries the lower-case id that is written to the file and listed in the saved
     * note; reading matches ids without regard to case.
     */
    public enum CurrencyPreference {
        NUMISMATICS("numismatics"),
        LIGHTMANS_CURRENCY("lightmanscurrency"),
        COBBLEDOLLARS("cobbledollars"),
        IMPACTOR("impactor"),
        AUTO("auto");

        private final String id;

        CurrencyPreference(String id) {
            this.id = id;
        }

        /**
         * Scans the constants in order and falls back to AUTO for anything unmatched, including
         * null, since equalsIgnoreCase is false for null; for example "Impactor" gives IMPACTOR
         * while "gold" gives AUTO.
         */
        public static CurrencyPreference fromString(String id) {
            for (CurrencyPreference pref : values()) {
                if (pref.id.equalsIgnoreCase(id)) {
                    return pref;
                }
            }
            return AUTO;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * These starting values are what gets written when no file exists yet. They are also what an
     * IO error or an unreadable file during loading resets to.
     */
    private static CurrencyPreference currencyPreference = CurrencyPreference.NUMISMATICS;
    private static boolean bluemapEnabled = true;

    public static void loadConfig() {
        try {
            Path configPath = Paths.get(CONFIG_DIR);
            // createDirectories does nothing when the folder already exists, so repeated loads are
            // fine.
            Files.createDirectories(configPath);
            
            // Migration runs before the existence check so that, when only the older files exist,
            // it writes the new file and the branch below reads it back instead of writing
            // defaults over it.
            migrateOldConfig();
            
            File configFile = new File(CONFIG_FILE);
            // With no file, the current field values, either the initial defaults or migrated
            // ones, are written out and nothing is read.
            if (!configFile.exists()) {
                saveConfig();
                return;
            }
            
            try (FileReader reader = new FileReader(configFile)) {
                // Gson returns null for an empty file, hence the null checks; a missing key leaves
                // its field at its current value, so a file with only one key keeps the other
                // setting as it was.
                JsonObject json = GSON.fromJson(reader, JsonObject.class);
                
                if (json != null && json.has("currency_preference")) {
                    String prefStr = json.get("currency_preference").getAsString();
                    currencyPreference = CurrencyPreference.fromString(prefStr);
                }
                
                if (json != null && json.has("bluemap_enabled")) {
                    bluemapEnabled = json.get("bluemap_enabled").getAsBoolean();
                }
            }
            
            // Only reached after an existing file was read; the first-run path returns above
            // without these log lines.
            LOGGER.info("[Flan Rent] Loaded currency preference: " + currencyPreference.getId());
            LOGGER.info("[Flan Rent] BlueMap integration is " + (bluemapEnabled ? "ENABLED" : "DISABLED"));
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("[Flan Rent] Error loading currency config: " + e.getMessage());
            // An IO failure, or a file that is not valid JSON or holds a setting of the wrong type,
            // drops any value already read or migrated and falls back to the same defaults as the
            // field initialisers.
            currencyPreference = CurrencyPreference.NUMISMATICS;
            bluemapEnabled = true;
        }
    }
    
    /**
     * Reads each older file that exists, copies its single known key into the field, saves the
     * merged values, and then deletes the older files. Any exception, such as a malformed older
     * file, is logged and ends the step early, so those files stay on disk and the migration runs
     * again on the next load.
     */
    private static void migrateOldConfig() {
        try {
            File oldCurrencyFile = new File(CONFIG_DIR + "/currency_config.json");
            File oldBlueMapFile = new File(CONFIG_DIR + "/bluemap_config.json");
            
            if (!oldCurrencyFile.exists() && !oldBlueMapFile.exists()) {
                return;
            }
            
            LOGGER.info("[Flan Rent] Migrating old config files to new format...");
            
            if (oldCurrencyFile.exists()) {
                try (FileReader reader = new FileReader(oldCurrencyFile)) {
                    JsonObject json = GSON.fromJson(reader, JsonObject.class);
                    
                    if (json != null && json.has("currency_preference")) {
                        String prefStr = json.get("currency_preference").getAsString();
                        currencyPreference = CurrencyPreference.fromString(prefStr);
                        LOGGER.info("[Flan Rent] Migrated currency preference: " + currencyPreference.getId());
                    }
                }
            }
            
            if (oldBlueMapFile.exists()) {
                try (FileReader reader = new FileReader(oldBlueMapFile)) {
                    JsonObject json = GSON.fromJson(reader, JsonObject.class);
                    
                    if (json != null && json.has("bluemap_enabled")) {
                        bluemapEnabled = json.get("bluemap_enabled").getAsBoolean();
                        LOGGER.info("[Flan Rent] Migrated bluemap setting: " + (bluemapEnabled ? "ENABLED" : "DISABLED"));
                    }
                }
            }
            
            saveConfig();
            
            if (oldCurrencyFile.exists()) {
                oldCurrencyFile.delete();
                LOGGER.info("[Flan Rent] Deleted old currency_config.json");
            }
            if (oldBlueMapFile.exists()) {
                oldBlueMapFile.delete();
                LOGGER.info("[Flan Rent] Deleted old bluemap_config.json");
            }
            
            LOGGER.info("[Flan Rent] Config migration complete!");
        } catch (Exception e) {
            LOGGER.warn("[Flan Rent] Error migrating old config files: " + e.getMessage());
        }
    }

    /**
     * Rebuilds the object from both fields on each call, so the file always has both keys plus a
     * fixed note listing the accepted ids; loadConfig ignores the note. An IOException is only
     * logged, and callers get no signal that the write did not happen.
     */
    public static void saveConfig() {
        try {
            Path configPath = Paths.get(CONFIG_DIR);
            Files.createDirectories(configPath);
            
            JsonObject json = new JsonObject();
            json.addProperty("currency_preference", currencyPreference.getId());
            json.addProperty("bluemap_enabled", bluemapEnabled);
            json.addProperty("note", "Preference: numismatics, lightmanscurrency, cobbledollars, impactor, or auto");
            
            // FileWriter truncates the file, so the previous contents are replaced, not appended
            // to.
            try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
                GSON.toJson(json, writer);
            }
            
            LOGGER.info("[Flan Rent] Saved currency preference: " + currencyPreference.getId());
            LOGGER.info("[Flan Rent] Saved bluemap setting: " + (bluemapEnabled ? "ENABLED" : "DISABLED"));
        } catch (IOException e) {
            LOGGER.warn("[Flan Rent] Error saving currency config: " + e.getMessage());
        }
    }

    /**
     * The change is saved right away; saveConfig logs its own lines before this one.
     */
    public static void setCurrencyPreference(CurrencyPreference preference) {
        currencyPreference = preference;
        saveConfig();
        LOGGER.info("[Flan Rent] Currency preference changed to: " + preference.getId());
    }

    public static CurrencyPreference getCurrencyPreference() {
        return currencyPreference;
    }

    /**
     * Returns the relative path used for reading and writing, not an absolute one.
     */
    public static String getConfigFilePath() {
        return CONFIG_FILE;
    }
    
    public static boolean isBlueMapEnabled() {
        return bluemapEnabled;
    }
    
    public static void setBlueMapEnabled(boolean enabled) {
        bluemapEnabled = enabled;
        saveConfig();
    }
    
    /**
     * Each call flips the flag and saves, so two calls restore the starting value and write the
     * file twice.
     */
    public static void toggleBlueMap() {
        bluemapEnabled = !bluemapEnabled;
        saveConfig();
    }
}

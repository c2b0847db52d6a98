/*
 * Picks the one currency backend the rent code uses, based on which of four mod ids the Fabric
 * loader reports as loaded, and caches that choice in a static field. detectCurrencyMod fills the
 * cache once, getLoadedCurrencyMod fills it lazily on first read, and resetDetection clears it so
 * the next call detects again. When more than one backend is loaded, the configured preference
 * wins if that backend is present; otherwise a fixed priority order decides. With none loaded, the
 * cache holds NONE and a warning block is logged.
 */
package com.example.flan_rent;

import com.example.flan_rent.data.Config;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurrencyModCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");

    /**
     * Each constant carries the id passed to FabricLoader.isModLoaded; NONE is the result recorded
     * when no backend is found.
     */
    public enum CurrencyMod {
        LIGHTMANS_CURRENCY("lightmanscurrency"),
        CREATE_NUMISMATICS("numismatics"),
        COBBLEDOLLARS("cobbledollars"),
        IMPACTOR("impactor"),
        NONE("none");

        private final String modId;

        CurrencyMod(String modId) {
            this.modId = modId;
        }

        public String getModId() {
            return modId;
        }
    }

    /**
     * Cached choice, where null means not yet detected. Any non-null value, NONE included, makes
     * detectCurrencyMod return early, so the result only changes after resetDetection.
     */
    private static CurrencyMod loadedCurrencyMod = null;

    public static void resetDetection() {
        loadedCurrencyMod = null;
    }

    /**
     * The first call decides and later calls return at once until a reset. It reads
     * Config.getCurrencyPreference, so the config must be loaded before the first call for the
     * preference to have any effect.
     */
    public static void detectCurrencyMod() {
        if (loadedCurrencyMod != null) {
            return;
        }

        boolean hasLightmans = FabricLoader.getInstance().isModLoaded("lightmanscurrency");
        boolean hasNumismatics = FabricLoader.getInstance().isModLoaded("numismatics");
        boolean hasCobbleDollars = FabricLoader.getInstance().isModLoaded("cobbledollars");
        boolean hasImpactor = FabricLoader.getInstance().isModLoaded("impactor");

        Config.CurrencyPreference preference = Config.getCurrencyPreference();
        // Number of loaded backends. The preference is only consulted when this is above one, so a
        // single loaded backend is used whatever the preference says.
        int loadedCount = (hasLightmans ? 1 : 0) + (hasNumismatics ? 1 : 0) + (hasCobbleDollars ? 1 : 0) + (hasImpactor ? 1 : 0);

        // Example: with LIGHTMANS_CURRENCY and IMPACTOR both loaded and preference IMPACTOR, this
        // block selects IMPACTOR. With preference COBBLEDOLLARS, which is not loaded, no branch
        // matches and the chain below picks LIGHTMANS_CURRENCY.
        if (loadedCount > 1) {
            if (preference == Config.CurrencyPreference.LIGHTMANS_CURRENCY && hasLightmans) {
                loadedCurrencyMod = CurrencyMod.LIGHTMANS_CURRENCY;
                LOGGER.info("Flan Rent: Multiple currency mods detected. Using Lightman's Currency (configured preference)");
                return;
            } else if (preference == Config.CurrencyPreference.NUMISMATICS && hasNumismatics) {
                loadedCurrencyMod = CurrencyMod.CREATE_NUMISMATICS;
                LOGGER.info("Flan Rent: Multiple currency mods detected. Using Create Numismatics (configured preference)");
                return;
            } else if (preference == Config.CurrencyPreference.COBBLEDOLLARS && hasCobbleDollars) {
                loadedCurrencyMod = CurrencyMod.COBBLEDOLLARS;
                LOGGER.info("Flan Rent: Multiple currency mods detected. Using CobbleDollars (configured preference)");
                return;
            } else if (preference == Config.CurrencyPreference.IMPACTOR && hasImpactor) {
                loadedCurrencyMod = CurrencyMod.IMPACTOR;
                LOGGER.info("Flan Rent: Multiple currency mods detected. Using Impactor (configured preference)");
                return;
            } else {
                LOGGER.info("Flan Rent: Multiple currency mods detected. Auto-selecting based on priority...");
            }
        }

        // Priority order when no preference applied: LIGHTMANS_CURRENCY, then CREATE_NUMISMATICS,
        // COBBLEDOLLARS and IMPACTOR; the first one loaded wins.
        if (hasLightmans) {
            loadedCurrencyMod = CurrencyMod.LIGHTMANS_CURRENCY;
            LOGGER.info("Flan Rent: Using Lightman's Currency for rent transactions");
        } else if (hasNumismatics) {
            loadedCurrencyMod = CurrencyMod.CREATE_NUMISMATICS;
            LOGGER.info("Flan Rent: Using Create Numismatics for rent transactions");
        } else if (hasCobbleDollars) {
            loadedCurrencyMod = CurrencyMod.COBBLEDOLLARS;
            LOGGER.info("Flan Rent: Using CobbleDollars for rent transactions");
        } else if (hasImpactor) {
            loadedCurrencyMod = CurrencyMod.IMPACTOR;
            LOGGER.info("Flan Rent: Using Impactor for rent transactions");
        } else {
            // NONE is cached like any other result, so the warning below prints once per detection
            // rather than on every lookup.
            loadedCurrencyMod = CurrencyMod.NONE;
            LOGGER.warn("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            LOGGER.warn("\u26a0\ufe0f  [Flan Rent] WARNING: No compatible currency mod detected!");
            LOGGER.warn("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            LOGGER.warn("  Flan Rent requires at least ONE of the following mods:");
            LOGGER.warn("    - Lightman's Currency (https://github.com/Lightman314/LightmansCurrency)");
            LOGGER.warn("    - Create Numismatics");
            LOGGER.warn("    - CobbleDollars");
            LOGGER.warn("    - Impactor");
            LOGGER.warn("");
            LOGGER.warn("  Rent transactions will NOT work until one of these mods is installed.");
            LOGGER.warn("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        }
    }

    /**
     * Every path through detectCurrencyMod assigns the field, so this returns a non-null value
     * unless detection throws.
     */
    public static CurrencyMod getLoadedCurrencyMod() {
        if (loadedCurrencyMod == null) {
            detectCurrencyMod();
        }
        return loadedCurrencyMod;
    }

    /**
     * Asks the loader directly and ignores the cached choice, so it can return true for a backend
     * that is loaded but was not selected.
     */
    public static boolean isCurrencyModLoaded(CurrencyMod mod) {
        return FabricLoader.getInstance().isModLoaded(mod.getModId());
    }

    /**
     * True when the cached selection is any backend other than NONE; runs detection first if
     * nothing is cached yet.
     */
    public static boolean isAnyCurrencyModLoaded() {
        return getLoadedCurrencyMod() != CurrencyMod.NONE;
    }
}

/*
 * Common startup sequence: load the config, then the players' default banks, then detect the
 * currency backend. Config comes first because detection reads the currency preference from it.
 */
package com.example.flan_rent;

import com.example.flan_rent.data.Config;
import com.example.flan_rent.data.PlayerDefaultBankManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlanRentMod {
    public static final String MODID = "flan_rent";
    private static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    public static void init() {
        LOGGER.info("Flan Rent Mod initialized");
        Config.loadConfig();
        PlayerDefaultBankManager.loadDefaultBanks();
        CurrencyModCompat.detectCurrencyMod();
    }
}

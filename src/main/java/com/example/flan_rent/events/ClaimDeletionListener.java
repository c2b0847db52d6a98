package com.example.flan_rent.events;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.util.ClaimHelper;

import io.github.flemmli97.flan.claim.Claim;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes rental shops whose Flan claims no longer exist.
 * Uses the server tick to detect when shops reference non-existent claims.
 */
public class ClaimDeletionListener {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRentMod");
    /**
     * This flag toggles on every tick, so the full scan runs only on alternate ticks.
     */
    private static boolean hasChecked = false;
    
    /**
     * Called after server tick - checks for orphaned rental shops.
     * Runs every other tick.
     */
    public static void onServerTick(MinecraftServer server) {
        // The flag is reset and this tick is skipped, so the next tick performs the scan.
        if (hasChecked) {
            hasChecked = false;
            return;
        }
        
        // Names are collected during the loop and removed afterwards, so the map is never changed
        // while its values are being iterated.
        List<String> shopsToRemove = new ArrayList<>();
        
        // Iterate through all rental shops
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            class_2338 shopPos = shop.getPosition();
            
            // Get the ServerLevel for this shop's dimension
            class_3218 shopLevel;
            // A malformed dimension id makes the lookup throw. That shop is then handled like one
            // in a missing dimension: it is skipped and kept, never removed.
            try {
                // A shop with no stored dimension is checked against the overworld.
                String dimKey = shop.dimension != null ? shop.dimension : "minecraft:overworld";
                class_5321<class_1937> levelKey = class_5321.method_29179(class_7924.field_41223,
                    class_2960.method_60654(dimKey));
                shopLevel = server.method_3847(levelKey);
            } catch (Exception e) {
                shopLevel = null;
            }
            
            if (shopLevel == null) {
                continue;  // Dimension no longer exists
            }
            
            // Get the claim at this shop's position
            Claim claim = ClaimHelper.getClaimOrSubclaim(shopLevel, shopPos);
            
            // If there's no claim, mark for removal
            if (claim == null) {
                LOGGER.info("Detected orphaned rental shop '{}' at {}, {} in dimension {}. Flan claim has been deleted.",
                    shop.name, shopPos.method_10263(), shopPos.method_10260(), shop.dimension);
                shopsToRemove.add(shop.name);
            }
        }
        
        // Remove orphaned shops
        if (!shopsToRemove.isEmpty()) {
            for (String shopName : shopsToRemove) {
                // Its map markers go with it
                BlueMapEventListener.onShopDeleted(AdminCommands.rentalShops.remove(shopName), server.method_30002());
                LOGGER.info("Removed orphaned rental shop '{}'", shopName);
            }
            
            // Data is saved once per scan, and only when at least one shop was removed.
            AdminCommands.saveData(server.method_30002());
        }
        
        // Mark that we've checked this tick
        hasChecked = true;
    }
}

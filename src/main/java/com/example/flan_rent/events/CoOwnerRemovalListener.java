package com.example.flan_rent.events;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.util.ClaimHelper;

import io.github.flemmli97.flan.claim.Claim;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles removal of renters when removed from co-owner status
 * If a renter is removed from co-owner list in their shop, they get evicted
 */
public class CoOwnerRemovalListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRentMod");
    
    // Check interval - every 30 seconds instead of continuous ticks
    private static final long CHECK_INTERVAL_MS = 30000;  // 30 seconds
    /**
     * This starts at 0, so the first tick after class load always runs a check.
     */
    private static long lastCheckTime = 0;
    
    // Store the last-known state of permissions to detect changes
    private static final Map<class_2338, Set<UUID>> lastKnownPermissions = new HashMap<>();
    
    /**
     * Check all rental shops for permission changes on server tick
     * Uses time-based checking to reduce TPS usage
     */
    public static void onServerTick(MinecraftServer server) {
        // Wall-clock time is used instead of ticks, so the 30-second spacing holds whatever the
        // TPS. If the clock moves backwards, checks pause until it passes lastCheckTime plus the
        // interval again.
        long currentTime = System.currentTimeMillis();
        
        // Only check every 30 seconds to reduce server load
        if (currentTime - lastCheckTime < CHECK_INTERVAL_MS) {
            return;
        }
        
        lastCheckTime = currentTime;
        
        // Every shop is looked up in overworld claims, whatever its stored dimension.
        class_3218 overworld = server.method_30002();
        
        // Check each rental shop for permission changes
        for (RentalShopData shop : new ArrayList<>(AdminCommands.rentalShops.values())) {
            // Skip if no current renter
            if (shop.renterUUID == null) {
                continue;
            }
            
            class_2338 shopPos = shop.getPosition();
            
            // Get the claim for this shop
            Claim claim = ClaimHelper.getClaimOrSubclaim(overworld, shopPos);
            if (claim == null) {
                continue;
            }
            
            // Get current permissions
            UUID renterUUID = shop.getRenterUUID();
            if (renterUUID == null) {
                continue;
            }
            
            // Snapshots are keyed by shop position, so two shops at the same position share one
            // entry.
            Set<UUID> currentPermissions = getCurrentCoOwners(claim);
            
            // Check if renter is still a co-owner
            if (!currentPermissions.contains(renterUUID)) {
                // Check if renter WAS a co-owner before
                Set<UUID> previousPermissions = lastKnownPermissions.getOrDefault(shopPos, new HashSet<>());
                // Eviction fires only on a transition: the renter was in the previous snapshot and
                // is missing now. A renter who never had edit rights never triggers it. Neither
                // does the first check after startup, because the map starts empty.
                if (previousPermissions.contains(renterUUID)) {
                    LOGGER.info("[Co-Owner Removal] Detected that renter " + shop.renterName + 
                        " has been removed from co-owner permissions for shop '" + shop.name + "'");
                    
                    // Evict the renter
                    evictRenterForPermissionRemoval(server, shop);
                }
            }
            
            // Update last known permissions
            lastKnownPermissions.put(shopPos, currentPermissions);
        }
    }
    
    /**
     * Get the current list of co-owners for this claim
     */
    private static Set<UUID> getCurrentCoOwners(Claim claim) {
        Set<UUID> coOwners = new HashSet<>();
        
        try {
            // Try to access playerGroups field
            Field playerGroupsField = claim.getClass().getDeclaredField("playerGroups");
            playerGroupsField.setAccessible(true);
            // This cast is unchecked. The values are only ever inspected through reflection.
            Map<UUID, Object> playerGroups = (Map<UUID, Object>) playerGroupsField.get(claim);
            
            if (playerGroups != null) {
                for (UUID playerUUID : playerGroups.keySet()) {
                    Object playerGroup = playerGroups.get(playerUUID);
                    
                    // Try to check if this player is a co-owner through canEdit()
                    try {
                        // getMethod finds public methods only, including inherited ones.
                        Method canEditMethod = playerGroup.getClass().getMethod("canEdit");
                        Boolean canEdit = (Boolean) canEditMethod.invoke(playerGroup);
                        if (canEdit != null && canEdit) {
                            coOwners.add(playerUUID);
                        }
                    } catch (Exception e) {
                        // Method doesn't exist or couldn't be invoked, try alternative
                        try {
                            // This fallback is reached only when canEdit is absent or its call
                            // throws. A canEdit that returns false does not get here.
                            Method canEditAllMethod = playerGroup.getClass().getMethod("canEditAllClaims");
                            Boolean canEditAll = (Boolean) canEditAllMethod.invoke(playerGroup);
                            if (canEditAll != null && canEditAll) {
                                coOwners.add(playerUUID);
                            }
                        } catch (Exception e2) {
                            // Neither method works, skip this player
                        }
                    }
                }
            }
        } catch (Exception e) {
            // If we can't access playerGroups, just return empty set
            // This means removal detection won't work, but at least no crashes
            LOGGER.debug("Could not access claim player groups: " + e.getMessage());
        }
        
        // The set is empty when reflection fails. The caller then treats the claim as having no
        // co-owners.
        return coOwners;
    }
    
    /**
     * Evict a renter who has been removed from co-owner status
     */
    private static void evictRenterForPermissionRemoval(MinecraftServer server, RentalShopData shop) {
        try {
            // The name is read before clearRenter so the log line below can still show it.
            String renterName = shop.renterName;
            
            // Clear the renter
            shop.clearRenter();
            
            // Remove from tracking
            lastKnownPermissions.remove(shop.getPosition());
            
            // Save data
            AdminCommands.saveData(server.method_30002());
            
            LOGGER.info("[Co-Owner Removal Eviction] Renter " + renterName + 
                " has been evicted from shop '" + shop.name + "' because they were removed from co-owner permissions!");
            
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so a failure on one shop does not stop the loop
            // over the remaining shops.
            LOGGER.error("Error evicting renter for permission removal in shop '" + shop.name + "': " + e.getMessage());
        }
    }
}

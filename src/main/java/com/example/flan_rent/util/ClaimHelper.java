package com.example.flan_rent.util;

import io.github.flemmli97.flan.claim.Claim;
import io.github.flemmli97.flan.claim.ClaimStorage;

import net.minecraft.class_2338;
import net.minecraft.class_3218;

/**
 * Helper class for Flan claim operations with subclaim support.
 * Provides unified claim retrieval that prioritizes subclaims over main claims.
 */
public class ClaimHelper {

    /**
     * Get the claim or subclaim at a specific position in a ServerLevel.
     * This method prioritizes subclaims over main claims - if a position is in both,
     * it returns the subclaim.
     *
     * @param serverLevel The server level
     * @param pos The position to check
     * @return The claim or subclaim at that position, or null if no claim exists
     */
    public static Claim getClaimOrSubclaim(class_3218 serverLevel, class_2338 pos) {
        // Flan's getClaimAt yields the main claim. Subclaims are looked up inside it, so without a
        // main claim there can be no subclaim.
        ClaimStorage claimStorage = ClaimStorage.get(serverLevel);
        Claim mainClaim = claimStorage.getClaimAt(pos);
        if (mainClaim == null) {
            return null;
        }

        // Check if there's a subclaim at this position
        Claim subclaim = mainClaim.getSubClaim(pos);
        // A subclaim takes precedence, so callers get the smallest claim covering the position.
        if (subclaim != null) {
            return subclaim; // Subclaim takes priority
        }

        return mainClaim; // Fall back to main claim
    }

    /**
     * Get the main claim at a position (ignoring subclaims).
     *
     * @param serverLevel The server level
     * @param pos The position to check
     * @return The main claim at that position, or null if not found
     */
    public static Claim getMainClaim(class_3218 serverLevel, class_2338 pos) {
        // This ignores subclaims, even when the position lies inside one.
        ClaimStorage claimStorage = ClaimStorage.get(serverLevel);
        return claimStorage.getClaimAt(pos);
    }

    /**
     * Get a subclaim at a specific position (if one exists).
     *
     * @param serverLevel The server level
     * @param pos The position to check
     * @return The subclaim at that position, or null if no subclaim exists
     */
    public static Claim getSubclaim(class_3218 serverLevel, class_2338 pos) {
        // With no main claim there is nothing to search for subclaims, so null is returned
        // straight away.
        Claim mainClaim = getMainClaim(serverLevel, pos);
        if (mainClaim == null) {
            return null;
        }
        return mainClaim.getSubClaim(pos);
    }

    /**
     * Check if a position is within a subclaim.
     *
     * @param serverLevel The server level
     * @param pos The position to check
     * @return true if the position is in a subclaim
     */
    public static boolean isInSubclaim(class_3218 serverLevel, class_2338 pos) {
        // This is true only when a main claim exists and a subclaim of it covers the position.
        return getSubclaim(serverLevel, pos) != null;
    }
}

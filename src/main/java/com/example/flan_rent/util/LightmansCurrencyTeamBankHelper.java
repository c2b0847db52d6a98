package com.example.flan_rent.util;

import io.github.lightman314.lightmanscurrency.api.teams.ITeam;
import io.github.lightman314.lightmanscurrency.api.teams.TeamAPI;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1657;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for Lightman's Currency Team Bank integration
 * Provides methods to access and validate team bank accounts
 */
public class LightmansCurrencyTeamBankHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");

    /**
     * Validates that a player has access to use a specific team bank
     * 
     * @param player The player attempting access
     * @param teamID The team ID to check
     * @param isRenter Whether this check is for the renter (regular member) or owner (admin)
     * @return true if player has valid access
     */
    public static boolean validateTeamBankAccess(class_1657 player, long teamID, boolean isRenter) {
        try {
            ITeam team = TeamAPI.getApi().GetTeam(false, teamID);
            if (team == null) {
                LOGGER.warn("Team {} does not exist", teamID);
                return false;
            }

            if (!team.hasBankAccount()) {
                LOGGER.warn("Team {} does not have a bank account", teamID);
                return false;
            }

            // Renters only need membership. Owners pass if they are an admin by id or the owner by
            // player object.
            if (isRenter) {
                // Regular member check
                if (!team.isMember(player.method_5667())) {
                    LOGGER.debug("Player {} is not a member of team {}", 
                        player.method_5477().getString(), teamID);
                    return false;
                }
            } else {
                // Admin/Owner check
                if (!team.isAdmin(player.method_5667()) && !team.isOwner(player)) {
                    LOGGER.debug("Player {} is not an admin/owner of team {}", 
                        player.method_5477().getString(), teamID);
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            // Any exception from the team API denies access instead of propagating.
            LOGGER.error("Error validating team bank access for player {} on team {}", 
                player.method_5477().getString(), teamID, e);
            return false;
        }
    }

    /**
     * Parses a team ID from a string
     * Accepts either raw numeric ID: "123"
     * Or prefixed format: "team:123"
     * Returns -1 if invalid format
     */
    public static long parseTeamID(String teamIdentifier) {
        try {
            if (teamIdentifier.startsWith("team:")) {
                // The "team:" prefix is 5 characters, so "team:123" parses the remaining "123".
                // Surrounding spaces or other text give -1. A literal "-1" is indistinguishable
                // from invalid input.
                return Long.parseLong(teamIdentifier.substring(5));
            }
            return Long.parseLong(teamIdentifier);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Tries to find a team by name (case-insensitive)
     * Returns -1 if no team matches
     */
    public static long findTeamByName(String teamName) {
        try {
            // The first team whose name matches ignoring case wins. Its bank account is not
            // checked here.
            for (ITeam team : TeamAPI.getApi().GetAllTeams(false)) {
                if (team.getName().equalsIgnoreCase(teamName)) {
                    return team.getID();
                }
            }
            return -1;
        } catch (Exception e) {
            LOGGER.error("Error finding team by name '{}': {}", teamName, e.getMessage());
            // Errors return the same -1 as "no match", so callers cannot tell them apart.
            return -1;
        }
    }

    /**
     * Gets all available team names
     * Returns a list of team names available
     */
    public static List<String> getAllTeamNames() {
        // The list is created outside the try. A failure mid-iteration returns the names gathered
        // so far, never null.
        List<String> teamNames = new ArrayList<>();
        
        try {
            for (ITeam team : TeamAPI.getApi().GetAllTeams(false)) {
                teamNames.add(team.getName());
            }
        } catch (Exception e) {
            LOGGER.error("Error getting team names: {}", e.getMessage());
        }
        
        return teamNames;
    }

    /**
     * Gets information about a team's bank for logging purposes
     */
    public static String getTeamBankDescription(long teamID) {
        try {
            ITeam team = TeamAPI.getApi().GetTeam(false, teamID);
            if (team == null) {
                // Returns null both for an unknown team and on error. The bank account is not
                // checked.
                return null;
            }
            return "Team Bank: " + team.getName() + " (ID: " + teamID + ")";
        } catch (Exception e) {
            LOGGER.error("Error getting team bank description for team {}", teamID, e);
            return null;
        }
    }

    /**
     * Checks if a team has a bank account
     */
    public static boolean teamHasBankAccount(long teamID) {
        try {
            ITeam team = TeamAPI.getApi().GetTeam(false, teamID);
            // Returns false for a missing team, a team without a bank account, or an error.
            return team != null && team.hasBankAccount();
        } catch (Exception e) {
            LOGGER.error("Error checking if team {} has bank account", teamID, e);
            return false;
        }
    }

    /**
     * Validates that a player can use a team bank as source for incoming money
     */
    public static boolean canAccessTeamBankAsSource(class_1657 player, long teamID) {
        try {
            ITeam team = TeamAPI.getApi().GetTeam(false, teamID);
            if (team == null || !team.hasBankAccount()) {
                return false;
            }

            // This check and the target check are identical. Unlike validateTeamBankAccess, both
            // leave the decision to canAccessBankAccount.
            return team.canAccessBankAccount(player);
        } catch (Exception e) {
            LOGGER.error("Error checking team bank source access for player {} on team {}", 
                player.method_5477().getString(), teamID, e);
            return false;
        }
    }

    /**
     * Validates that a player can use a team bank as target for payments
     */
    public static boolean canAccessTeamBankAsTarget(class_1657 player, long teamID) {
        try {
            ITeam team = TeamAPI.getApi().GetTeam(false, teamID);
            if (team == null || !team.hasBankAccount()) {
                return false;
            }

            return team.canAccessBankAccount(player);
        } catch (Exception e) {
            LOGGER.error("Error checking team bank target access for player {} on team {}", 
                player.method_5477().getString(), teamID, e);
            return false;
        }
    }

    /**
     * Represents either a player UUID or a team ID
     */
    public static class BankAccount {
        public enum Type {
            PLAYER,
            TEAM
        }

        public Type type;
        /**
         * TEAM values are boxed Longs from lookupBankAccount. PLAYER values are whatever
         * method_5667 returns.
         */
        public Object value; // UUID for player, Long for team ID

        public BankAccount(Type type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * Looks up a bank account by name - checks both team names and player names
     * Returns BankAccount if found, null otherwise
     * Handles both:
     * - TeamName (team names with a bank account, case-insensitive)
     * - PlayerName (online players only)
     */
    public static BankAccount lookupBankAccount(String bankName, MinecraftServer server) {
        // First, try as a team name (case-insensitive)
        long teamID = findTeamByName(bankName);
        // Team names win over player names, so a team sharing an online player's name shadows that
        // player. The -1 sentinel is rejected here. A matching team without a bank account falls
        // through to the player search.
        if (teamID >= 0 && teamHasBankAccount(teamID)) {
            return new BankAccount(BankAccount.Type.TEAM, teamID);
        }

        // Next, try as an online player name
        try {
            List<class_3222> playerList = server.method_3760().method_14571();

            for (class_3222 player : playerList) {
                // Only online players are matched, by display name ignoring case. The first match
                // is returned.
                if (player.method_5477().getString().equalsIgnoreCase(bankName)) {
                    return new BankAccount(BankAccount.Type.PLAYER, player.method_5667());
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error looking up player '{}' for bank account", bankName, e);
        }

        // Returns null when nothing matches or the player lookup threw.
        return null;
    }
}

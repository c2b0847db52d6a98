package com.example.flan_rent.events;

import com.example.flan_rent.CurrencyModCompat;
import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.PendingPaymentData;
import com.example.flan_rent.data.RentalShopData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles player logins to process pending rental payments.
 * When a renter with pending payments comes online, the rent is deducted from the renter
 * and credited to the shop's target account.
 */
public class PlayerLoginListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");

    // Track players who have already been processed to avoid duplicate processing
    private static final Set<UUID> processedPlayers = new HashSet<>();

    /**
     * Called once per server tick. Checks for newly logged-in players and processes their pending payments.
     */
    public static void onServerTick(MinecraftServer server) {
        try {
            // A player who has left is forgotten, so each login is handled once.
            processedPlayers.removeIf(uuid -> server.method_3760().method_14602(uuid) == null);

            // Get all online players
            for (class_3222 player : server.method_3760().method_14571()) {
                UUID playerUUID = player.method_5667();

                // Skip if we've already processed this player
                if (processedPlayers.contains(playerUUID)) {
                    continue;
                }

                // Mark as processed
                processedPlayers.add(playerUUID);

                // Check if player has pending payments
                List<PendingPaymentData.PendingPaymentEntry> pendingPayments = AdminCommands.getPendingPayments(playerUUID);

                if (pendingPayments != null && !pendingPayments.isEmpty()) {
                    LOGGER.info("Processing " + pendingPayments.size() + " pending payments for player " +
                        player.method_5477().getString() + " (" + playerUUID + ")");

                    // Only payments that returned true are counted. For example, successful
                    // payments of 150 and 200 give a total of 350.
                    long totalProcessed = 0;
                    int successfulPayments = 0;

                    // The queue is cleared first and the loop runs over the detached list, so
                    // settled payments leave it and unsettled ones are queued again once each.
                    AdminCommands.clearPendingPayments(playerUUID);

                    // Process each pending payment
                    for (PendingPaymentData.PendingPaymentEntry payment : pendingPayments) {
                        if (processPendingPayment(server, playerUUID, payment, player.method_5477().getString())) {
                            totalProcessed += payment.amount;
                            successfulPayments++;
                        }
                    }

                    if (successfulPayments > 0) {
                        LOGGER.info("Successfully processed " + successfulPayments + " pending payments for " +
                            player.method_5477().getString() + ", total amount: " + totalProcessed);
                    }
                }
            }
        } catch (Throwable e) {
            // Throwable is caught so nothing escapes the tick. Players marked before the failure
            // stay marked.
            LOGGER.error("Error processing player logins: " + e.getMessage(), e);
        }
    }

    /**
     * Called when server starts. Clears processed players set to allow re-processing on server reload.
     */
    public static void onServerStarted() {
        // Emptying the set lets players who are already online be processed again on the next
        // tick.
        processedPlayers.clear();
    }

    /**
     * Process a single pending payment
     * @return true if successfully processed, false otherwise
     */
    private static boolean processPendingPayment(MinecraftServer server, UUID renterUUID,
                                                 PendingPaymentData.PendingPaymentEntry payment, String playerName) {
        // Find the shop associated with this payment
        RentalShopData shop = AdminCommands.rentalShops.get(payment.plotName);

        // A payment for a missing shop is dropped, not re-queued.
        if (shop == null) {
            LOGGER.warn("Could not find shop '" + payment.plotName + "' for processing pending payment for " +
                renterUUID + ". Shop may have been deleted. Payment discarded.");
            return false;
        }

        // CRITICAL: Verify the renter is still the same as when rental was created
        // This prevents charging a new renter for a previous renter's rental
        UUID currentRenterUUID = shop.getRenterUUID();
        if (currentRenterUUID == null) {
            LOGGER.warn("Shop '" + payment.plotName + "' no longer has a renter. Payment discarded.");
            return false;
        }

        // The payer must still be the shop's renter. Otherwise the payment is dropped rather than
        // charged to the new renter.
        if (!renterUUID.equals(currentRenterUUID)) {
            LOGGER.warn("Renter mismatch for shop '" + payment.plotName + "': expected " +
                renterUUID + ", but shop is now assigned to " + currentRenterUUID +
                ". Payment discarded (new renter responsible).");
            return false;
        }

        // Get target account UUID
        UUID targetAccountUUID = shop.getTargetBankAccountUUID();
        if (targetAccountUUID == null) {
            LOGGER.warn("Shop '" + payment.plotName + "' has no target account configured. Payment will be retried later.");
            // Re-add the pending payment if we can't process it yet
            AdminCommands.addPendingPayment(renterUUID, payment.plotName, payment.amount);
            return false;
        }

        long rentAmount = payment.amount;

        try {
            // Deduct from renter's account
            boolean renterUsesTeamBank = shop.renterTeamID >= 0;
            boolean deductionSuccessful = false;

            if (renterUsesTeamBank) {
                deductionSuccessful = AdminCommands.deductFromTeamBank(server, shop.renterTeamID,
                    rentAmount, shop.lightmansCoinType);
            } else {
                deductionSuccessful = AdminCommands.deductFromPlayerBank(server, renterUUID,
                    rentAmount, shop.lightmansCoinType);
            }

            if (deductionSuccessful) {
                // Handle self-transfer check
                boolean selfTransferToSamePlayer = !renterUsesTeamBank && renterUUID.equals(targetAccountUUID);

                // Add to target account
                boolean depositSuccessful = false;
                if (selfTransferToSamePlayer) {
                    // If renter == target (self-transfer), treat it as success since money is already deducted
                    // This creates a money sink when someone rents their own shop
                    depositSuccessful = true;
                    LOGGER.warn("Self-transfer detected for pending payment on shop '" + payment.plotName + "' (" +
                        renterUUID + "). Treating as money sink.");
                } else if (shop.lightmansCurrencyTeamID >= 0) {
                    // Target account is a team
                    depositSuccessful = AdminCommands.addToTeamBank(server, shop.lightmansCurrencyTeamID,
                        rentAmount, shop.lightmansCoinType);
                } else {
                    // Target account is a player
                    depositSuccessful = AdminCommands.addToPlayerBank(server, targetAccountUUID,
                        rentAmount, shop.lightmansCoinType);
                }

                // The transaction record, collection time and missed-rent reset are all persisted
                // by the single saveData call below.
                if (depositSuccessful) {
                    // Get currency type from lightmansCoinType
                    String currency = getCurrencyType(shop.lightmansCoinType);

                    // Record this transaction
                    shop.recordTransaction(renterUUID, playerName, rentAmount, "CHARGE", currency);

                    // Mark rent as collected with current time
                    shop.markRentCollected();

                    // Reset missed rents counter since payment was successful
                    shop.resetMissedRents();

                    // Save data to persist the rent collection timestamp
                    AdminCommands.saveData(server.method_30002());

                    LOGGER.info("Processed pending payment from " + playerName + ": " +
                        rentAmount + " for shop '" + payment.plotName + "'");

                    return true;
                } else {
                    // Deposit failed - refund the renter
                    LOGGER.warn("Failed to add pending payment to target account for shop '" + payment.plotName +
                        "', refunding renter...");

                    // Refund the amount
                    if (renterUsesTeamBank) {
                        // The result of the refund is not checked.
                        AdminCommands.addToTeamBank(server, shop.renterTeamID,
                            rentAmount, shop.lightmansCoinType);
                    } else {
                        AdminCommands.addToPlayerBank(server, renterUUID, rentAmount, shop.lightmansCoinType);
                    }

                    return false;
                }
            } else {
                LOGGER.warn("Could not deduct pending payment from " + playerName + " for shop '" +
                    payment.plotName + "': insufficient funds");
                // Re-add to pending if deduction failed
                AdminCommands.addPendingPayment(renterUUID, payment.plotName, rentAmount);
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("Error processing pending payment for " + playerName + " from shop '" +
                payment.plotName + "': " + e.getMessage());
            // The stack trace goes to standard error as well as the logged message.
            e.printStackTrace();
            // Re-add to pending on error
            AdminCommands.addPendingPayment(renterUUID, payment.plotName, rentAmount);
            return false;
        }
    }
    
    /**
     * Get currency type string from lightmansCoinType
     */
    private static String getCurrencyType(String lightmansCoinType) {
        // With no coin type, the label follows the loaded currency mod: COBBLEDOLLARS for
        // CobbleDollars, DOLLARS for Impactor, and SPURS otherwise.
        if (lightmansCoinType == null) {
            CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
            if (currencyMod == CurrencyModCompat.CurrencyMod.COBBLEDOLLARS) {
                return "COBBLEDOLLARS";
            } else if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
                return "DOLLARS";
            } else {
                return "SPURS";
            }
        } else if (lightmansCoinType.contains("coin")) {
            return "COINS";
        } else {
            return "COINS";
        }
    }
}

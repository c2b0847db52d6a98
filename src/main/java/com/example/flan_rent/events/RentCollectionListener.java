package com.example.flan_rent.events;

import com.example.flan_rent.CurrencyModCompat;
import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.PendingPaymentData;
import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.util.ClaimHelper;

import io.github.flemmli97.flan.claim.Claim;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event listener for automatic rent collection
 * Collects rent from renters for rental shops when it is due
 * Also evicts renters after missed rent payments
 */
public class RentCollectionListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    private static long lastCollectionCheckTime = 0;
    private static final long CHECK_INTERVAL_MS = 60000; // Check every minute

    /**
     * Called when the server has fully started
     * Collects all overdue rent payments immediately
     */
    public static void onServerStarted(MinecraftServer server) {
        LOGGER.info("[Flan Rent] Server started - processing overdue rent collections");
        int collected = 0;

        // Only rented shops with a positive rent are considered. Pending payments are not
        // processed here; the first tick handles them.
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            if (shop.rentCost > 0 && shop.renterUUID != null) {
                // Check if rent is due
                if (shop.isRentDue()) {
                    if (collectRent(server, shop)) {
                        collected++;
                    }
                }
            }
        }

        if (collected > 0) {
            LOGGER.info("[Flan Rent] Processed " + collected + " overdue rent collections on server start");
        }
    }

    /**
     * Called every tick to check if any rent needs to be collected
     */
    public static void onServerTick(MinecraftServer server) {
        long currentTime = System.currentTimeMillis();

        // Only check periodically (every minute)
        if (currentTime - lastCollectionCheckTime < CHECK_INTERVAL_MS) {
            return;
        }
        lastCollectionCheckTime = currentTime;

        // Iterate through all rental shops
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            if (shop.rentCost > 0 && shop.renterUUID != null) {
                // Check if rent is due
                if (shop.isRentDue()) {
                    collectRent(server, shop);
                }
            }
        }

        processPendingPayments(server);
    }

    /**
     * Process pending payments - Deposit to target rent bank if player has sufficient balance
     * Checks pending payments on every periodic check to auto-deposit when funds are available
     */
    private static void processPendingPayments(MinecraftServer server) {
        List<String> processedPlayers = new ArrayList<>();

        for (Map.Entry<String, List<PendingPaymentData.PendingPaymentEntry>> entry : AdminCommands.pendingPayments.entrySet()) {
            String playerUUIDString = entry.getKey();
            List<PendingPaymentData.PendingPaymentEntry> payments = entry.getValue();

            if (payments == null || payments.isEmpty()) {
                continue;
            }

            // Map keys must be UUID strings; a malformed key throws IllegalArgumentException,
            // which nothing here catches.
            UUID playerUUID = UUID.fromString(playerUUIDString);
            List<PendingPaymentData.PendingPaymentEntry> stillPending = new ArrayList<>();

            for (PendingPaymentData.PendingPaymentEntry payment : payments) {
                // Entries for shops that no longer exist are dropped rather than kept. This is
                // what lets a player's queue drain to empty.
                RentalShopData shop = AdminCommands.rentalShops.get(payment.plotName);
                if (shop == null) {
                    LOGGER.warn("Shop '" + payment.plotName + "' not found during pending payment processing. Payment discarded.");
                    continue;
                }

                // Only the current renter's debt is honoured. A queued payment from a previous
                // renter of the same plot is discarded, not charged.
                if (!playerUUID.equals(shop.getRenterUUID())) {
                    LOGGER.info("Renter mismatch for shop '" + payment.plotName + "'. Payment discarded (new renter or evicted).");
                    continue;
                }

                UUID targetAccountUUID = shop.getTargetBankAccountUUID();
                // Unlike a missing shop, a missing target account keeps the payment queued, so it
                // can be retried once an account is set.
                if (targetAccountUUID == null) {
                    LOGGER.debug("Shop '" + payment.plotName + "' has no target account. Keeping payment pending.");
                    stillPending.add(payment);
                    continue;
                }

                // Pending payments are always drawn from the renter's personal bank, even when the
                // renter pays rent from a team bank. The renter is refunded if the deposit to the
                // target fails.
                if (deductFromPlayerBank(server, playerUUID, payment.amount, shop.lightmansCoinType)) {
                    if (shop.lightmansCurrencyTeamID >= 0
                            ? AdminCommands.addToTeamBank(server, shop.lightmansCurrencyTeamID, payment.amount, shop.lightmansCoinType)
                            : addToPlayerBank(server, targetAccountUUID, payment.amount, shop.lightmansCoinType)) {
                        shop.markRentCollected();
                        shop.resetMissedRents();
                        String currency = getCurrencyType(shop.lightmansCoinType);
                        shop.recordTransaction(playerUUID, shop.renterName, payment.amount, "CHARGE", currency);
                        LOGGER.info("Auto-processed pending payment for " + shop.renterName + ": " + payment.amount + " for shop '" + payment.plotName + "'");
                    } else {
                        LOGGER.warn("Failed to deposit pending rent to target for shop '" + payment.plotName + "'. Refunding and keeping pending.");
                        addToPlayerBank(server, playerUUID, payment.amount, shop.lightmansCoinType);
                        stillPending.add(payment);
                    }
                } else {
                    stillPending.add(payment);
                }
            }

            if (stillPending.isEmpty()) {
                processedPlayers.add(playerUUIDString);
            } else {
                // A partially settled queue is replaced by only the entries that still failed.
                // Settled entries are not retried.
                AdminCommands.pendingPayments.put(playerUUIDString, stillPending);
            }
        }

        // Empty queues are removed only after the loop, so the entry set is not structurally
        // changed while it is being iterated.
        for (String playerUUIDString : processedPlayers) {
            AdminCommands.pendingPayments.remove(playerUUIDString);
        }

        // Data is saved only when at least one player's queue emptied completely.
        if (!processedPlayers.isEmpty()) {
            AdminCommands.saveData(server.method_30002());
        }
    }

    /**
     * Collect rent from a specific shop
     */
    private static boolean collectRent(MinecraftServer server, RentalShopData shop) {
        try {
            UUID renterUUID = shop.getRenterUUID();
            if (renterUUID == null) {
                return false;
            }

            // Calculate rent amount
            long rentAmount = shop.rentCost;
            String rentDescription = "daily rent";

            // If renter has missed payments, charge double
            if (shop.missedRents >= 1) {
                rentAmount = shop.rentCost * 2;
                rentDescription = "double rent (missed payment + current day)";
            }

            // Determine if renter uses team bank or personal account
            boolean renterUsesTeamBank = (shop.renterTeamID >= 0);
            boolean deductionSuccessful = false;

            // Try to deduct from renter's account
            if (renterUsesTeamBank) {
                deductionSuccessful = AdminCommands.deductFromTeamBank(server, shop.renterTeamID, rentAmount, shop.lightmansCoinType);
            } else {
                deductionSuccessful = deductFromPlayerBank(server, renterUUID, rentAmount, shop.lightmansCoinType);
            }

            // Handle deduction result
            if (deductionSuccessful) {
                // Special handling for administrator-owned rental shops
                // When rent is collected from an administrator-owned shop, the currency is "deleted"
                // (permanently removed from circulation as a money sink)
                if (shop.isAdminClaimed) {
                    shop.markRentCollected();
                    shop.resetMissedRents();
                    String currency = getCurrencyType(shop.lightmansCoinType);
                    shop.recordTransaction(renterUUID, shop.renterName, rentAmount, "CHARGE", currency);
                    AdminCommands.saveData(server.method_30002());
                    LOGGER.info("Collected " + formatAmountForDisplay(rentAmount) +
                            " " + rentDescription + " from " + shop.renterName + " for admin shop '" + shop.name +
                            "' (deleted as money sink)");
                    return true;
                }

                // Get target account for regular (player/team owned) shops
                UUID targetAccountUUID = shop.getTargetBankAccountUUID();
                if (targetAccountUUID == null) {
                    LOGGER.warn("Rental shop '" + shop.name + "' has no target bank account configured");
                    return false;
                }

                // Self-transfer failsafe: if renter and target are the same personal account, treat as money sink.
                // If the owner is the team, we DEFINITELY DO NOT want to delete money, even if the leader is the renter.
                boolean selfTransferToSamePlayer = !renterUsesTeamBank && (shop.lightmansCurrencyTeamID < 0)
                        && renterUUID.equals(targetAccountUUID);
                boolean depositSuccessful = false;
                if (selfTransferToSamePlayer) {
                    // Nothing is deposited, so the deducted rent is removed from circulation, just
                    // as for admin shops.
                    depositSuccessful = true;
                    LOGGER.warn("Self-transfer detected while collecting rent for shop '" + shop.name + "' (" + renterUUID + "). Treating as money sink.");
                } else if (shop.lightmansCurrencyTeamID >= 0) {
                    depositSuccessful = AdminCommands.addToTeamBank(server, shop.lightmansCurrencyTeamID, rentAmount, shop.lightmansCoinType);
                } else {
                    depositSuccessful = addToPlayerBank(server, targetAccountUUID, rentAmount, shop.lightmansCoinType);
                }

                if (depositSuccessful) {
                    shop.markRentCollected();
                    shop.resetMissedRents();
                    String currency = getCurrencyType(shop.lightmansCoinType);
                    shop.recordTransaction(renterUUID, shop.renterName, rentAmount, "CHARGE", currency);
                    AdminCommands.saveData(server.method_30002());
                    String targetType = (shop.lightmansCurrencyTeamID >= 0) ? "team bank" : "player account";
                    LOGGER.info("Collected " + formatAmountForDisplay(rentAmount) +
                            " " + rentDescription + " from " + shop.renterName + " for shop '" + shop.name + "' into " + targetType);
                    return true;
                } else {
                    // The refund goes back to whichever account was debited. The missed-payment
                    // count is not changed and nothing is queued, so the next due check will try
                    // again.
                    LOGGER.warn("Failed to add rent to target account for shop '" + shop.name + "', refunding renter");
                    if (renterUsesTeamBank) {
                        AdminCommands.addToTeamBank(server, shop.renterTeamID, rentAmount, shop.lightmansCoinType);
                    } else {
                        addToPlayerBank(server, renterUUID, rentAmount, shop.lightmansCoinType);
                    }
                    return false;
                }
            } else {
                // Deduction failed - handle missed payment and potential eviction
                shop.incrementMissedRents();
                shop.markRentCollected();
                AdminCommands.addPendingPayment(renterUUID, shop.name, rentAmount);
                LOGGER.info("Renter " + shop.renterName + " cannot pay " + formatAmountForDisplay(rentAmount) +
                        " " + rentDescription + " for shop '" + shop.name + "' (Missed payments: " + shop.missedRents + "). Payment queued.");

                // Check if renter should be evicted
                if (shop.shouldBeEvicted()) {
                    // evictRenter saves data itself, so the save below is only needed when the
                    // renter stays.
                    evictRenter(server, shop);
                    return false;
                }

                // Save the missed payment count
                AdminCommands.saveData(server.method_30002());
                return false;
            }

        } catch (Exception e) {
            LOGGER.error("Error collecting rent for shop '" + shop.name + "': " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Evict a renter from a rental shop due to missed rent payments
     */
    private static void evictRenter(MinecraftServer server, RentalShopData shop) {
        try {
            UUID renterUUID = shop.getRenterUUID();
            String renterName = shop.renterName;

            // Remove renter from the subclaim
            class_3218 serverLevel = server.method_30002();
            // If no claim is found, the renter is still cleared from the shop data; only the group
            // removal is skipped.
            Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());

            if (claim != null && renterUUID != null) {
                claim.setPlayerGroup(renterUUID, null, false); // Remove renter from all groups
            }

            // Clear renter info from shop data
            shop.clearRenter();
            // Data is saved before the map marker update, so a failure there does not lose the
            // eviction.
            AdminCommands.saveData(serverLevel);

            BlueMapEventListener.onShopStatusChanged(shop, serverLevel);

            LOGGER.info("[EVICTION] Renter " + renterName + " has been evicted from shop '" + shop.name + "' due to 2 missed rent payments!");
        } catch (Exception e) {
            LOGGER.error("Error evicting renter for shop '" + shop.name + "': " + e.getMessage());
        }
    }

    /**
     * Deduct amount from player's bank account
     */
    private static boolean deductFromPlayerBank(MinecraftServer server, UUID playerUUID, long amount, String lightmansCoinType) {
        return AdminCommands.deductFromPlayerBank(server, playerUUID, amount, lightmansCoinType);
    }

    private static boolean addToPlayerBank(MinecraftServer server, UUID playerUUID, long amount, String lightmansCoinType) {
        return AdminCommands.addToPlayerBank(server, playerUUID, amount, lightmansCoinType);
    }

    /**
     * Helper to get currency type display name for logging
     */
    private static String getCurrencyType(String lightmansCoinType) {
        return AdminCommands.getCurrencyType(lightmansCoinType);
    }

    private static String getCurrencyUnitLabel() {
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        return switch (currencyMod) {
            case LIGHTMANS_CURRENCY -> "Coins";
            case CREATE_NUMISMATICS -> "Spurs";
            case COBBLEDOLLARS -> "CobbleDollars";
            case IMPACTOR -> "Dollars";
            default -> "Currency";
        };
    }

    private static String formatAmountForDisplay(long amount) {
        CurrencyModCompat.CurrencyMod mod = CurrencyModCompat.getLoadedCurrencyMod();
        if (mod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
            // Impactor amounts are stored in cents, so 1234 is shown as "$12.34". Locale.US forces
            // a dot as the decimal separator.
            return String.format(Locale.US, "$%.2f", amount / 100.0);
        }
        return amount + " " + getCurrencyUnitLabel();
    }

}

/*
 * Mutable record of one rental shop, kept in public fields that Gson serialises directly. It
 * stores the position as three ints, the renter, shop creator and target bank account as UUID
 * strings that getters parse back leniently, and epoch-millisecond timestamps that drive a fixed
 * one-day rent cycle. Rent state moves through markRentCollected, incrementMissedRents and
 * resetMissedRents, and shouldBeEvicted becomes true at two missed rents. Each event passed to
 * recordTransaction is appended to the transactions list.
 */
package com.example.flan_rent.data;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2338;

public class RentalShopData {
    public String name;
    /**
     * Kept as separate ints rather than the position object; getPosition builds a new object from
     * them on each call.
     */
    public int posX, posY, posZ;
    public String renterUUID;
    public String renterName;
    /**
     * Epoch milliseconds; until the first collection it also marks the start of the first rent
     * period.
     */
    public long createdDate;
    public long purchasePrice;
    public long rentCost;
    /**
     * Epoch milliseconds of the last collection, with 0 meaning never; isRentDue and both date
     * formatters branch on that 0.
     */
    public long lastRentCollectionDate;
    public String targetBankAccountUUID;
    /**
     * The team bank rent is paid into; -1 marks "no team". Every constructor sets it.
     */
    public long lightmansCurrencyTeamID;
    /**
     * The team bank the renter pays rent from; -1 means the renter's own bank. A new renter starts
     * at -1.
     */
    public long renterTeamID = -1;
    public List<RentTransaction> transactions;
    /**
     * Count of missed rents; shouldBeEvicted is true from 2, and clearRenter and resetMissedRents
     * set it back to 0.
     */
    public int missedRents;
    public boolean isAdminClaimed;
    public String shopCreatorUUID;
    /**
     * When this is null at load time and the matching currency mod is active,
     * RentalShopDataManager fills in a default coin type.
     */
    public String lightmansCoinType;
    /**
     * Only the no-argument constructor gives this a default; the positional constructors leave it
     * null, and RentalShopDataManager fills a null in when loading.
     */
    public String dimension;
    public boolean impactorCentsMigrated;

    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; the product is computed in int and fits well below
     * Integer.MAX_VALUE.
     */
    private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000;

    /**
     * Creates an unrented, admin-claimed shop with no price and no rent; lightmansCoinType is not
     * assigned here, so it starts null as in the other constructors.
     */
    public RentalShopData(String name, class_2338 position, long createdDate) {
        this.name = name;
        this.posX = position.method_10263();
        this.posY = position.method_10264();
        this.posZ = position.method_10260();
        this.createdDate = createdDate;
        this.renterUUID = null;
        this.renterName = null;
        this.purchasePrice = 0;
        this.rentCost = 0;
        this.lastRentCollectionDate = 0;
        this.targetBankAccountUUID = null;
        this.lightmansCurrencyTeamID = -1;
        this.transactions = new ArrayList<>();
        this.missedRents = 0;
        this.isAdminClaimed = true;
        this.shopCreatorUUID = null;
        this.impactorCentsMigrated = false;
    }

    public RentalShopData(String name, class_2338 position, long createdDate, long purchasePrice, long rentCost) {
        this.name = name;
        this.posX = position.method_10263();
        this.posY = position.method_10264();
        this.posZ = position.method_10260();
        this.createdDate = createdDate;
        this.renterUUID = null;
        this.renterName = null;
        this.purchasePrice = purchasePrice;
        this.rentCost = rentCost;
        this.lastRentCollectionDate = 0;
        this.targetBankAccountUUID = null;
        this.lightmansCurrencyTeamID = -1;
        this.transactions = new ArrayList<>();
        this.missedRents = 0;
        this.isAdminClaimed = true;
        this.shopCreatorUUID = null;
        this.lightmansCoinType = null;
        this.impactorCentsMigrated = false;
    }

    public RentalShopData(String name, class_2338 position, long createdDate, long purchasePrice, long rentCost,
            String targetBankAccountUUID) {
        this.name = name;
        this.posX = position.method_10263();
        this.posY = position.method_10264();
        this.posZ = position.method_10260();
        this.createdDate = createdDate;
        this.renterUUID = null;
        this.renterName = null;
        this.purchasePrice = purchasePrice;
        this.rentCost = rentCost;
        this.lastRentCollectionDate = 0;
        this.targetBankAccountUUID = targetBankAccountUUID;
        this.lightmansCurrencyTeamID = -1;
        this.transactions = new ArrayList<>();
        this.missedRents = 0;
        this.isAdminClaimed = true;
        this.shopCreatorUUID = null;
        this.lightmansCoinType = null;
        this.impactorCentsMigrated = false;
    }

    public RentalShopData(String name, class_2338 position, long createdDate, long purchasePrice, long rentCost,
            String targetBankAccountUUID, String lightmansCoinType) {
        this.name = name;
        this.posX = position.method_10263();
        this.posY = position.method_10264();
        this.posZ = position.method_10260();
        this.createdDate = createdDate;
        this.renterUUID = null;
        this.renterName = null;
        this.purchasePrice = purchasePrice;
        this.rentCost = rentCost;
        this.lastRentCollectionDate = 0;
        this.targetBankAccountUUID = targetBankAccountUUID;
        this.lightmansCurrencyTeamID = -1;
        this.transactions = new ArrayList<>();
        this.missedRents = 0;
        this.isAdminClaimed = true;
        this.shopCreatorUUID = null;
        this.lightmansCoinType = lightmansCoinType;
        this.impactorCentsMigrated = false;
    }

    /**
     * Gson uses this constructor when reading, so these values stand in for any key absent from
     * the stored JSON; for example, a record without a dimension key gets the default dimension.
     * renterTeamID is -1 from its initialiser.
     */
    public RentalShopData() {
        this.transactions = new ArrayList<>();
        this.missedRents = 0;
        this.isAdminClaimed = true;
        this.shopCreatorUUID = null;
        this.lightmansCoinType = null;
        this.lightmansCurrencyTeamID = -1;
        this.dimension = "minecraft:overworld";
        this.impactorCentsMigrated = false;
    }

    public class_2338 getPosition() {
        return new class_2338(posX, posY, posZ);
    }

    /**
     * Returns null both when unset and when the stored string is not a valid UUID, never throwing.
     */
    public UUID getRenterUUID() {
        if (renterUUID == null)
            return null;
        try {
            return UUID.fromString(renterUUID);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Resets renterTeamID to -1, so a team bank picked by an earlier renter does not carry over;
     * missedRents and lastRentCollectionDate are left untouched.
     */
    public void setRenter(UUID uuid, String name) {
        this.renterUUID = uuid != null ? uuid.toString() : null;
        this.renterName = name;
        this.renterTeamID = -1;
    }

    /**
     * Also clears the missed-rent count and the renter's team bank so the next renter starts clean.
     * lastRentCollectionDate is left as it is.
     */
    public void clearRenter() {
        this.renterUUID = null;
        this.renterName = null;
        this.missedRents = 0;
        this.renterTeamID = -1;
    }

    /**
     * Uses the machine's default time zone, so the same stored value can print differently on
     * hosts set to other zones.
     */
    public String getFormattedCreatedDate() {
        LocalDateTime dateTime = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(createdDate),
                ZoneId.systemDefault());
        return dateTime.format(dateFormatter);
    }

    /**
     * Due once a full day has passed since the last collection, or since createdDate before any
     * collection; a shop with no rent or no renter is never due. For example, a collection at
     * 1,000,000 ms and a current time of 87,400,000 ms give exactly 86,400,000 ms elapsed, so rent
     * is due.
     */
    public boolean isRentDue() {
        if (rentCost <= 0)
            return false;
        if (renterUUID == null) {
            return false;
        }

        // Before the first collection the period counts from createdDate, not from when the renter
        // was set.
        if (lastRentCollectionDate == 0) {
            long currentTime = System.currentTimeMillis();
            long timeSinceClaim = currentTime - createdDate;
            return timeSinceClaim >= ONE_DAY_MS;
        }

        long currentTime = System.currentTimeMillis();
        long timeSinceLastCollection = currentTime - lastRentCollectionDate;

        return timeSinceLastCollection >= ONE_DAY_MS;
    }

    /**
     * Stamps the current time, which starts a new one-day period; missedRents is not changed.
     */
    public void markRentCollected() {
        this.lastRentCollectionDate = System.currentTimeMillis();
    }

    /**
     * A null, empty or malformed value all read as no account.
     */
    public UUID getTargetBankAccountUUID() {
        if (targetBankAccountUUID == null || targetBankAccountUUID.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(targetBankAccountUUID);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setTargetBankAccount(UUID uuid) {
        this.targetBankAccountUUID = uuid != null ? uuid.toString() : null;
    }

    public void recordTransaction(UUID playerUUID, String playerName, long amount, String type) {
        recordTransaction(playerUUID, playerName, amount, type, "spurs");
    }

    public void recordTransaction(UUID playerUUID, String playerName, long amount, String type,
            String currency) {
        // Covers a record whose JSON holds an explicit null for transactions, which replaces the
        // list the constructor created.
        if (this.transactions == null) {
            this.transactions = new ArrayList<>();
        }
        // The shop's name at this moment goes into the transaction, so a later rename does not
        // alter earlier records.
        this.transactions.add(new RentTransaction(playerUUID, playerName, amount, this.name, type, currency));
    }

    /**
     * Returns a new list, so callers can change it without touching the shop's history. playerUUID
     * must not be null because equals is called on it; entries with a null player UUID are simply
     * not matched.
     */
    public List<RentTransaction> getPlayerTransactions(UUID playerUUID) {
        if (transactions == null) {
            return new ArrayList<>();
        }

        List<RentTransaction> playerTransactions = new ArrayList<>();
        for (RentTransaction t : transactions) {
            if (playerUUID.equals(t.getPlayerUUID())) {
                playerTransactions.add(t);
            }
        }
        return playerTransactions;
    }

    public void incrementMissedRents() {
        this.missedRents++;
    }

    public void resetMissedRents() {
        this.missedRents = 0;
    }

    /**
     * For example, two incrementMissedRents calls from zero make this true, and resetMissedRents
     * or clearRenter makes it false again.
     */
    public boolean shouldBeEvicted() {
        return missedRents >= 2;
    }

    public UUID getShopCreatorUUID() {
        if (shopCreatorUUID == null) {
            return null;
        }
        try {
            return UUID.fromString(shopCreatorUUID);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setShopCreator(UUID uuid) {
        this.shopCreatorUUID = uuid != null ? uuid.toString() : null;
    }

    public void setAdminClaimed(boolean adminClaimed) {
        this.isAdminClaimed = adminClaimed;
    }

    /**
     * One day after the last collection, or after createdDate before the first; a collection at
     * epoch 1,000,000 ms prints the instant at 87,400,000 ms in the default zone.
     */
    public String getFormattedNextRentDueDate() {
        if (lastRentCollectionDate == 0) {
            long nextDueTime = createdDate + ONE_DAY_MS;
            LocalDateTime dateTime = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(nextDueTime),
                    ZoneId.systemDefault());
            return dateTime.format(dateFormatter);
        }
        long nextDueTime = lastRentCollectionDate + ONE_DAY_MS;
        LocalDateTime dateTime = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(nextDueTime),
                ZoneId.systemDefault());
        return dateTime.format(dateFormatter);
    }

    /**
     * Returns the literal "Never" rather than formatting the epoch start that 0 would give.
     */
    public String getFormattedLastRentPaymentDate() {
        if (lastRentCollectionDate == 0) {
            return "Never";
        }
        LocalDateTime dateTime = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(lastRentCollectionDate),
                ZoneId.systemDefault());
        return dateTime.format(dateFormatter);
    }

    /**
     * True from one missed rent, while eviction needs two.
     */
    public boolean isBehindOnPayments() {
        return missedRents > 0;
    }

    public int getMissedRentCount() {
        return missedRents;
    }
}

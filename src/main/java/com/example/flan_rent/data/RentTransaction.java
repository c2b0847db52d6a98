package com.example.flan_rent.data;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

/**
 * One money movement on a rental shop, saved by Gson inside rental_shops.json. The UUID is kept
 * as a string so it serialises as plain text.
 */
public class RentTransaction {
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public String playerUUID;
    public String playerName;
    public long amount;
    public String shopName;
    public String type;
    public String currency;
    public long timestamp;

    public RentTransaction(UUID playerUUID, String playerName, long amount, String shopName, String type,
            String currency) {
        this.playerUUID = playerUUID != null ? playerUUID.toString() : null;
        this.playerName = playerName;
        this.amount = amount;
        this.shopName = shopName;
        this.type = type;
        this.currency = currency;
        this.timestamp = System.currentTimeMillis();
    }

    public UUID getPlayerUUID() {
        return playerUUID != null ? UUID.fromString(playerUUID) : null;
    }

    /**
     * Formatted like RentalShopData's dates, in the server's default time zone.
     */
    public String getFormattedTimestamp() {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault()).format(dateFormatter);
    }
}

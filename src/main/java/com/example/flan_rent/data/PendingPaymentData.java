package com.example.flan_rent.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The document PendingPaymentDataManager reads and writes: each player's queue of unpaid rent,
 * keyed by the player's UUID string.
 */
public class PendingPaymentData {
    public Map<String, List<PendingPaymentEntry>> paymentQueues = new HashMap<>();

    /**
     * One unpaid rent charge for one plot.
     */
    public static class PendingPaymentEntry {
        public String playerUUID;
        public String plotName;
        public long amount;

        public PendingPaymentEntry(String playerUUID, String plotName, long amount) {
            this.playerUUID = playerUUID;
            this.plotName = plotName;
            this.amount = amount;
        }
    }
}

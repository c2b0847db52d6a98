/*
 * Reads and writes the pending-payment queues, a map from string keys to lists of entries, as one
 * pretty-printed JSON document in pending_payments.json inside a flan_rent_data folder relative to
 * the working directory. Both directions go through a PendingPaymentData wrapper whose
 * paymentQueues field holds the map, and getDataDirectory tries to create the folder before
 * either. Loading does not throw: a missing, empty or unreadable file yields a new empty map.
 */
package com.example.flan_rent.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_3218;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PendingPaymentDataManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    private static final String DATA_FOLDER = "flan_rent_data";
    private static final String PENDING_PAYMENTS_FILE = "pending_payments.json";
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * On success the map Gson built is handed back directly, so changes by the caller affect that
     * object and nothing else until the next save.
     */
    public static Map<String, List<PendingPaymentData.PendingPaymentEntry>> loadPendingPayments(class_3218 serverLevel) {
        try {
            File dataDir = getDataDirectory(serverLevel);
            File file = new File(dataDir, PENDING_PAYMENTS_FILE);

            if (!file.exists()) {
                LOGGER.info("No pending payments file found, starting with empty queue");
                return new HashMap<>();
            }

            try (FileReader reader = new FileReader(file)) {
                PendingPaymentData data = gson.fromJson(reader, PendingPaymentData.class);

                // A null result covers an empty file; a null paymentQueues covers a document
                // without that key.
                if (data == null || data.paymentQueues == null) {
                    return new HashMap<>();
                }

                // size() counts map keys, so the logged number is how many queues there are, not
                // how many entries they hold.
                LOGGER.info("Loaded " + data.paymentQueues.size() + " pending payment entries from disk");
                return data.paymentQueues;
            }
        } catch (Exception e) {
            LOGGER.error("Error loading pending payments: " + e.getMessage());
            e.printStackTrace();
            return new HashMap<>();
        }
    }

    public static void savePendingPayments(Map<String, List<PendingPaymentData.PendingPaymentEntry>> payments,
            class_3218 serverLevel) {
        try {
            File dataDir = getDataDirectory(serverLevel);

            // getDataDirectory has already tried to create the folder; if it is still missing,
            // this returns without writing anything.
            if (!dataDir.exists()) {
                if (!dataDir.mkdirs()) {
                    LOGGER.error("Failed to create flan_rent_data directory at: " + dataDir.getAbsolutePath());
                    return;
                }
            }

            File file = new File(dataDir, PENDING_PAYMENTS_FILE);

            PendingPaymentData data = new PendingPaymentData();
            data.paymentQueues = payments;

            try (FileWriter writer = new FileWriter(file)) {
                gson.toJson(data, writer);
            }

            LOGGER.debug("Saved " + payments.size() + " pending payment entries to disk");
        } catch (Exception e) {
            LOGGER.error("Error saving pending payments: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Resolves the folder against the working directory. A failed create is only logged, and the
     * File is returned anyway, so callers must handle a folder that does not exist.
     */
    private static File getDataDirectory(class_3218 serverLevel) {
        Path dataPath = Paths.get(DATA_FOLDER);
        File dataDir = dataPath.toFile();

        if (!dataDir.exists()) {
            try {
                Files.createDirectories(dataPath);
                LOGGER.info("Created flan_rent_data directory");
            } catch (Exception e) {
                LOGGER.error("Failed to create flan_rent_data directory: " + e.getMessage());
            }
        }

        return dataDir;
    }
}

/*
 * Checks what the mod does on its own, with no player command behind it: moving two old config
 * files into one at start, ignoring a config that is not valid JSON, loading saved plots 200 ticks
 * after start with cent prices converted, dropping a plot whose claim is gone, evicting a renter
 * who is no longer trusted, and keeping plots and pending payments over a restart. Each test opens
 * its own TestServer in try-with-resources, sometimes two in a row. Files written before a start,
 * or read after a close, show what the mod reads and saves.
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the server does by itself: start, loading, orphaned plots, co-owner removal, restarts. */
class ServerTasksTest {
    /** alice owns a claim at 0..15 and stands in it; bob is online. The stand-ins keep no claims over a restart. */
    private static final String[] WORLD = {"join alice 5 64 5", "claim alice 0 0 15 15", "join bob 5 64 5"};

    /**
     * Servers are not started here, because some tests must write files before the start or start
     * twice.
     */
    @BeforeEach
    void cleanFolder() throws Exception {
        TestServer.cleanWorkingDirectory();
    }

    @Test
    void startMigratesTheTwoOldConfigFiles() throws Exception {
        Path dir = Files.createDirectories(Path.of("config/flan_rent"));
        Files.writeString(dir.resolve("currency_config.json"), "{\"currency_preference\": \"lightmanscurrency\"}");
        Files.writeString(dir.resolve("bluemap_config.json"), "{\"bluemap_enabled\": false}");
        // Both currency mods are loaded, so the migrated "lightmanscurrency" preference can
        // actually be used.
        try (TestServer server = new TestServer("numismatics,lightmanscurrency")) {
            assertTrue(server.run("/flanrentadmin currency").contains("Loaded Mod: §fLIGHTMANS_CURRENCY"));
            assertTrue(server.run("/flanrentadmin bluemap check").contains("Status: §cDisabled"));
        }
        // After close, both old files are gone and config.json holds the values they carried.
        assertFalse(Files.exists(dir.resolve("currency_config.json")) || Files.exists(dir.resolve("bluemap_config.json")));
        String config = Files.readString(dir.resolve("config.json"));
        assertTrue(config.contains("\"lightmanscurrency\"") && config.contains("\"bluemap_enabled\": false"), config);
    }

    @Test
    void aConfigFileThatIsNotValidJsonLeavesTheDefaults() throws Exception {
        Path dir = Files.createDirectories(Path.of("config/flan_rent"));
        // The closing brace is missing. The shown preference stays numismatics, not the file's
        // "auto".
        Files.writeString(dir.resolve("config.json"), "{\"currency_preference\": \"auto\"");
        try (TestServer server = new TestServer("numismatics")) {
            assertTrue(server.run("/flanrentadmin currency").contains("Current Preference: §fnumismatics"));
        }
    }

    @Test
    void savedPlotsLoad200TicksAfterStartWithCentPricesTurnedToWholeUnits() throws Exception {
        Files.createDirectories(Path.of("flan_rent_data"));
        // 25050 comes out as 251 and 249 as 2. That fits dividing by 100 and rounding to nearest
        // with halves up: 250.50 gives 251 and 2.49 gives 2.
        Files.writeString(Path.of("flan_rent_data/rental_shops.json"), "[{\"name\": \"old\", \"posX\": 5, \"posY\": 64, \"posZ\": 5,"
                + " \"purchasePrice\": 25050, \"rentCost\": 249, \"impactorCentsMigrated\": true, \"isAdminClaimed\": true}]");
        try (TestServer server = new TestServer("numismatics")) {
            server.run(WORLD);
            // After 199 ticks nothing is loaded yet; the single tick on the next line makes 200
            // and brings the plot in.
            assertTrue(server.run("tick 199", "/flanrentadmin list").contains("No rental plots exist"));
            String info = server.run("tick", "/flanrentadmin info old");
            assertTrue(info.contains("Purchase Price: §e251 Spurs") && info.contains("Rent Cost: §e2 Spurs"), info);
        }
        // After close, the saved file holds the converted price.
        assertTrue(Files.readString(Path.of("flan_rent_data/rental_shops.json")).contains("\"purchasePrice\": 251"));
    }

    @Test
    void aPlotWhoseClaimWasDeletedIsRemoved() throws Exception {
        try (TestServer server = new TestServer("numismatics")) {
            server.run(WORLD);
            server.run("tick 200", "alice: /flanrent create shop1 100 10", "tick 2");
            assertTrue(server.run("/flanrentadmin list").contains("shop1"));
            // Removes the claim under the plot. Two ticks later the plot is gone too.
            server.run("unclaim 5 5", "tick 2");
            assertTrue(server.run("/flanrentadmin list").contains("No rental plots exist"));
        }
    }

    @Test
    void aRenterRemovedFromTheCoOwnersIsEvicted() throws Exception {
        try (TestServer server = new TestServer("numismatics")) {
            server.run(WORLD);
            server.run("join carol 5 64 5", "tick 200", "alice: /flanrent create shop1 100 10", "/flanrentadmin set renter shop1 bob");
            // Zeroing the listeners' last-check times makes both wall-clock intervals count as
            // elapsed, so the following tick runs both checks. This first round runs before anyone
            // is untrusted.
            server.intervalsPassed();
            server.run("tick");
            server.run("untrust carol 5 5");
            server.intervalsPassed();
            server.run("tick");
            // The message is shown if the assert fails: carol's removal must leave bob as renter.
            assertTrue(server.run("/flanrentadmin info shop1").contains("Renter: §fbob"), "another player's removal does not evict");
            server.run("untrust bob 5 5");
            server.intervalsPassed();
            server.run("tick");
            assertTrue(server.run("/flanrentadmin info shop1").contains("Renter: §fNone"));
        }
    }

    @Test
    void plotsAndPendingPaymentsSurviveARestart() throws Exception {
        try (TestServer server = new TestServer("numismatics")) {
            server.run(WORLD);
            server.run("tick 200", "alice: /flanrent create shop1 100 10", "/flanrentadmin set renter shop1 bob",
                    "/flanrentadmin debug charge shop1");
        }
        try (TestServer server = new TestServer("numismatics")) {
            // The host does not keep claims over a restart, so the claim is made again before the
            // 200-tick load finds the plot.
            server.run("claim alice 0 0 15 15", "tick 200");
            String payments = server.run("/flanrentadmin checkpayments bob");
            // The debug charge from the first run, 10 Spurs against bob, is still pending after
            // the restart.
            assertTrue(payments.contains("Plot: §eshop1 §f- Amount: §e10 Spurs"), payments);
            server.run("/flanrentadmin remove shop1");
        }
        // Removing the plot leaves bob's pending payment in the saved file.
        assertTrue(Files.readString(Path.of("flan_rent_data/pending_payments.json")).contains("\"plotName\": \"shop1\""));
    }
}

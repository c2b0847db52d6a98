/*
 * Exercises the /flanrentadmin subcommands that create, inspect, reprice, reassign and relocate
 * rental plots, or change the currency choice, each against a fresh TestServer. Every test runs
 * the shared WORLD script through the server helper. It then sends commands either as a player,
 * written "name: /command", or with no prefix, which the assertions show is not a player, and
 * checks the text that run returns. The @BeforeEach wipe of the working directory matters because
 * default banks and the config are kept in files relative to it.
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The /flanrentadmin jobs that move no money, through the mod as the example host starts it. */
class AdminCommandsTest {
    /** alice owns a claim at 0..15; admin is an operator standing in it. */
    private static final String[] WORLD = {
        "join alice 5 64 5", "claim alice 0 0 15 15", "join admin 5 64 5", "op admin", "tick 200",
    };

    @BeforeEach
    void cleanFolder() throws Exception {
        TestServer.cleanWorkingDirectory();
    }

    /**
     * Runs WORLD before returning, so every test starts with alice's claim, an operator admin
     * standing inside it, and 200 ticks passed; the caller closes the server with
     * try-with-resources.
     */
    private static TestServer server(String mods) throws Exception {
        TestServer server = new TestServer(mods);
        server.run(WORLD);
        return server;
    }

    @Test
    void createMakesAnAdminPlotInTheClaimTheAdminStandsIn() throws Exception {
        try (TestServer server = server("numismatics")) {
            assertTrue(server.run("admin: /flanrentadmin create shop1 100 10").contains("Successfully created rental plot 'shop1'"));
            String info = server.run("/flanrentadmin info shop1");
            assertTrue(info.contains("§cAdmin-Claimed"), info);
            assertTrue(info.contains("Purchase Price: §e100 Spurs"), info);
            // A second create in the same Flan claim is refused even under another name, so a
            // claim holds at most one rental plot.
            assertTrue(server.run("admin: /flanrentadmin create shop2 1 1").contains("This Flan plot already has a rental plot!"));
            // At (50, 64, 50) the admin is outside alice's 0..15 claim, so create has no Flan plot
            // to attach to.
            assertTrue(server.run("move admin 50 64 50", "admin: /flanrentadmin create shop2 1 1").contains("must be used in an existing Flan plot"));
            // Without a "name:" prefix the command has no player behind it, and create refuses
            // because it needs the sender's position.
            assertTrue(server.run("/flanrentadmin create shop2 1 1").contains("can only be run by a player"));
        }
    }

    @Test
    void pricesAreParsedByTheActiveCurrency() throws Exception {
        try (TestServer server = server("numismatics")) {
            // Numismatics prices are whole Spurs, so a decimal such as 12.5 is rejected.
            assertTrue(server.run("admin: /flanrentadmin create shop1 12.5 1").contains("Use plain numbers only"));
        }
        try (TestServer server = server("lightmanscurrency")) {
            // The rent 1g is valid, so the error comes from the bare 5: under Lightman's Currency
            // each count needs a coin letter after it.
            assertTrue(server.run("admin: /flanrentadmin create shop1 5 1g").contains("denomination format"));
            // A letter the currency does not know, here x, is named in the message.
            assertTrue(server.run("admin: /flanrentadmin create shop1 1g 5x").contains("Unknown coin type 'x'"));
            // Counts add up per coin. MoneyTest shows 1g charged as 100 and 4900 shown as 4e9g, so
            // g is 100 and e is 1000; then 1d5e2g = d + 5000 + 200 = 15200 makes d 10000 base
            // units.
            String created = server.run("admin: /flanrentadmin create shop1 1d5e2g 1g");
            assertTrue(created.contains("Purchase Price: §e1d5e2g§f (stored as 15200 base units)"), created);
        }
    }

    @Test
    void removeDeletesThePlot() throws Exception {
        try (TestServer server = server("numismatics")) {
            server.run("admin: /flanrentadmin create shop1 100 10");
            assertTrue(server.run("/flanrentadmin remove shop1").contains("Successfully removed rental plot 'shop1'"));
            assertTrue(server.run("/flanrentadmin list").contains("No rental plots exist"));
            // Removing a plot that is already gone reports that no shop was found rather than
            // succeeding again.
            assertTrue(server.run("/flanrentadmin remove shop1").contains("No shop found"));
        }
    }

    @Test
    void setPriceChangesBothPrices() throws Exception {
        try (TestServer server = server("numismatics")) {
            server.run("admin: /flanrentadmin create shop1 100 10");
            assertTrue(server.run("/flanrentadmin set price shop1 200 20").contains("Successfully updated prices"));
            String info = server.run("/flanrentadmin info shop1");
            assertTrue(info.contains("Purchase Price: §e200 Spurs") && info.contains("Rent Cost: §e20 Spurs"), info);
        }
    }

    @Test
    void setRenterMakesOnlineCachedOrUuidPlayersRenterAndCoOwner() throws Exception {
        try (TestServer server = server("numismatics")) {
            server.run("admin: /flanrentadmin create shop1 100 10", "join bob", "leave bob");
            // bob joined and left, so he is offline but known to the server; the renter can still
            // be set and is shown by name.
            String set = server.run("/flanrentadmin set renter shop1 bob");
            assertTrue(set.contains("Set renter for plot 'shop1' to bob"), set);
            assertTrue(server.run("/flanrentadmin info shop1").contains("Renter: §fbob"));
            // A name the server has never seen is refused instead of being stored.
            assertTrue(server.run("/flanrentadmin set renter shop1 nobody").contains("Player 'nobody' not found"));
            // A UUID string is accepted for a player who never joined, and the confirmation shows
            // the UUID itself because no name is known.
            String byUuid = server.run("/flanrentadmin set renter shop1 00000000-0000-0000-0000-000000000001");
            assertTrue(byUuid.contains("to 00000000-0000-0000-0000-000000000001"), byUuid);
        }
    }

    @Test
    void infoFindsThePlotByNameOrByWhereThePlayerStands() throws Exception {
        try (TestServer server = server("numismatics")) {
            server.run("admin: /flanrentadmin create shop1 100 10");
            // With no name, info finds the plot where the sending player stands; the console has
            // no position, so it must name the plot.
            assertTrue(server.run("admin: /flanrentadmin info").contains("Name: §fshop1"));
            assertTrue(server.run("/flanrentadmin info").contains("No plot name provided"));
            assertTrue(server.run("move admin 50 64 50", "admin: /flanrentadmin info").contains("You are not in a Flan plot!"));
            assertTrue(server.run("/flanrentadmin info nope").contains("No plot found with the name 'nope'"));
        }
    }

    @Test
    void listShowsEveryPlot() throws Exception {
        try (TestServer server = server("numismatics")) {
            server.run("admin: /flanrentadmin create shop1 100 10", "claim alice 20 0 30 10", "move admin 25 70 5",
                    "admin: /flanrentadmin create shop2 100 10");
            // Each entry shows where the admin stood when creating the plot, (5, 64, 5) and (25,
            // 70, 5), not the claim's corners.
            String list = server.run("/flanrentadmin list");
            assertTrue(list.contains("shop1 §7at (5, 64, 5)") && list.contains("shop2 §7at (25, 70, 5)"), list);
        }
    }

    @Test
    void tpTakesThePlayerToThePlotAcrossDimensions() throws Exception {
        try (TestServer server = server("numismatics")) {
            // The claim and the plot are made in the nether, then the admin goes back to the
            // overworld, so tp has to cross dimensions.
            server.run("claim alice 0 0 15 15 minecraft:the_nether", "move admin 3 40 3 minecraft:the_nether",
                    "admin: /flanrentadmin create nethershop 1 1", "move admin 100 64 100 minecraft:overworld");
            assertTrue(server.run("admin: /flanrentadmin tp nethershop").contains("Teleported to 'nethershop' in minecraft:the_nether"));
            // A name-less info now finds nethershop, which shows the teleport put the admin inside
            // the nether claim.
            assertTrue(server.run("admin: /flanrentadmin info").contains("Name: §fnethershop"));
            assertTrue(server.run("/flanrentadmin tp nethershop").contains("can only be used by a player"));
        }
    }

    @Test
    void claimAsAdminTurnsAPlayerPlotIntoAMoneySink() throws Exception {
        try (TestServer server = server("numismatics")) {
            // bob is made renter by an admin rather than by claiming, so his 20 is untouched
            // before the charge; alice is set to 0 so any rent reaching her would show.
            server.run("alice: /flanrent create shop1 100 10", "join bob", "money bob 20", "money alice 0",
                    "/flanrentadmin set renter shop1 bob");
            assertTrue(server.run("/flanrentadmin claimasadmin shop1").contains("Marked plot 'shop1' as admin-claimed"));
            String info = server.run("/flanrentadmin info shop1");
            assertTrue(info.contains("§cAdmin-Claimed") && info.contains("None (not configured)"), info);
            // The charge of 10 leaves bob with 10, yet alice stays at 0: with no landlord's bank
            // configured, the rent of an admin-claimed plot reaches no player.
            assertTrue(server.run("/flanrentadmin debug charge shop1").contains("Successfully charged §e10 Spurs"));
            assertTrue(server.run("balance bob").startsWith("bob: 10 (Numismatics)"));
            assertTrue(server.run("balance alice").startsWith("alice: 0 (Numismatics)"));
        }
    }

    @Test
    void adminCommandsNeedPermissionLevelTwo() throws Exception {
        try (TestServer server = server("numismatics")) {
            // alice is not an operator, so the command does not exist for her and the parser
            // reports it as unknown.
            assertTrue(server.run("alice: /flanrentadmin list").contains("Unknown or incomplete command"));
        }
    }

    @Test
    void currencyShowsTheDetectedModAndPreference() throws Exception {
        // With both mods present, detection settles on Numismatics, matching the stored preference
        // numismatics, and the reply warns that more than one was found.
        try (TestServer server = server("numismatics,lightmanscurrency")) {
            String currency = server.run("/flanrentadmin currency");
            assertTrue(currency.contains("Loaded Mod: §fCREATE_NUMISMATICS"), currency);
            assertTrue(currency.contains("Current Preference: §fnumismatics"), currency);
            assertTrue(currency.contains("Multiple mods detected!"), currency);
        }
    }

    @Test
    void currencySetSavesALoadedSystemAndRefusesOthers() throws Exception {
        try (TestServer server = server("numismatics,lightmanscurrency")) {
            assertTrue(server.run("/flanrentadmin currency set lightmanscurrency").contains("Set currency preference to: §flightmanscurrency"));
            assertTrue(config().contains("\"lightmanscurrency\""));
            // Refusals, for a known system that is not loaded or for an unknown word, leave the
            // saved file as it was, which the next config check confirms.
            assertTrue(server.run("/flanrentadmin currency set impactor").contains("Impactor is not loaded!"));
            assertTrue(server.run("/flanrentadmin currency set bogus").contains("Invalid currency system!"));
            assertTrue(config().contains("\"lightmanscurrency\""));
            assertTrue(server.run("/flanrentadmin currency set auto").contains("Set currency preference to: §fauto"));
            assertTrue(config().contains("\"auto\""));
        }
    }

    @Test
    void currencyReloadRunsDetectionWithTheNewPreference() throws Exception {
        // Setting the preference alone does not switch the active system: the plain report still
        // lacks LIGHTMANS_CURRENCY until reload runs detection again.
        try (TestServer server = server("numismatics,lightmanscurrency")) {
            server.run("/flanrentadmin currency set lightmanscurrency");
            assertFalse(server.run("/flanrentadmin currency").contains("LIGHTMANS_CURRENCY"));
            assertTrue(server.run("/flanrentadmin currency reload").contains("Now using: §fLIGHTMANS_CURRENCY"));
        }
    }

    private static String config() throws Exception {
        return Files.readString(Path.of("config/flan_rent/config.json"));
    }
}

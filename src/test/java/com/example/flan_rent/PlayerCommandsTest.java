/*
 * Checks the player-facing /flanrent subcommands through TestServer with Create Numismatics
 * loaded. Before each test, the working directory is emptied, a fresh server is started and WORLD
 * is run. Each test then feeds script lines to the server and asserts on the printed text. A line
 * of the form "name: /command" is typed by that player; the other lines drive the host. In create,
 * the first number is the purchase price and the second is the rent: bob pays 100 on claiming, and
 * one debug charge books 10.
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The /flanrent jobs, under Create Numismatics, through the mod as the example host starts it. */
class PlayerCommandsTest {
    /** alice owns a claim at 0..15 and stands in it; bob has 500 spurs. */
    private static final String[] WORLD = {
        "join alice 5 64 5", "claim alice 0 0 15 15", "join bob 5 64 5", "money bob 500", "money alice 0", "tick 200",
    };

    /**
     * One server per test. It is made in start and closed in stop, and each one gets a new class
     * loader, so no static state leaks between tests.
     */
    private TestServer server;

    @BeforeEach
    void start() throws Exception {
        // config/ and flan_rent_data/ outlive a server. Without this cleanup, plots or payments
        // saved by an earlier test would show up here.
        TestServer.cleanWorkingDirectory();
        server = new TestServer("numismatics");
        // WORLD ends with "tick 200" because saved plots load 200 ticks after start (see
        // ServerTasksTest). The tests' commands then run after that load.
        server.run(WORLD);
    }

    @org.junit.jupiter.api.AfterEach
    void stop() throws Exception {
        // Sends the host its "stop" line, then closes the class loader.
        server.close();
    }

    @Test
    void createTurnsTheLandlordsOwnClaimIntoAPlot() {
        String created = server.run("alice: /flanrent create shop1 100 10");
        assertTrue(created.contains("Successfully created rental plot 'shop1'!"), created);
        assertTrue(server.run("bob: /flanrent create shop2 1 1").contains("You must own this Flan plot"));
        assertTrue(server.run("move alice 50 64 50", "alice: /flanrent create shop2 1 1").contains("You must be in a Flan plot"));
        // The extra word "coins" matches no node in the dispatcher, so the dispatcher's own syntax
        // error is printed instead of a mod message.
        assertTrue(server.run("alice: /flanrent create shop2 1 1 coins").contains("Unknown or incomplete command"));
    }

    @Test
    void createAllowsOnePlotPerSubclaimAndNoMixingWithTheMainClaim() {
        // Splits alice's claim into the squares 0..7 and 8..15, and puts her at 2,2 in the first
        // one.
        server.run("subclaim 0 0 7 7", "subclaim 8 8 15 15", "move alice 2 64 2");
        assertTrue(server.run("alice: /flanrent create a 100 10").contains("Successfully created rental plot 'a'"));
        assertTrue(server.run("alice: /flanrent create b 100 10").contains("This Flan plot already has a rental plot!"));
        // The refused create must leave nothing behind: " b §7at" is how a plot named b appears in
        // the admin list.
        assertFalse(server.run("/flanrentadmin list").contains(" b §7at"));
        assertTrue(server.run("move alice 10 64 10", "alice: /flanrent create b 100 10").contains("Successfully created rental plot 'b'"));
        // Point 2,12 is inside the main claim but in neither subclaim: x=2 is outside 8..15 and
        // z=12 is outside 0..7. A plot there would belong to the main claim, which the subclaim
        // plots already divide.
        assertTrue(server.run("move alice 2 64 12", "alice: /flanrent create c 100 10").contains("cannot mix rental plots"));
    }

    @Test
    void infoShowsThePlotThePlayerStandsIn() {
        server.run("alice: /flanrent create shop1 100 10");
        String info = server.run("bob: /flanrent info");
        // bob neither owns nor rents the plot, yet info still shows it. The § codes are colour
        // codes and are part of the matched text.
        assertTrue(info.contains("Name: §fshop1") && info.contains("§aPlayer-Owned") && info.contains("Landlord's Bank: §a[Player] alice"), info);
        assertTrue(server.run("move bob 50 64 50", "bob: /flanrent info").contains("You are not in a Flan plot!"));
    }

    @Test
    void claimPaysThePurchasePriceAndMakesThePlayerRenterAndCoOwner() {
        server.run("alice: /flanrent create shop1 100 10");
        String claimed = server.run("bob: /flanrent claim");
        assertTrue(claimed.contains("Successfully claimed rental plot 'shop1'!"), claimed);
        // 500 - 100 = 400. The purchase price moves from bob's Numismatics balance.
        assertTrue(server.run("balance bob").startsWith("bob: 400 (Numismatics)"));
        assertTrue(server.run("/flanrentadmin info shop1").contains("Renter: §fbob"));
        // carol has enough money and stands in the plot, so the only reason left for refusal is
        // bob's claim.
        assertTrue(server.run("join carol 5 64 5", "money carol 500", "carol: /flanrent claim").contains("already been claimed by bob"));
    }

    @Test
    void claimIsRefusedOnAShortBalanceAndOnTheLandlordsOwnPlot() {
        server.run("alice: /flanrent create shop1 600 10");
        assertTrue(server.run("bob: /flanrent claim").contains("You don't have enough Spurs! Required: 600, You have: 500"));
        assertTrue(server.run("balance bob").startsWith("bob: 500 (Numismatics)"));
        assertTrue(server.run("alice: /flanrent claim").contains("You cannot claim your own plot!"));
    }

    @Test
    void unclaimGivesThePlotUp() {
        server.run("alice: /flanrent create shop1 100 10", "bob: /flanrent claim");
        // The landlord is not the renter, so alice cannot unclaim for bob.
        assertTrue(server.run("alice: /flanrent unclaim").contains("You are not the renter of this plot!"));
        assertTrue(server.run("bob: /flanrent unclaim").contains("Successfully unclaimed rental plot 'shop1'!"));
        assertTrue(server.run("/flanrentadmin info shop1").contains("Renter: §fNone"));
        // After the first unclaim the renter is None, so a second unclaim is refused rather than
        // repeated.
        assertTrue(server.run("bob: /flanrent unclaim").contains("This plot is not claimed!"));
    }

    @Test
    void myplotsListsTheRentedPlots() {
        assertTrue(server.run("bob: /flanrent myplots").contains("You have not claimed any rental shops."));
        server.run("alice: /flanrent create shop1 100 10", "bob: /flanrent claim");
        assertTrue(server.run("bob: /flanrent myplots").contains("shop1 §a[RENTING]"));
    }

    @Test
    void myrentalsListsTheLandlordsPlots() {
        server.run("alice: /flanrent create shop1 100 10");
        assertTrue(server.run("alice: /flanrent myrentals").contains("shop1 §c[VACANT]"));
        server.run("bob: /flanrent claim");
        assertTrue(server.run("alice: /flanrent myrentals").contains("shop1 §a[RENTED]"));
        assertTrue(server.run("bob: /flanrent myrentals").contains("You do not own any rental plots."));
    }

    @Test
    void historyListsThePlayersTransactionsNewestFirst() throws Exception {
        assertTrue(server.run("bob: /flanrent history").contains("You have no transaction history!"));
        server.run("alice: /flanrent create shop1 100 10", "bob: /flanrent claim");
        // The short pause keeps the purchase and the charge from sharing a clock reading, so their
        // order can be checked.
        Thread.sleep(5);
        server.run("/flanrentadmin debug charge shop1");
        String history = server.run("bob: /flanrent history");
        // "Newest first" means the later charge line must come before the purchase line.
        assertTrue(history.indexOf("CHARGE §7| §fshop1 §7| §e10 Spurs") < history.indexOf("PURCHASE §7| §fshop1 §7| §e100 Spurs"), history);
    }

    @Test
    void deleteRemovesAnUnrentedPlotOfItsCreatorOnly() {
        server.run("alice: /flanrent create shop1 100 10", "bob: /flanrent claim");
        // bob is still renting, so even the creator is refused.
        assertTrue(server.run("alice: /flanrent delete").contains("cannot delete a rental plot that is currently being rented"));
        server.run("bob: /flanrent unclaim");
        // The plot is vacant after the unclaim, so this refusal rests only on bob not being its
        // creator.
        assertTrue(server.run("bob: /flanrent delete").contains("You can only delete rental plots that you created!"));
        assertTrue(server.run("alice: /flanrent delete").contains("Successfully deleted rental plot 'shop1'."));
        assertTrue(server.run("/flanrentadmin list").contains("No rental plots exist"));
    }
}

/*
 * Checks the paths that move rent money. These are the admin debug charge, daily rent checks, and
 * settling queued payments on the rent check or at login. They also include the choice of bank for
 * landlords and renters, and the handling of Numismatics, Lightman's Currency, CobbleDollars and
 * Impactor. Most tests start from RENTED, where bob pays the purchase price of 100 to claim shop1,
 * so the money he is given first decides whether a later rent of 10 can be paid. A charge the
 * renter cannot cover is queued as a pending payment and counted as a miss; checkpayments reads
 * the queue back, and it survives a restart.
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs that move money through the Numismatics and Lightman's Currency stand-ins. */
class MoneyTest {
    /** alice owns a claim at 0..15 and rents it out as shop1 (rent 10) to bob. */
    private static final String[] RENTED = {
        "join alice 5 64 5", "claim alice 0 0 15 15", "join bob 5 64 5", "money alice 0", "tick 200",
        "alice: /flanrent create shop1 100 10", "bob: /flanrent claim",
    };

    /** Under Lightman's Currency: team builders (owner carol, member bob), shop1 (1g) set to bob by an admin. */
    private static final String[] TEAM_WORLD = {
        "join alice 5 64 5", "claim alice 0 0 15 15", "join bob 5 64 5", "join carol", "team builders carol bob",
        "tick 200", "alice: /flanrent create shop1 1g 1g",
    };

    /**
     * The wipe also removes flan_rent_data/default_banks.json, which PlayerDefaultBankManager
     * writes relative to the working directory, so a default bank set in one test can't leak into
     * the next; two servers inside one test share the folder.
     */
    @BeforeEach
    void cleanFolder() throws Exception {
        TestServer.cleanWorkingDirectory();
    }

    /** Under Numismatics, bob rents shop1 for 100 with the given money. */
    private static TestServer rented(int bobsMoney) throws Exception {
        return rented("numismatics", bobsMoney);
    }

    /**
     * bob's money is set before RENTED runs, so his balance less the 100 purchase price is what
     * rent can draw on: 150 leaves 50, while 100 leaves 0 and makes the first charge fail.
     */
    private static TestServer rented(String mods, int bobsMoney) throws Exception {
        TestServer server = new TestServer(mods);
        server.run("money bob " + bobsMoney);
        server.run(RENTED);
        return server;
    }

    @Test
    void debugChargePaysTheLandlord() throws Exception {
        try (TestServer server = rented(150)) {
            // bob's 150 less the purchase price leaves 50; one charge of 10 leaves him 40, and
            // alice, set to 0, receives 10.
            assertTrue(server.run("/flanrentadmin debug charge shop1").contains("Successfully charged §e10 Spurs §frent from bob"));
            assertTrue(server.run("balance alice").startsWith("alice: 10 (Numismatics)"));
            assertTrue(server.run("balance bob").startsWith("bob: 40 (Numismatics)"));
        }
    }

    @Test
    void debugChargeQueuesAPendingPaymentAndCountsAMissWhenTheRenterIsShort() throws Exception {
        try (TestServer server = rented(100)) {
            // With 100 bob has nothing left after the purchase, so the charge is queued, counted
            // as the first miss, and alice gets nothing.
            assertTrue(server.run("/flanrentadmin debug charge shop1").contains("Queued as missed payment #1"));
            assertTrue(server.run("/flanrentadmin info shop1").contains("Behind on Payments: Yes - 1 missed rent(s)"));
            assertTrue(server.run("balance alice").startsWith("alice: 0 (Numismatics)"));
        }
    }

    @Test
    void checkpaymentsListsARentersPendingPaymentsAndTotal() throws Exception {
        try (TestServer server = rented(100)) {
            // Two failed charges give two queue entries of 10, numbered from 1, and a total of 20;
            // alice, with no queue, gets a not-found line.
            server.run("/flanrentadmin debug charge shop1", "/flanrentadmin debug charge shop1");
            String payments = server.run("/flanrentadmin checkpayments bob");
            assertTrue(payments.contains("(2 payments)") && payments.contains("[2] §fPlot: §eshop1 §f- Amount: §e10 Spurs"), payments);
            assertTrue(payments.contains("Total pending: §e20 Spurs"), payments);
            assertTrue(server.run("/flanrentadmin checkpayments alice").contains("No pending payments found for player: alice"));
        }
    }

    @Test
    void underCobbleDollarsOnlineAndOfflineRentersAreChargedUntilShort() throws Exception {
        try (TestServer server = rented("cobbledollars", 120)) {
            // 120 less the purchase price of 100 leaves 20, and the first charge takes 10. After
            // both players leave, debug bank still reads bob's 10, and the helper then shows an
            // offline charge taking it (alice 20, bob 0) before the next one is queued.
            assertTrue(server.run("/flanrentadmin debug charge shop1").contains("Successfully charged §e10 CobbleDollars"));
            server.run("leave bob", "leave alice");
            assertTrue(server.run("/flanrentadmin debug bank bob").contains("Bank Balance: §e10 CobbleDollars"));
            chargePaidThenQueued(server, "10 CobbleDollars", "20 (CobbleDollars)", "0 (CobbleDollars)");
        }
    }

    @Test
    void underImpactorPricesInCentsMoveExactlyAndAShortWithdrawalIsQueued() throws Exception {
        try (TestServer server = new TestServer("impactor")) {
            // Impactor prices take cents: bob's 4 less 2.25 leaves 1.75; one rent of 1.50 leaves
            // 0.25 and gives alice 1.50, and the next 1.50 exceeds 0.25, so it is queued.
            server.run("join alice 5 64 5", "claim alice 0 0 15 15", "join bob 5 64 5", "money bob 4", "tick 200",
                    "alice: /flanrent create shop1 2.25 1.50", "bob: /flanrent claim");
            chargePaidThenQueued(server, "$1.50", "$1.50 (Impactor)", "$0.25 (Impactor)");
        }
    }

    @Test
    void underLightmansCurrencyClaimPaysFromTheBankAndAShortBankIsRefused() throws Exception {
        try (TestServer server = new TestServer("lightmanscurrency")) {
            // bob holds 1000 in emeralds and 5000 in coins; the 1g purchase price is paid as 100
            // coins, leaving 4900, shown as 4e9g, and the emeralds untouched.
            server.run("join alice 5 64 5", "claim alice 0 0 15 15", "join bob 5 64 5", "money bob 1000 emeralds",
                    "money bob 5000", "tick 200", "alice: /flanrent create shop1 1g 1i");
            String claimed = server.run("bob: /flanrent claim");
            assertTrue(claimed.contains("Successfully claimed rental plot 'shop1'") && claimed.contains("Deducted §e100 §fCoins"), claimed);
            assertTrue(server.run("/flanrentadmin debug bank bob").contains("Coin Balance: §e4e9g"), "paid in coins, not emeralds");
            assertTrue(server.run("/flanrentadmin info shop1").contains("Renter: §fbob"));
            // carol has 99 against a price of 100, so her claim is refused and her balance stays
            // exactly 99.
            server.run("bob: /flanrent unclaim", "join carol 5 64 5", "money carol 99");
            assertTrue(server.run("carol: /flanrent claim").contains("You don't have enough Coins! Required: 100, You have: 99"));
            assertEquals("carol: 99 (Lightman's Currency)", server.run("balance carol"));
        }
    }

    /** A charge of shop1 is paid, the next one is short and queued; then alice and bob hold what is given. */
    private static void chargePaidThenQueued(TestServer server, String charged, String alices, String bobs) {
        // Both charges run back to back on one plot, so the second shows that the first left the
        // renter short of another rent.
        assertTrue(server.run("/flanrentadmin debug charge shop1").contains("Successfully charged §e" + charged));
        assertTrue(server.run("/flanrentadmin debug charge shop1").contains("Queued as missed payment #1"));
        assertEquals("alice: " + alices, server.run("balance alice"));
        assertEquals("bob: " + bobs, server.run("balance bob"));
    }

    @Test
    void debugBankShowsBalancesOfPlayersAndTeams() throws Exception {
        try (TestServer server = new TestServer("numismatics")) {
            // A name that is neither a known player nor a team is refused.
            assertTrue(server.run("join bob", "money bob 400", "/flanrentadmin debug bank bob").contains("Bank Balance: §e400 Spurs"));
            assertTrue(server.run("/flanrentadmin debug bank nobody").contains("Player or team 'nobody' not found!"));
        }
        try (TestServer server = new TestServer("lightmanscurrency")) {
            // A team's bank is looked up by the team's name; 1500 coins shows as 1e5g.
            server.run("join carol", "team builders carol", "teammoney builders 1500");
            String team = server.run("/flanrentadmin debug bank builders");
            assertTrue(team.contains("Type: §fTeam Bank") && team.contains("Coin Balance: §e1e5g"), team);
        }
    }

    @Test
    void setBankPointsRentAtAnOnlinePlayerUnderNumismatics() throws Exception {
        try (TestServer server = rented(150)) {
            // Under Numismatics the landlord account must be an online player: carol is refused
            // before she joins and accepted after.
            assertTrue(server.run("/flanrentadmin set bank shop1 landlord carol").contains("Player 'carol' not found or is not online!"));
            server.run("join carol", "money carol 0");
            assertTrue(server.run("/flanrentadmin set bank shop1 landlord carol").contains("Set landlord rent collection account for plot 'shop1' to carol"));
            // The target type is only renter or landlord, so tenant is refused.
            assertTrue(server.run("/flanrentadmin set bank shop1 tenant carol").contains("Target type must be 'renter' or 'landlord'!"));
            server.run("/flanrentadmin debug charge shop1");
            assertTrue(server.run("balance carol").startsWith("carol: 10 (Numismatics)"));
        }
    }

    @Test
    void setBankToATeamMovesRentFromTheRentersBankIntoTheTeamsBank() throws Exception {
        try (TestServer server = new TestServer("lightmanscurrency")) {
            server.run(TEAM_WORLD);
            // Making bob renter by admin skips the purchase, so all of his 250 is for rent; the 1g
            // charge, 100 base units, goes to team builders and leaves bob 150.
            server.run("money bob 250", "/flanrentadmin set renter shop1 bob");
            assertTrue(server.run("/flanrentadmin set bank shop1 landlord builders").contains("to builders (Team)"));
            assertTrue(server.run("/flanrentadmin debug charge shop1").contains("Successfully charged §e1g"));
            assertEquals("Team builders: 100 (Lightman's Currency)", server.run("balance builders"));
            assertTrue(server.run("balance bob").endsWith("150 (Lightman's Currency)"));
        }
    }

    @Test
    void playerSetbankNeedsTeamMembershipForRentersAndAdminRightsForLandlords() throws Exception {
        try (TestServer server = new TestServer("lightmanscurrency")) {
            server.run(TEAM_WORLD);
            server.run("/flanrentadmin set renter shop1 bob");
            // A landlord must be an admin or owner of the team, which alice is not, while the
            // renter bob only needs membership. A landlord naming a player sets where rent goes,
            // and carol, neither landlord nor renter, is refused.
            assertTrue(server.run("alice: /flanrent setbank builders").contains("must be an admin or owner of this team"));
            String renterSet = server.run("bob: /flanrent setbank builders");
            assertTrue(renterSet.contains("rent source (money taken FROM)") && renterSet.contains("Team Bank: builders (ID: 0)"), renterSet);
            assertTrue(server.run("alice: /flanrent setbank bob").contains("rent destination (money goes TO):\n§ebob"));
            assertTrue(server.run("carol: /flanrent setbank builders").contains("must be the landlord or renter"));
        }
    }

    @Test
    void aRentersBankChoiceSetsWhereRentIsTakenFromAndLeavesTheLandlordsAccount() throws Exception {
        try (TestServer server = new TestServer("lightmanscurrency")) {
            server.run(TEAM_WORLD);
            server.run("/flanrentadmin set renter shop1 bob", "money bob 300", "teammoney builders 100");
            // A renter may pay only from his own bank or a team bank, so naming alice is refused.
            assertTrue(server.run("bob: /flanrent setbank alice").contains("you can only pay from your own bank or a team bank"));
            assertTrue(server.run("bob: /flanrent setbank builders").contains("rent source (money taken FROM)"));
            // The renter's choice leaves the landlord's bank at alice.
            assertTrue(server.run("/flanrentadmin info shop1").contains("Landlord's Bank: §a[Player] alice"));
            server.dayPassed("shop1");
            server.intervalsPassed();
            server.run("tick");
            // The day's rent of 1g, 100, is taken from the team's 100, leaving 0, while bob's 300
            // is untouched.
            assertEquals("Team builders: 0 (Lightman's Currency)", server.run("balance builders"));
            assertTrue(server.run("/flanrentadmin set bank shop1 renter carol").contains("'carol' is not the renter of 'shop1'"));
            assertTrue(server.run("/flanrentadmin set bank shop1 renter bob").contains("Set renter payment source for plot 'shop1' to bob"));
            // With the source back on bob, this charge moves 100 of his 300 to alice, who already
            // had 100 from the daily rent: 200 each.
            server.run("/flanrentadmin debug charge shop1");
            assertEquals("alice: 200 (Lightman's Currency)", server.run("balance alice"));
            assertEquals("bob: 200 (Lightman's Currency)", server.run("balance bob"));
        }
    }

    @Test
    void setdefaultbankIsTakenByCreateAndSurvivesARestart() throws Exception {
        try (TestServer server = new TestServer("lightmanscurrency")) {
            server.run(TEAM_WORLD);
            assertTrue(server.run("alice: /flanrent setdefaultbank nobody").contains("Bank account 'nobody' not found!"));
            // A default bank must name a known account; carol sets hers to her team.
            assertTrue(server.run("carol: /flanrent setdefaultbank builders").contains("Default bank set to: §ebuilders"));
        }
        try (TestServer server = new TestServer("lightmanscurrency")) {
            // After the restart carol's new plot takes builders as its landlord's bank without
            // naming it, because the choice was read back from the file in the working directory.
            server.run("join carol", "team builders carol", "claim carol 20 0 30 10", "move carol 25 64 5", "tick 200",
                    "carol: /flanrent create shop2 1g 1g coins");
            assertTrue(server.run("/flanrentadmin info shop2").contains("Landlord's Bank: §b[Team] builders"));
        }
    }

    @Test
    void dailyRentIsTakenWhenDueAndDoubledAfterAMiss() throws Exception {
        try (TestServer server = rented(100)) {
            // bob has 0 after the purchase, so day one's rent becomes a miss.
            server.dayPassed("shop1");
            server.intervalsPassed();
            server.run("tick");
            assertTrue(server.run("/flanrentadmin info shop1").contains("1 missed rent(s)"));
            server.dayPassed("shop1");
            // On day two, with 25, the check pays the queued 10 and that day's 10, giving alice 20
            // and clearing the miss; a further check on the same day takes nothing.
            server.run("money bob 25");
            server.intervalsPassed();
            server.run("tick");
            assertTrue(server.run("balance alice").startsWith("alice: 20 (Numismatics)"));
            assertTrue(server.run("/flanrentadmin info shop1").contains("Behind on Payments: No"));
            server.intervalsPassed();
            server.run("tick");
            assertTrue(server.run("balance alice").startsWith("alice: 20 (Numismatics)"), "not due again for a day");
        }
    }

    @Test
    void theRentOfATeamPlotIsTakenFromTheRentersBankDailyAndAtLogin() throws Exception {
        try (TestServer server = new TestServer("lightmanscurrency")) {
            server.run(TEAM_WORLD);
            // The daily check takes bob's 100 into builders, making 200. The debug charge then
            // finds him empty and is queued; he leaves, gets 100 and joins again, and the login
            // settles it, bringing the team to 300 and bob to 0.
            server.run("/flanrentadmin set renter shop1 bob", "/flanrentadmin set bank shop1 landlord builders",
                    "money bob 100", "teammoney builders 100");
            server.dayPassed("shop1");
            server.intervalsPassed();
            server.run("tick");
            assertEquals("Team builders: 200 (Lightman's Currency)", server.run("balance builders"));
            server.run("/flanrentadmin debug charge shop1", "leave bob", "tick", "money bob 100", "join bob", "tick");
            assertEquals("Team builders: 300 (Lightman's Currency)", server.run("balance builders"));
            assertEquals("bob: 0 (Lightman's Currency)", server.run("balance bob"));
        }
    }

    @Test
    void aMissIsCountedOnceADayAndTwoMissedDaysEvictTheRenter() throws Exception {
        try (TestServer server = rented(100)) {
            // Two checks on one day count a single miss and queue a single payment; a miss on the
            // next day evicts bob, leaving no renter and no plots under his name.
            server.dayPassed("shop1");
            server.intervalsPassed();
            server.run("tick");
            server.intervalsPassed();
            server.run("tick");
            String info = server.run("/flanrentadmin info shop1");
            assertTrue(info.contains("Renter: §fbob") && info.contains("1 missed rent(s)"), "two checks on one day count one miss: " + info);
            assertTrue(server.run("/flanrentadmin checkpayments bob").contains("(1 payment)"));
            server.dayPassed("shop1");
            server.intervalsPassed();
            server.run("tick");
            assertTrue(server.run("/flanrentadmin info shop1").contains("Renter: §fNone"));
            assertTrue(server.run("bob: /flanrent myplots").contains("You have not claimed any rental shops."));
        }
    }

    @Test
    void pendingPaymentsAreSettledOnTheRentCheck() throws Exception {
        try (TestServer server = rented(100)) {
            // The charge is queued while bob has nothing; once he has 10, the next rent check pays
            // it to alice and empties his queue.
            server.run("/flanrentadmin debug charge shop1", "money bob 10");
            server.intervalsPassed();
            server.run("tick");
            assertTrue(server.run("balance alice").startsWith("alice: 10 (Numismatics)"));
            assertTrue(server.run("/flanrentadmin checkpayments bob").contains("No pending payments"));
        }
    }

    @Test
    void pendingPaymentsOfATeamPlotAreSettledIntoTheTeamsBank() throws Exception {
        try (TestServer server = new TestServer("lightmanscurrency")) {
            server.run(TEAM_WORLD);
            // The queued 100 lands in team builders, the plot's landlord account, once bob has 100
            // and the rent check runs.
            server.run("/flanrentadmin set renter shop1 bob", "/flanrentadmin set bank shop1 landlord builders",
                    "/flanrentadmin debug charge shop1", "money bob 100");
            server.intervalsPassed();
            server.run("tick");
            assertEquals("Team builders: 100 (Lightman's Currency)", server.run("balance builders"));
            assertTrue(server.run("/flanrentadmin checkpayments bob").contains("No pending payments"));
        }
    }

    @Test
    void aRenterWhoLeavesAndComesBackHasPendingRentSettledAtTheNextLogin() throws Exception {
        try (TestServer server = rented(100)) {
            // bob leaves with a queued charge and is given 10 while offline; the tick after he
            // joins settles it.
            server.run("/flanrentadmin debug charge shop1", "tick", "leave bob", "tick", "money bob 10", "join bob", "tick");
            assertTrue(server.run("balance alice").startsWith("alice: 10 (Numismatics)"));
            assertTrue(server.run("/flanrentadmin checkpayments bob").contains("No pending payments"));
        }
    }

    @Test
    void loginSettlesWhatTheRenterCanPayAndKeepsTheRestQueuedOnce() throws Exception {
        try (TestServer server = rented(100)) {
            // shop2 costs nothing to claim but has rent 50, so bob, left with 0 after shop1, can
            // still claim it; both charges are queued, 10 and 50.
            server.run("claim alice 20 0 30 10", "move alice 25 64 5", "alice: /flanrent create shop2 0 50",
                    "move bob 25 64 5", "bob: /flanrent claim", "/flanrentadmin debug charge shop1",
                    "/flanrentadmin debug charge shop2", "leave bob");
        }
        // After the restart bob has 20 at login. The 10 for shop1 is paid, but the 50 for shop2
        // exceeds the 10 left, so that one entry stays queued without being duplicated.
        try (TestServer server = new TestServer("numismatics")) {
            server.run("claim alice 0 0 15 15", "claim alice 20 0 30 10", "money alice 0", "money bob 20", "tick 200",
                    "join bob", "tick");
            assertTrue(server.run("balance alice").startsWith("alice: 10 (Numismatics)"));
            String payments = server.run("/flanrentadmin checkpayments bob");
            assertTrue(payments.contains("(1 payment)") && payments.contains("Plot: §eshop2 §f- Amount: §e50 Spurs"), payments);
        }
    }
}

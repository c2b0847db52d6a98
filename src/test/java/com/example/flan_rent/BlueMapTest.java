/*
 * Checks that BlueMap markers for rental plots follow each change of a plot. They are made at
 * start for loaded plots, added on create, dropped on remove or delete, and recoloured when a plot
 * is rented, vacated or evicted. The admin toggle and reload commands clear or rebuild them. Tests
 * run WORLD, read the marker list from the server's markers command, and compare its lines with
 * the VACANT and RENTED forms.
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** BlueMap markers through the BlueMap stand-in, which the host enables with one overworld map. */
class BlueMapTest {
    private static final String MODS = "numismatics,bluemap";
    /** alice owns a claim at 0..15 and stands in it; bob can pay for a plot. */
    private static final String[] WORLD = {
        "join alice 5 64 5", "claim alice 0 0 15 15", "join bob 5 64 5", "money bob 500", "money alice 0",
    };
    /**
     * A marker line is the id "rental_" plus the plot name, then its label and a fill colour,
     * green (0,255,0) while the plot is vacant.
     */
    private static final String VACANT = "rental_shop1: shop1 colour rgba(0,255,0,0.8)";
    /**
     * Orange (255,140,0) while the plot has a renter.
     */
    private static final String RENTED = "rental_shop1: shop1 colour rgba(255,140,0,0.9)";

    @BeforeEach
    void cleanFolder() throws Exception {
        TestServer.cleanWorkingDirectory();
    }

    @Test
    void markersAreMadeForTheLoadedPlotsAtStart() throws Exception {
        try (TestServer server = new TestServer(MODS)) {
            server.run(WORLD);
            server.run("tick 200", "alice: /flanrent create shop1 100 10");
        }
        // The second server reads the plot written by the first and declares alice's claim again.
        // Its markers appear only after 200 ticks: after 199 the list is empty, and one more tick
        // creates both the area and the POI marker.
        try (TestServer server = new TestServer(MODS)) {
            server.run("claim alice 0 0 15 15", "tick 199");
            assertEquals("", server.run("markers"));
            String markers = server.run("tick", "markers");
            assertTrue(markers.contains(VACANT) && markers.contains("poi_rental_shop1: shop1 (Rental)"), markers);
        }
    }

    @Test
    void aMarkerIsMadeOnCreateAndRemovedOnRemoveAndDelete() throws Exception {
        try (TestServer server = new TestServer(MODS)) {
            server.run(WORLD);
            server.run("tick 200", "alice: /flanrent create shop1 100 10");
            assertTrue(server.run("markers").contains(VACANT));
            server.run("/flanrentadmin remove shop1");
            assertFalse(server.run("markers").contains("shop1"));
            // A delete by the landlord from inside the claim removes the marker just as the admin
            // remove does.
            server.run("alice: /flanrent create shop1 100 10", "alice: /flanrent delete");
            assertFalse(server.run("markers").contains("shop1"));
        }
    }

    @Test
    void theMarkerColourFollowsClaimUnclaimAndEviction() throws Exception {
        try (TestServer server = new TestServer(MODS)) {
            server.run(WORLD);
            server.run("tick 200", "alice: /flanrent create shop1 100 10", "bob: /flanrent claim");
            assertTrue(server.run("markers").contains(RENTED));
            server.run("bob: /flanrent unclaim");
            assertTrue(server.run("markers").contains(VACANT));
            // Rent is raised to 1000, more than bob can pay, so each of the following two days is
            // a miss.
            server.run("/flanrentadmin set price shop1 100 1000", "bob: /flanrent claim");
            assertTrue(server.run("markers").contains(RENTED));
            // Two missed days evict bob, and the marker goes back to the vacant colour.
            for (int miss = 0; miss < 2; miss++) {
                server.dayPassed("shop1");
                server.intervalsPassed();
                server.run("tick");
            }
            assertTrue(server.run("markers").contains(VACANT));
        }
    }

    @Test
    void toggleRemovesEveryMarkerAndASecondToggleRecreatesThem() throws Exception {
        try (TestServer server = new TestServer(MODS)) {
            server.run(WORLD);
            server.run("tick 200", "alice: /flanrent create shop1 100 10");
            assertTrue(server.run("/flanrentadmin bluemap toggle").contains("BlueMap integration is now §4DISABLED"));
            assertFalse(server.run("markers").contains("shop1"));
            // shop2 is created while the integration is off, so it gets no marker; the second
            // toggle rebuilds markers for both plots, hence the count of 2.
            server.run("claim alice 20 0 30 10", "move alice 25 64 5", "alice: /flanrent create shop2 100 10");
            assertFalse(server.run("markers").contains("shop2"), "no markers while disabled");
            assertTrue(server.run("/flanrentadmin bluemap toggle").contains("Recreated §f2§7 rental shop markers (§c0 failed§7)"));
            assertTrue(server.run("markers").contains(VACANT));
        }
    }

    @Test
    void reloadClearsAndRecreatesEveryMarker() throws Exception {
        try (TestServer server = new TestServer(MODS)) {
            server.run(WORLD);
            server.run("tick 200", "alice: /flanrent create shop1 100 10");
            // Reload rebuilds markers for the current plots, here only shop1, and reports how many
            // failed.
            assertTrue(server.run("/flanrentadmin bluemap reload").contains("Recreated §f1§7 rental shop markers (§c0 failed§7)"));
            assertTrue(server.run("markers").contains(VACANT));
        }
    }

    @Test
    void checkReportsWhetherBlueMapIsInstalledAndEnabled() throws Exception {
        try (TestServer server = new TestServer(MODS)) {
            String check = server.run("/flanrentadmin bluemap check");
            assertTrue(check.contains("BlueMap: §aFound") && check.contains("Status: §aEnabled"), check);
        }
        // Without bluemap among the host's mods, check reports BlueMap as not found.
        try (TestServer server = new TestServer("numismatics")) {
            assertTrue(server.run("/flanrentadmin bluemap check").contains("BlueMap: §cNot Found"));
        }
    }
}

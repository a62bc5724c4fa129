/*
 * Each test feeds console lines to Knot.launch, which loads the mod and server in a new class
 * loader, so no state carries between runs. run captures what the server prints, and the checks
 * search that text, mostly with assertInOrder.
 */
package com.cyvenia.vital_reap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import net.fabricmc.loader.impl.Knot;

import org.junit.jupiter.api.Test;

class VitalReapModTest {

    /** Runs the console lines as the start command does, and returns what was printed. */
    private static String run(String... lines) {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Knot.launch(new BufferedReader(new StringReader(String.join("\n", lines))));
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            // Restored even when the launch fails, so later tests print normally.
            System.setOut(console);
        }
        return printed.toString();
    }

    private static void assertInOrder(String printed, String... parts) {
        int from = 0;
        for (String part : parts) {
            // Each search starts one past the previous part's start, so parts may overlap; a
            // missing part makes indexOf -1 and from 0, which fails.
            from = printed.indexOf(part, from) + 1;
            assertTrue(from > 0, "not in order: " + part + "\n" + printed);
        }
    }

    @Test
    void loadsAndResetsStateWhenTheServerStarts() {
        assertInOrder(run("join Steve"), "Vital Reap Mod initialized!", "state reset (server starting)",
                "Initialized new player Steve", "state reset (server stopped)");
    }

    @Test
    void newPlayerStartsAtOneMaxHealth() {
        // The second join is a reconnect: the max health that the kill raised from 1 to 20 must
        // survive it.
        assertInOrder(run("join Steve", "list", "kill Steve zombie 19", "join Steve", "list"),
                "Steve: 1.0/1.0 health, overworld, alive", "Steve: 20.0/20.0 health");
    }

    @Test
    void killAddsTheMobsMaxHealthAndHealsByIt() {
        // 1 + 20 gives 21; the slime with 0 max health still dies, since 0 damage leaves its
        // health at 0, and it adds nothing.
        String printed = run("join Steve", "kill Steve zombie 20", "kill Steve slime 0", "list");
        assertTrue(printed.contains("Steve: 21.0/21.0 health"));
        assertFalse(printed.contains("entity.minecraft.slime"));
    }

    @Test
    void decayWaitsOutTheGraceThenDrainsEachMinuteAndKillsAtOne() {
        // Max 3 holds for 2398 ticks, drops to 2 one tick later, and 2400 more ticks end in death
        // at max 1.
        assertInOrder(run("join Steve", "kill Steve zombie 2", "tick 2398", "list", "tick 1", "list", "tick 2400", "list"),
                "3.0/3.0 health", "2.0/2.0 health", "0.0/1.0 health, overworld, dead");
    }

    @Test
    void timePhasesShortenTheDrain() {
        // 14 drains each minute, then 10 each 30 seconds, then 160 each 15 seconds
        assertInOrder(run("join Steve", "kill Steve zombie 1000", "tick 18000", "list", "tick 6000", "list", "tick 48000", "list"),
                "[Steve] Phase 2", "/987.0", "[Steve] Phase 3", "/977.0", "[Steve] Phase 4", "/817.0");
    }

    @Test
    void blazeRodBringsPhaseFiveThenSix() {
        // Phase 5 must come within the first 6020 ticks, before the list; Alex holds only a stick
        // and must get neither phase.
        String printed = run("join Steve", "join Alex", "kill Steve zombie 1000", "give Steve blaze_rod", "give Alex stick",
                "tick 6020", "list", "tick 18000");
        assertInOrder(printed, "[Steve] Phase 5", "Steve: ", "[Steve] Phase 6");
        assertFalse(printed.contains("[Alex] Phase 5") || printed.contains("[Alex] Phase 6"));
    }

    @Test
    void enteringTheEndSchedulesPhaseSeven() {
        assertInOrder(run("join Steve", "kill Steve zombie 1000", "tp Steve the_end", "tick 1", "list", "tick 2400"),
                "[Steve] Entering the End", "Steve: ", "[Steve] Phase 7");
    }

    @Test
    void dragonDefeatStopsTheDrainForThePlayersInItsLevel() {
        String printed = run("join Steve", "join Alex", "tp Steve the_end", "tp Alex the_end", "kill Steve ender_dragon 200",
                "tick 3000", "list");
        // Alex hears of Steve's kill; at max 1 he survives 3000 ticks, more than the 2400 that
        // kill in the respawn test.
        assertInOrder(printed, "[Alex] The Ender Dragon is defeated", "Steve: 201.0/201.0 health, the_end, alive",
                "Alex: 1.0/1.0 health, the_end, alive");
    }

    @Test
    void respawnKeepsHealthWithinBaseMaxHealth() {
        // Respawn makes a player at 20 health and only sets base max 1, so the 1.0 shows that a
        // respawn listener lowered health.
        assertInOrder(run("join Steve", "tick 2400", "list", "respawn Steve", "list"),
                "0.0/1.0 health, overworld, dead", "1.0/1.0 health, overworld, alive");
    }

    @Test
    void damageLowersMaxHealthByTheHealthLostNeverBelowOne() {
        // Losing 5 of 21 leaves 16/16; 0 changes nothing; 100 kills, with max health stopping at
        // 1.
        assertInOrder(run("join Steve", "kill Steve zombie 20", "damage Steve 5", "list", "damage Steve 0", "list",
                "damage Steve 100", "list"), "16.0/16.0 health", "16.0/16.0 health",
                "0.0/1.0 health, overworld, dead");
    }
}

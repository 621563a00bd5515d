/*
 * Runs each encounter through a real decision and checks what it prints or where its NPC stands.
 * decide returns all output from the join to the tick that makes the decision, and encounterNpc
 * finds the spawned encounter NPC in the Citizens registry.
 */
package me.alnedor.herobrineai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Each behaviour reached through a decision: one encounter enabled, Steve at the spawn facing +Z,
 * and /herobrine reload to decide at the next manager tick.
 */
class EncounterTest extends StandInTest {

    private String decide(String encounter) throws Exception {
        only(encounter);
        return run("join Steve", "herobrine start", "herobrine reload", "tick 20");
    }

    private Location encounterNpc() {
        for (NPC npc : CitizensAPI.getNPCRegistry()) {
            // The default of true means an NPC without the tab-list key also counts as an
            // encounter NPC.
            if (npc.getEntity() != null && npc.data().get(NPC.Metadata.REMOVE_FROM_TABLIST, true)) return npc.getEntity().getLocation();
        }
        throw new AssertionError("no encounter NPC");
    }

    @Test
    void observationStandsBehindVanishesWhenSeenAndLearns() throws Exception {
        assertTrue(decide("observation").contains("Herobrine appears"));
        Location at = encounterNpc();
        // Steve faces +Z, so a z below -8 puts the NPC more than 8 blocks behind him.
        assertTrue(at.getZ() < -8, "behind Steve: " + at);
        // An NPC that is not seen stays for at least 10 ticks.
        assertFalse(run("tick 10").contains("is removed"));
        // Aiming 1.55 above the NPC's feet puts Steve's gaze on its head; within 4 ticks it must
        // vanish.
        String seen = run("look Steve " + at.getX() + " " + (at.getY() + 1.55) + " " + at.getZ(), "tick 4");
        assertTrue(seen.contains("PORTAL particles") && seen.contains("Herobrine is removed"), seen);
        disable();
        // Vanishing when seen counts as a success, so the weight goes from 1.0 to 1.08.
        assertEquals(List.of("1.08"), query("SELECT weight FROM action_weights WHERE action = 'OBSERVE'"));
    }

    @Test
    void attackClosesInHitsAndVanishes() throws Exception {
        // A minimum of 0 minutes lets an attack happen right after the start.
        config("encounters.minimum-minutes-before-attack", 0);
        assertTrue(decide("attack").contains("Herobrine appears"));
        String fight = run("tick 200");
        assertTrue(fight.contains("Steve takes 3.0 damage from Herobrine") && fight.contains("Herobrine is removed"), fight);
        // At 3.0 damage a hit, health at or below 11 from 20 means at least three hits landed.
        assertTrue(Bukkit.getPlayerExact("Steve").getHealth() <= 11.0);
    }

    @Test
    void screamDarkensSlowsAndVanishes() throws Exception {
        String scream = decide("scream");
        for (String line : List.of("Herobrine appears at 0.5 64.0 3.5", "sound ENTITY_GHAST_SCREAM", "Steve gets DARKNESS 0 for 50 ticks", "Steve gets SLOW 4 for 45 ticks")) {
            assertTrue(scream.contains(line), line);
        }
        assertTrue(run("tick 40").contains("Herobrine is removed"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "door           | setblock 5 64 5 OAK_DOOR,setblock 5 65 5 OAK_DOOR       | Herobrine appears at 6.5 64.0 5.5",
        "window         | setblock 3 65 0 GLASS,setblock 3 66 0 GLASS_PANE        | Herobrine appears at 4.5 64.0 0.5",
        "lightning      | list                                                    | lightning at",
        "redstone-torch | list                                                    | is now REDSTONE_TORCH",
        "leaf-cutting   | setblock 3 64 3 OAK_LEAVES,setblock 3 65 3 OAK_LEAVES   | is now AIR"})
    void theOtherEncountersEachDoTheirPart(String encounter, String setup, String expected) throws Exception {
        // Many search attempts make it nearly certain that the random search finds the few blocks
        // placed for each case.
        config("adaptive-ai.profiles.MEDIUM.location-search-attempts", 20000);
        // Cases that need no blocks use list as a harmless setup line, because the column needs a
        // value.
        run(setup.split(","));
        String out = decide(encounter);
        assertTrue(out.contains(expected), out);
    }
}

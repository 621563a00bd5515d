/*
 * Drives the enabled plugin through console lines as an admin would and checks the printed text
 * and the SQLite file. The tests cover persistence across a restart, starting and stopping a
 * session, which world is changed, the session's time limit, door clicks, joins, every
 * subcommand's answers, reload and the damage guard. only and config change config.yml on disk, so
 * most tests follow them with /herobrine reload.
 */
package me.alnedor.herobrineai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class CommandJobsTest extends StandInTest {

    @Test
    void enablesAndKeepsProfilesAcrossARestart() throws Exception {
        // Enabling alone writes the default config and creates the database file.
        assertTrue(new File(pluginsFolder, "HerobrineAI/config.yml").isFile());
        assertTrue(new File(pluginsFolder, "HerobrineAI/adaptive-ai.db").isFile());
        assertTrue(run("herobrine status").contains("inactive"));
        // With only lightning enabled and every decision allowed, the decision after the reload
        // must be lightning.
        only("lightning");
        // The door is used before the session starts and still counts, so doors_opened is 1.
        run("join Steve", "setblock 0 64 3 OAK_DOOR", "use Steve 0 64 3", "herobrine start", "herobrine reload");
        assertTrue(run("tick 20").contains("lightning at"));
        // Disabling saves the profiles; the 20 ticks gave one sample.
        disable();
        assertEquals(List.of("1"), query("SELECT samples FROM player_profiles"));
        // Enabling again loads a new plugin on the same folder; the second run adds a sample (2),
        // keeps the door count (1), and the lightning success gives a weight of 1.08.
        enable();
        run("tick 20");
        disable();
        assertEquals(List.of("2|1"), query("SELECT samples || '|' || doors_opened FROM player_profiles"));
        assertEquals(List.of("1.08"), query("SELECT weight FROM action_weights WHERE action = 'LIGHTNING'"));
    }

    @Test
    void startStatusAndStopDriveTheSession() throws Exception {
        run("join Steve");
        String started = run("herobrine start", "list");
        // Starting sets the time to night, starts a storm with thunder, broadcasts a fake join and
        // puts Herobrine in the tab list.
        for (String line : List.of("time is now 18000", "storm starts", "thunder starts", "[broadcast] Herobrine joined the game", "Tab list: Steve, Herobrine")) {
            assertTrue(started.contains(line), line);
        }
        assertTrue(run("herobrine start").contains("already active"));
        // The pattern accepts from 1800 to 2400 seconds left.
        assertTrue(run("herobrine status").matches("(?s)Herobrine is active, ((1[89]|2[0-3])\\d\\d|2400) s left, 0 visible NPCs, mode MEDIUM.*"));
        // A forced scream makes one NPC visible.
        assertTrue(run("herobrine scream Steve", "herobrine status").contains(", 1 visible NPCs"));
        String stopped = run("herobrine stop", "list", "herobrine status");
        // Splitting on the phrase and subtracting one counts its occurrences: two NPCs are
        // removed, the tab-list one and the scream one.
        assertEquals(2, stopped.split("Herobrine is removed").length - 1);
        // The "Steve\n" check proves that Herobrine is no longer after Steve in the tab list.
        for (String line : List.of("time is now 6000", "storm ends", "thunder ends", "[broadcast] Herobrine left the game", "Tab list: Steve\n", "inactive, 0 s left, 0 visible")) {
            assertTrue(stopped.contains(line), line);
        }
    }

    @Test
    void withoutAllWorldsOnlyTheWorldSavedAtStartIsForcedAndRestored() throws Exception {
        // An event chance of 0 keeps random encounters from adding output, and the reload applies
        // both settings before anyone joins.
        config("general.affect-all-worlds", false, "encounters.global-event-chance", 0.0);
        run("herobrine reload", "join Steve", "join Alex", "tp Alex 0.5 64 0.5 world_nether", "herobrine target Alex 1");
        // Alex, in the nether and targeted for 1 s, sets the world when the session starts; the 40
        // ticks let that target run out before Steve is targeted.
        assertTrue(run("herobrine start", "tick 40", "herobrine target Steve").contains("world_nether: storm starts"));
        String session = run("tick 240", "herobrine stop");
        // Stopping restores only world_nether, even though the last target stands in the main
        // world.
        assertTrue(session.contains("world_nether: storm ends") && !session.contains("world: "), session);
    }

    @Test
    void aSessionEndsWhenItsTimeIsUp() throws Exception {
        // A duration of exactly one minute is 1200 ticks, so the session must end between tick
        // 1160 and tick 1240.
        config("general.active-duration-minutes.minimum", 1, "general.active-duration-minutes.maximum", 1, "encounters.global-event-chance", 0.0);
        run("join Steve", "herobrine reload", "herobrine start");
        assertFalse(run("tick 1160").contains("left the game"));
        assertTrue(run("tick 80").contains("[broadcast] Herobrine left the game"));
        assertTrue(run("herobrine status").contains("inactive"));
    }

    @Test
    void anOpenedDoorCountsAndMayShowHerobrinePastIt() throws Exception {
        // A chance of 1.0 makes every door opened during a session show Herobrine.
        config("encounters.door.automatic-chance-on-open", 1.0);
        run("herobrine reload", "join Steve", "setblock 0 64 3 OAK_DOOR", "use Steve 0 64 3", "herobrine start");
        // The door is at z 3, and Herobrine appears at z 4.5, the block beyond it.
        assertTrue(run("use Steve 0 64 3").contains("Herobrine appears at 0.5 64.0 4.5"));
        disable();
        // Both uses count, the one before the session and the one during it.
        assertEquals(List.of("2"), query("SELECT doors_opened FROM player_profiles"));
    }

    @Test
    void aJoiningPlayerGetsAProfileAndBringsBackTheTabListNpc() throws Exception {
        run("join Steve", "herobrine start");
        // Every NPC is destroyed through the registry, so only Alex's join can bring back the
        // tab-list NPC.
        for (NPC npc : CitizensAPI.getNPCRegistry()) npc.destroy();
        assertTrue(run("join Alex", "list").contains("Tab list: Steve, Alex, Herobrine"));
        disable();
        assertTrue(query("SELECT name FROM player_profiles").contains("Alex"));
    }

    @Test
    void attackAndScreamAnswerForEachCase() throws Exception {
        run("join Steve");
        // Steve is online, so the lookup passes and the inactive-session check gives the answer.
        assertTrue(run("herobrine attack Steve").contains("Herobrine is not active."));
        run("herobrine start");
        assertTrue(run("herobrine scream Nobody").contains("Unknown or offline player: Nobody"));
        assertTrue(run("herobrine attack").contains("Usage: /herobrine attack <player>"));
        String attack = run("herobrine attack Steve");
        assertTrue(attack.contains("Herobrine appears at") && attack.contains("Herobrine attacks Steve."), attack);
        // The scream fails because the attack NPC is still visible.
        assertTrue(run("herobrine scream Steve").contains("No place near Steve"), "one visible NPC at a time");
    }

    @Test
    void targetPicksThatPlayer() throws Exception {
        only("scream");
        // Steve stands 60 blocks away, so a decision that reaches Alex shows up as Alex alone
        // being affected.
        run("join Steve", "join Alex", "tp Steve 0 64 60", "herobrine start");
        assertTrue(run("herobrine target Nobody").contains("Unknown or offline player: Nobody"));
        // The seconds are parsed before the player is looked up.
        assertTrue(run("herobrine target Alex soon").contains("Not a number: soon"));
        assertTrue(run("herobrine target Alex").contains("Herobrine targets Alex for 300 s."));
        for (int decision = 0; decision < 3; decision++) {
            // Each reload followed by 40 ticks makes a fresh decision; all three must hit Alex,
            // who is targeted for the default 300 s.
            String out = run("herobrine reload", "tick 40");
            assertTrue(out.contains("Alex gets DARKNESS") && !out.contains("Steve gets"), out);
        }
        assertTrue(run("herobrine target random 5").matches("(?s).*Herobrine targets (Steve|Alex) for 5 s.*"));
    }

    @Test
    void msgReachesThePlayerAsHerobrine() throws Exception {
        run("join Steve");
        // msg works without a session and reaches the player as a private line from Herobrine.
        assertTrue(run("herobrine msg Steve I see you").contains("[to Steve] <Herobrine> I see you"));
        assertTrue(run("herobrine msg Steve").contains("Usage: /herobrine msg <player> <text...>"));
        assertTrue(run("herobrine dance").contains("Unknown subcommand: dance"));
        assertTrue(run("herobrine").contains("Usage: /herobrine <start|"));
    }

    @Test
    void reloadTakesAChangedConfig() throws Exception {
        config("adaptive-ai.mode", "HIGH");
        // The changed file has no effect until reload.
        assertTrue(run("herobrine status").contains("mode MEDIUM"));
        assertTrue(run("herobrine reload", "herobrine status").contains("mode HIGH"));
    }

    @Test
    void herobrineCannotBeHurtButOthersCan() throws Exception {
        run("join Steve", "herobrine start", "herobrine scream Steve");
        // While the scream NPC stands there the hit is cancelled; 40 ticks later it is gone, and
        // the hit reaches Alex, who drops from 20 to 19 health.
        assertTrue(run("hit Steve").contains("The hit on Herobrine is cancelled"));
        run("tick 40", "join Alex");
        assertTrue(run("hit Steve").contains("Alex takes 1.0 damage from Steve"));
        assertEquals(19.0, Bukkit.getPlayerExact("Alex").getHealth());
    }
}

package me.alnedor.herobrineai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AdaptiveRulesTest extends StandInTest {
    Player steve;
    AdaptiveBrain brain;

    @BeforeEach
    void joinSteve() throws Exception {
        run("join Steve");
        steve = Bukkit.getPlayerExact("Steve");
        brain = new AdaptiveBrain(plugin, new AdaptiveDatabase(plugin));
    }

    @Test
    void choosePicksOnlyAllowedActions() {
        // An empty list of allowed actions gives OBSERVE.
        assertEquals(Behavior.OBSERVE, brain.choose(steve, List.of()));
        Set<Behavior> chosen = EnumSet.noneOf(Behavior.class);
        // 300 draws make it practically certain that both allowed actions appear, and the
        // assertion fails if any other action comes up.
        for (int i = 0; i < 300; i++) chosen.add(brain.choose(steve, EnumSet.of(Behavior.ATTACK, Behavior.TORCH)));
        assertEquals(EnumSet.of(Behavior.ATTACK, Behavior.TORCH), chosen);
    }

    @Test
    void feedbackMovesTheWeightWithinItsBounds() {
        Map<Behavior, Double> weights = brain.profile(steve).weights;
        brain.feedback(steve, Behavior.SCREAM, true);
        // A success takes the weight from 1.0 to 1.08, and the failure that follows takes it down
        // to 1.052.
        assertEquals(1.08, weights.get(Behavior.SCREAM), 1e-9);
        brain.feedback(steve, Behavior.SCREAM, false);
        assertEquals(1.052, weights.get(Behavior.SCREAM), 1e-9);
        for (int i = 0; i < 40; i++) brain.feedback(steve, Behavior.SCREAM, true);
        // After 40 more successes the weight is capped at exactly 3.0; after 200 failures it rests
        // at exactly 0.25.
        assertEquals(3.0, weights.get(Behavior.SCREAM));
        for (int i = 0; i < 200; i++) brain.feedback(steve, Behavior.SCREAM, false);
        assertEquals(0.25, weights.get(Behavior.SCREAM));
        // Uses count every call (2 + 40 + 200 = 242); successes count only the true ones (1 + 40 =
        // 41).
        assertEquals(242, brain.profile(steve).uses.get(Behavior.SCREAM));
        assertEquals(41, brain.profile(steve).successes.get(Behavior.SCREAM));
    }

    @Test
    void aTurnAcrossTheYawWrapIsNotSharp() throws Exception {
        // The first sample only records the yaw. From 170 to -170 is a 20° turn across the wrap;
        // from -170 to 80 is 250°, that is 110° the short way, so exactly one turn is sharp.
        for (String yaw : List.of("170", "-170", "80")) {
            run("tp Steve 0.5 64 0.5 " + yaw + " 0");
            brain.sample(steve);
        }
        assertEquals(1L, brain.profile(steve).sharpTurns);
    }

    @Test
    void anUnknownModeFallsBackToMedium() throws Exception {
        config("adaptive-ai.mode", "extreme");
        plugin.reloadConfig();
        brain.reload();
        assertEquals("MEDIUM", brain.mode());
    }

    @Test
    void aDatabaseThatCannotOpenGivesFreshProfilesAndSavesNothing() throws Exception {
        // A plain file named blocked stands where the database's folder would have to go, so the
        // store cannot open.
        new File(plugin.getDataFolder(), "blocked").createNewFile();
        AdaptiveDatabase database = new AdaptiveDatabase(plugin);
        database.open("blocked/profiles.db");
        PlayerProfile profile = database.load(steve.getUniqueId(), "Steve");
        profile.samples = 5;
        database.save(profile);
        // Five samples were saved, yet a reload gives 0, so nothing was written.
        assertEquals(0L, database.load(steve.getUniqueId(), "Steve").samples);
    }

    @Test
    void aStoredActionThatNoBehaviorHasIsSkipped() throws Exception {
        String id = steve.getUniqueId().toString();
        // The rows go into the file that the running plugin uses; DANCE names no Behavior, so only
        // the ATTACK weight of 2.5 should load.
        query("INSERT INTO action_weights VALUES (?, 'DANCE', 2.0, 1, 1), (?, 'ATTACK', 2.5, 3, 2)", id, id);
        AdaptiveDatabase database = new AdaptiveDatabase(plugin);
        database.open("adaptive-ai.db");
        assertEquals(Map.of(Behavior.ATTACK, 2.5), database.load(steve.getUniqueId(), "Steve").weights);
        database.close();
    }
}

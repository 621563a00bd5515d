// Stand-in for Citizens' Navigator: walks straight toward its target until within the distance margin.
package net.citizensnpcs.api.ai;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

public class Navigator {
    /** About a walking player's speed, in blocks a tick. */
    private static final double BLOCKS_PER_TICK = 0.2;
    private final NavigatorParameters parameters = new NavigatorParameters();
    private Entity target;

    public NavigatorParameters getDefaultParameters() { return parameters; }
    /**
     * aggressive is ignored here; in Citizens it makes the NPC attack when close.
     */
    public void setTarget(Entity value, boolean aggressive) { target = value; }

    /** One tick of movement for the NPC's entity; the stand-in NPC calls it each tick. */
    public void step(Entity self) {
        if (target == null || target.getWorld() != self.getWorld()) return;
        Location at = self.getLocation();
        Vector path = target.getLocation().toVector().subtract(at.toVector());
        double gap = path.length() - parameters.distanceMargin();
        if (gap <= 0) return;
        self.teleport(at.add(path.normalize().multiply(Math.min(gap, BLOCKS_PER_TICK * parameters.speedModifier()))));
    }
}

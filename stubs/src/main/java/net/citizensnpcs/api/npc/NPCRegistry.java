// Stand-in for Citizens' NPCRegistry: the NPCs created and not yet destroyed.
package net.citizensnpcs.api.npc;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.EntityType;

public class NPCRegistry implements Iterable<NPC> {
    private final List<NPC> npcs = new CopyOnWriteArrayList<>();

    /**
     * The type is ignored; every NPC here is a plain living entity.
     */
    public NPC createNPC(EntityType type, String name) {
        NPC npc = new NPC(this, name);
        npcs.add(npc);
        return npc;
    }

    void deregister(NPC npc) { npcs.remove(npc); }

    @Override public Iterator<NPC> iterator() { return npcs.iterator(); }
}

// Stand-in for Citizens' MetadataStore.
package net.citizensnpcs.api.npc;

import java.util.EnumMap;
import java.util.Map;

public class MetadataStore {
    private final Map<NPC.Metadata, Object> values = new EnumMap<>(NPC.Metadata.class);

    /**
     * Kept in memory only; Citizens also saves persistent metadata.
     */
    public void setPersistent(NPC.Metadata key, Object value) { values.put(key, value); }

    @SuppressWarnings("unchecked")
    public <T> T get(NPC.Metadata key, T def) { return (T) values.getOrDefault(key, def); }
}

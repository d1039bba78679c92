// Stand-in for Forge's ModList: answers from the mod ids that the host says are loaded.
package net.minecraftforge.fml;

import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private Set<String> loaded = Set.of();

    public static ModList get() { return INSTANCE; }

    /** Set by the host, before mods load. */
    public void setLoaded(String... modIds) { loaded = Set.of(modIds); }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }
}

// Stand-in for Fabric Loader: answers which mods are loaded, from the set of ids the host gives
// before the mod initialises.
package net.fabricmc.loader.api;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Set<String> loadedMods = new HashSet<>();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public void setLoadedMods(Collection<String> modIds) {
        loadedMods.clear();
        loadedMods.addAll(modIds);
    }

    public boolean isModLoaded(String modId) {
        return loadedMods.contains(modId);
    }
}

// Stand-in for BlueMap's API (the web map renderer is not rebuilt): the worlds BlueMap renders,
// each tied to a server level, with their maps and marker sets. Empty until the host enables it.
package de.bluecolored.bluemap.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class BlueMapAPI {
    private static BlueMapAPI instance;

    private final List<BlueMapWorld> worlds = new ArrayList<>();

    public static Optional<BlueMapAPI> getInstance() {
        return Optional.ofNullable(instance);
    }

    public static BlueMapAPI enable() {
        instance = new BlueMapAPI();
        return instance;
    }

    public BlueMapWorld addWorld(String id, Object level, Path saveFolder) {
        BlueMapWorld world = new BlueMapWorld(id, level, saveFolder);
        worlds.add(world);
        return world;
    }

    public Optional<BlueMapWorld> getWorld(Object level) {
        return worlds.stream().filter(world -> world.getLevel() == level).findFirst();
    }

    public Collection<BlueMapWorld> getWorlds() {
        return worlds;
    }
}

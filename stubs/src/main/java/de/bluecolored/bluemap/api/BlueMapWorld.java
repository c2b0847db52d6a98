// Stand-in for a BlueMap world: one server level and the maps rendered of it.
package de.bluecolored.bluemap.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BlueMapWorld {
    private final String id;
    private final Object level;
    private final Path saveFolder;
    private final List<BlueMapMap> maps = new ArrayList<>();

    public BlueMapWorld(String id, Object level, Path saveFolder) {
        this.id = id;
        this.level = level;
        this.saveFolder = saveFolder;
    }

    public BlueMapMap addMap(String mapId, String name) {
        BlueMapMap map = new BlueMapMap(mapId, name);
        maps.add(map);
        return map;
    }

    public Object getLevel() {
        return level;
    }

    public String getId() {
        return id;
    }

    public Path getSaveFolder() {
        return saveFolder;
    }

    public Collection<BlueMapMap> getMaps() {
        return maps;
    }
}

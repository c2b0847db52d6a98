// Stand-in for a BlueMap map: its marker sets by id.
package de.bluecolored.bluemap.api;

import de.bluecolored.bluemap.api.markers.MarkerSet;

import java.util.LinkedHashMap;
import java.util.Map;

public class BlueMapMap {
    private final String id;
    private final String name;
    private final Map<String, MarkerSet> markerSets = new LinkedHashMap<>();

    public BlueMapMap(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Map<String, MarkerSet> getMarkerSets() {
        return markerSets;
    }
}

// Stand-in for a BlueMap marker set: a labelled, toggleable group of markers by id.
package de.bluecolored.bluemap.api.markers;

import java.util.LinkedHashMap;
import java.util.Map;

public class MarkerSet {
    private final String label;
    private final Map<String, Marker> markers = new LinkedHashMap<>();

    private MarkerSet(String label) {
        this.label = label;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getLabel() {
        return label;
    }

    public Map<String, Marker> getMarkers() {
        return markers;
    }

    public static class Builder {
        private String label;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder toggleable(Boolean toggleable) {
            return this;
        }

        public Builder defaultHidden(Boolean defaultHidden) {
            return this;
        }

        public Builder sorting(Integer sorting) {
            return this;
        }

        public MarkerSet build() {
            return new MarkerSet(label);
        }
    }
}

// Stand-in for a BlueMap point-of-interest marker.
package de.bluecolored.bluemap.api.markers;

public class POIMarker extends Marker {
    private POIMarker(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends Marker.Builder {
        @Override
        public POIMarker build() {
            return new POIMarker(this);
        }
    }
}

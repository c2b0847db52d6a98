// Stand-in for a BlueMap shape marker: an outlined, filled shape; the outline colour is kept.
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

public class ShapeMarker extends Marker {
    private final Color lineColor;

    private ShapeMarker(Builder builder) {
        super(builder);
        this.lineColor = builder.lineColor;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Color getLineColor() {
        return lineColor;
    }

    public static class Builder extends Marker.Builder {
        private Color lineColor;

        public Builder shape(Shape shape, float y) {
            return this;
        }

        public Builder lineColor(Color color) {
            this.lineColor = color;
            return this;
        }

        public Builder fillColor(Color color) {
            return this;
        }

        public Builder lineWidth(int width) {
            return this;
        }

        public Builder depthTestEnabled(boolean enabled) {
            return this;
        }

        @Override
        public ShapeMarker build() {
            return new ShapeMarker(this);
        }
    }
}

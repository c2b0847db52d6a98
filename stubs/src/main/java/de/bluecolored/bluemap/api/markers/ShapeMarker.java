// Stand-in for a BlueMap shape marker: an outlined, filled shape with line and fill colours.
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

public class ShapeMarker extends Marker {
    private final Shape shape;
    private final Color lineColor;
    private final Color fillColor;

    private ShapeMarker(Builder builder) {
        super(builder);
        this.shape = builder.shape;
        this.lineColor = builder.lineColor;
        this.fillColor = builder.fillColor;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Shape getShape() {
        return shape;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public static class Builder extends Marker.Builder {
        private Shape shape;
        private Color lineColor;
        private Color fillColor;

        public Builder shape(Shape shape, float y) {
            this.shape = shape;
            return this;
        }

        public Builder lineColor(Color color) {
            this.lineColor = color;
            return this;
        }

        public Builder fillColor(Color color) {
            this.fillColor = color;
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

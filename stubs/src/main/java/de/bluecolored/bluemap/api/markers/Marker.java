// Stand-in for a BlueMap marker: a label (its popup detail and position are not drawn here).
package de.bluecolored.bluemap.api.markers;

public abstract class Marker {
    private final String label;

    protected Marker(Builder builder) {
        this.label = builder.label;
    }

    public String getLabel() {
        return label;
    }

    public abstract static class Builder {
        private String label;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder detail(String detail) {
            return this;
        }

        public Builder position(double x, double y, double z) {
            return this;
        }

        public Builder sorting(Integer sorting) {
            return this;
        }

        public abstract Marker build();
    }
}

// Stand-in for a BlueMap marker: a label and a popup detail at a position.
package de.bluecolored.bluemap.api.markers;

public abstract class Marker {
    private final String label;
    private final String detail;

    protected Marker(Builder builder) {
        this.label = builder.label;
        this.detail = builder.detail;
    }

    public String getLabel() {
        return label;
    }

    public String getDetail() {
        return detail;
    }

    public abstract static class Builder {
        private String label;
        private String detail;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder detail(String detail) {
            this.detail = detail;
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

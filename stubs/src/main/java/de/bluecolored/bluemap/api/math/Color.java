// Stand-in for a BlueMap colour: red, green, blue and alpha.
package de.bluecolored.bluemap.api.math;

public record Color(int red, int green, int blue, float alpha) {
    @Override
    public String toString() {
        return "rgba(" + red + "," + green + "," + blue + "," + alpha + ")";
    }
}

// Stand-in for a BlueMap shape: a rectangle on x/z.
package de.bluecolored.bluemap.api.math;

public record Shape(double x1, double z1, double x2, double z2) {
    public static Shape createRect(double x1, double z1, double x2, double z2) {
        return new Shape(x1, z1, x2, z2);
    }
}

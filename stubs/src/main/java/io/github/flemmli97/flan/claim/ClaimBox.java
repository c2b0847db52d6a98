// Stand-in for Flan's claim box: the inclusive block bounds of a claim on x and z.
package io.github.flemmli97.flan.claim;

public record ClaimBox(int minX, int minZ, int maxX, int maxZ) {
    public boolean contains(int x, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }
}

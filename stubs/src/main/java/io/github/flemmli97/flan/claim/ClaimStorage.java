// Stand-in for Flan's ClaimStorage: the claims of one level.
package io.github.flemmli97.flan.claim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_2338;
import net.minecraft.class_3218;

public class ClaimStorage {
    private static final Map<class_3218, ClaimStorage> STORAGES = new WeakHashMap<>();

    private final List<Claim> claims = new ArrayList<>();

    public static ClaimStorage get(class_3218 level) {
        return STORAGES.computeIfAbsent(level, l -> new ClaimStorage());
    }

    public void addClaim(Claim claim) {
        claims.add(claim);
    }

    public void deleteClaim(Claim claim) {
        claims.remove(claim);
    }

    /** The main claim at the position, or null. */
    public Claim getClaimAt(class_2338 pos) {
        return claims.stream().filter(claim -> claim.contains(pos)).findFirst().orElse(null);
    }
}

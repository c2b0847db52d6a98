// Stand-in for a Flan claim: an x/z rectangle (all heights) with an owner, player groups and
// subclaims inside it.
package io.github.flemmli97.flan.claim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2338;

public class Claim {
    private final UUID owner;
    private final ClaimBox box;
    private final List<Claim> subClaims = new ArrayList<>();
    /** Player to group; read by name through reflection, so it is declared here. */
    private final Map<UUID, PermissionGroup> playerGroups = new HashMap<>();

    public Claim(UUID owner, ClaimBox box) {
        this.owner = owner;
        this.box = box;
    }

    public UUID getOwner() {
        return owner;
    }

    public boolean contains(class_2338 pos) {
        return box.contains(pos.method_10263(), pos.method_10260());
    }

    public Claim addSubClaim(ClaimBox subBox) {
        Claim subClaim = new Claim(owner, subBox);
        subClaims.add(subClaim);
        return subClaim;
    }

    public Claim getSubClaim(class_2338 pos) {
        return subClaims.stream().filter(sub -> sub.contains(pos)).findFirst().orElse(null);
    }

    /** Puts the player in the group; a null group removes the player. */
    public boolean setPlayerGroup(UUID player, String group, boolean force) {
        if (group == null) {
            return playerGroups.remove(player) != null;
        }
        playerGroups.put(player, new PermissionGroup(group));
        return true;
    }

    public Display display() {
        return new Display(box);
    }

    /** What a claim shows of itself: its box. */
    public record Display(ClaimBox box) {
    }

    /** A named group; Co-Owners may edit the claim. */
    public record PermissionGroup(String name) {
        public boolean canEdit() {
            return "Co-Owner".equals(name);
        }
    }
}

// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): a player in a level,
// at a position, with a permission level and, as CobbleDollars' mixin gives it, a CobbleDollars balance.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import fr.harmex.cobbledollars.common.utils.CobbleDollarsPlayer;
import fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt;

import java.math.BigInteger;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 implements CobbleDollarsPlayer {
    private class_3218 world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private int permissionLevel;
    private BigInteger cobbleDollars;

    public class_3222(class_3218 world, GameProfile profile) {
        super(profile);
        this.world = world;
    }

    public class_3218 getWorld() {
        return world;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public MinecraftServer method_5682() {
        return world.method_8503();
    }

    public void method_14251(class_3218 targetWorld, double x, double y, double z, float yaw, float pitch) {
        this.world = targetWorld;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    /** The balance held while online, read from the player's saved account when first asked. */
    @Override
    public BigInteger cobbleDollars$getCobbleDollars() {
        if (cobbleDollars == null) {
            cobbleDollars = PlayerExtensionKt.getOfflineCobbleDollars(method_5667(), method_5682());
        }
        return cobbleDollars;
    }

    @Override
    public void cobbleDollars$setCobbleDollars(BigInteger cobbleDollars) {
        this.cobbleDollars = cobbleDollars;
    }
}

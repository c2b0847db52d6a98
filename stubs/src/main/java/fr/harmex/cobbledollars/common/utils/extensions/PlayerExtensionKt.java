// Stand-in for CobbleDollars' player functions: each player's saved account, one set per server.
// An online player's balance is written to it by updateCobbleDollarsAccount; while the player is
// offline it is read and changed directly.
package fr.harmex.cobbledollars.common.utils.extensions;

import fr.harmex.cobbledollars.common.utils.CobbleDollarsPlayer;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class PlayerExtensionKt {
    private static final Map<MinecraftServer, Map<UUID, BigInteger>> ACCOUNTS = new WeakHashMap<>();

    private PlayerExtensionKt() {
    }

    private static Map<UUID, BigInteger> accounts(MinecraftServer server) {
        return ACCOUNTS.computeIfAbsent(server, s -> new HashMap<>());
    }

    public static void updateCobbleDollarsAccount(class_3222 player) {
        accounts(player.method_5682()).put(player.method_5667(), ((CobbleDollarsPlayer) player).cobbleDollars$getCobbleDollars());
    }

    public static BigInteger getOfflineCobbleDollars(UUID uuid, MinecraftServer server) {
        return accounts(server).getOrDefault(uuid, BigInteger.ZERO);
    }

    /** Adds the amount (a negative one takes), or returns false and changes nothing when it would leave less than zero. */
    public static Boolean addOfflineCobbleDollars(UUID uuid, MinecraftServer server, BigInteger amount) {
        BigInteger balance = getOfflineCobbleDollars(uuid, server).add(amount);
        if (balance.signum() < 0) {
            return false;
        }
        accounts(server).put(uuid, balance);
        return true;
    }
}

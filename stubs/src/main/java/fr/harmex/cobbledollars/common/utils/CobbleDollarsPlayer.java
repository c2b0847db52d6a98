// Stand-in for CobbleDollars' player interface, which the mod adds to the server player: the
// balance an online player holds. The player stand-in (net.minecraft.class_3222) implements it.
package fr.harmex.cobbledollars.common.utils;

import java.math.BigInteger;

public interface CobbleDollarsPlayer {
    BigInteger cobbleDollars$getCobbleDollars();

    void cobbleDollars$setCobbleDollars(BigInteger cobbleDollars);
}

// Stand-in for Lightman's Currency's team interface, as far as the mod calls it.
package io.github.lightman314.lightmanscurrency.api.teams;

import java.util.UUID;

import net.minecraft.class_1657;

public interface ITeam {
    long getID();

    String getName();

    boolean hasBankAccount();

    boolean isMember(UUID player);

    boolean isAdmin(UUID player);

    boolean isOwner(class_1657 player);

    boolean canAccessBankAccount(class_1657 player);
}

// Stand-in for a Lightman's Currency team, made by the host: an owner (also its admin), members,
// and a bank account.
package io.github.lightman314.lightmanscurrency.api.teams;

import io.github.lightman314.lightmanscurrency.api.money.bank.BankAccount;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1657;

public class Team implements ITeam {
    private final long id;
    private final String name;
    private final UUID owner;
    private final Set<UUID> members = new HashSet<>();
    private final BankAccount bankAccount = new BankAccount();

    public Team(long id, String name, UUID owner, Collection<UUID> members) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.members.add(owner);
        this.members.addAll(members);
    }

    public BankAccount getBankAccount() {
        return bankAccount;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasBankAccount() {
        // Always true here, whereas a real team has no bank account until one is created.
        return true;
    }

    @Override
    public boolean isMember(UUID player) {
        return members.contains(player);
    }

    @Override
    public boolean isAdmin(UUID player) {
        // Only the owner counts here, whereas real teams also hold promoted admins.
        return owner.equals(player);
    }

    @Override
    public boolean isOwner(class_1657 player) {
        return owner.equals(player.method_5667());
    }

    @Override
    public boolean canAccessBankAccount(class_1657 player) {
        return isAdmin(player.method_5667());
    }
}

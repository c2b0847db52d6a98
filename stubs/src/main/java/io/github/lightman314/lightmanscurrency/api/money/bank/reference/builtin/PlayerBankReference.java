// Stand-in for Lightman's Currency's player bank reference: every player has a bank account.
package io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin;

import io.github.lightman314.lightmanscurrency.api.money.bank.BankAccount;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public record PlayerBankReference(UUID player) {
    private static final Map<UUID, BankAccount> ACCOUNTS = new HashMap<>();

    public static PlayerBankReference of(UUID player) {
        return new PlayerBankReference(player);
    }

    public BankAccount get() {
        return ACCOUNTS.computeIfAbsent(player, uuid -> new BankAccount());
    }
}

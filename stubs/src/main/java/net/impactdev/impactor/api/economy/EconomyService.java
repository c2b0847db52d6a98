// Stand-in for Impactor's economy service: one primary currency, and in it an account per player
// whose balance (in dollars) a withdrawal cannot take below zero.
package net.impactdev.impactor.api.economy;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class EconomyService {
    private static final EconomyService INSTANCE = new EconomyService();

    private final Currencies currencies = new Currencies();

    public static EconomyService instance() {
        return INSTANCE;
    }

    public Currencies currencies() {
        return currencies;
    }

    /** The player's account in the currency, opened empty on first use. */
    public CompletableFuture<Account> account(Currency currency, UUID uuid) {
        return CompletableFuture.completedFuture(currency.accounts.computeIfAbsent(uuid, id -> new Account()));
    }

    public static final class Currencies {
        private final Currency primary = new Currency();

        public Currency primary() {
            return primary;
        }
    }

    public static final class Currency {
        private final Map<UUID, Account> accounts = new HashMap<>();
    }

    public static final class Account {
        private BigDecimal balance = BigDecimal.ZERO;

        public BigDecimal balance() {
            return balance;
        }

        public Transaction withdraw(BigDecimal amount) {
            if (balance.compareTo(amount) < 0) {
                return new Transaction(false);
            }
            balance = balance.subtract(amount);
            return new Transaction(true);
        }

        public Transaction deposit(BigDecimal amount) {
            balance = balance.add(amount);
            return new Transaction(true);
        }
    }

    public record Transaction(boolean successful) {
    }
}

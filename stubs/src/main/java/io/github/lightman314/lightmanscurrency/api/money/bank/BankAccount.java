// Stand-in for a Lightman's Currency bank account: core units stored per currency chain.
package io.github.lightman314.lightmanscurrency.api.money.bank;

import io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue;
import io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BankAccount {
    private final Map<String, Long> stored = new LinkedHashMap<>();

    public MoneyView getStoredMoney() {
        return new MoneyView(stored.entrySet().stream()
                .filter(entry -> entry.getValue() > 0)
                .map(entry -> (MoneyValue) CoinValue.fromNumber(entry.getKey(), entry.getValue()))
                .toList());
    }

    /** Takes the whole amount and returns it, or takes nothing and returns an empty value. */
    public MoneyValue withdrawMoney(MoneyValue amount) {
        long held = stored.getOrDefault(amount.getChain(), 0L);
        if (held < amount.getCoreValue()) {
            return CoinValue.fromNumber(amount.getChain(), 0);
        }
        stored.put(amount.getChain(), held - amount.getCoreValue());
        return amount;
    }

    public void depositMoney(MoneyValue amount) {
        stored.merge(amount.getChain(), amount.getCoreValue(), Long::sum);
    }

    public void setDirty() {
    }

    /** The stored money, one value per chain. */
    public record MoneyView(List<MoneyValue> allValues) {
    }
}

// Stand-in for Lightman's Currency's CoinValue: copper units on a coin chain ("main": copper 1,
// iron 10, gold 100, emerald 1000, diamond 10000, netherite 100000), shown as e.g. "1d5e2g".
package io.github.lightman314.lightmanscurrency.api.money.value.builtin;

import io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue;

public class CoinValue extends MoneyValue {
    /**
     * Every chain name gets these same coins here, whereas in Lightman's Currency each chain has
     * its own coins.
     */
    private static final long[] COIN_VALUES = {100000, 10000, 1000, 100, 10, 1};
    private static final char[] COIN_LETTERS = {'n', 'd', 'e', 'g', 'i', 'c'};

    private CoinValue(String chain, long value) {
        super(chain, value);
    }

    public static CoinValue fromNumber(String chain, long value) {
        return new CoinValue(chain, Math.max(0, value));
    }

    @Override
    public String getUniqueName() {
        return "lightmanscurrency!coins!" + getChain();
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder();
        long remaining = getCoreValue();
        for (int i = 0; i < COIN_VALUES.length; i++) {
            if (remaining >= COIN_VALUES[i]) {
                text.append(remaining / COIN_VALUES[i]).append(COIN_LETTERS[i]);
                remaining %= COIN_VALUES[i];
            }
        }
        return text.toString();
    }
}

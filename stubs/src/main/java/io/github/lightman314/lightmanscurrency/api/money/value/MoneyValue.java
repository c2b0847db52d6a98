// Stand-in for Lightman's Currency's MoneyValue: an amount in core units on a currency chain.
package io.github.lightman314.lightmanscurrency.api.money.value;

public abstract class MoneyValue {
    private final String chain;
    private final long coreValue;

    protected MoneyValue(String chain, long coreValue) {
        this.chain = chain;
        this.coreValue = coreValue;
    }

    public String getChain() {
        return chain;
    }

    public long getCoreValue() {
        return coreValue;
    }

    public boolean isEmpty() {
        return coreValue <= 0;
    }

    public abstract String getUniqueName();

    public abstract String getString();
}

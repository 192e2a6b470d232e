package com.rallavex.rpp.networkconfig.bonding;

import java.util.ArrayList;
import java.util.List;

/**
 * A bonding driver parameter, such as <code>mode=1</code> or <code>miimon=100</code>;
 * {@link #toString()} gives it as BONDING_OPTS holds it.
 *
 * @param <T>
 *            type of the value
 */
public class BondingOption<T> {

    private final String name;
    private final T value;

    protected BondingOption(String name, T value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Reads the parameters of a BONDING_OPTS value.
     *
     * @param options
     *            <code>name=value</code> words separated by blanks
     * @return the options, in order, with text values; a word without <code>=</code> gives an
     *         option without value
     */
    public static List<BondingOption<?>> fromOptionsString(String options) {
        List<BondingOption<?>> result = new ArrayList<BondingOption<?>>();
        for (String word : options.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                String[] parts = word.split("=", 2);
                result.add(new BondingOption<String>(parts[0], parts.length > 1 ? parts[1] : null));
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return value == null ? name : name + "=" + value;
    }
}

package com.rallavex.rpp.networkconfig.centos.ip;

/**
 * One term of an ip selector: a keyword from a selector enum and its value, rendered as e.g.
 * "dev eth0".
 *
 * @param <E> the enum of the keywords
 */
public abstract class AbstractIpSelectorOption<E extends Enum<E>> {

    private final E selectorType;
    private final String selectorValue;

    protected AbstractIpSelectorOption(final E selectorType, final String selectorValue) {
        this.selectorType = selectorType;
        this.selectorValue = selectorValue;
    }

    public E getSelectorType() {
        return selectorType;
    }

    public String getSelectorValue() {
        return selectorValue;
    }

    /**
     * Renders the lower-case keyword and the value, e.g. "dev eth0".
     */
    @Override
    public String toString() {
        return String.valueOf(selectorType).toLowerCase() + " " + selectorValue;
    }
}

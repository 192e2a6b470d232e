package com.rallavex.rpp.networkconfig;

/**
 * Options of the DHCPv6 client (DHCPV6C_OPTIONS of an ifcfg script); toString gives the option
 * as written to the script. The two DUID options take two words.
 */
public enum DhcpOptionV6 {
    INFORMATION_ONLY("-S"),
    TEMPORARY_ADDRESS("-T"),
    PREFIX_DELEGATION("-P"),
    NORMAL_ADDRESS("-N"),
    DEFAULT_LINK_LOCAL("-D LL"),
    DEFAULT_LINK_LOCAL_TIMESTAMP("-D LLT");

    private final String optionValue;

    private DhcpOptionV6(final String optionValue) {
        this.optionValue = optionValue;
    }

    /**
     * @param optionValue the option text, e.g. "-S" or "-D LL"
     * @return the option with exactly that text
     * @throws IllegalArgumentException if no option has that text
     */
    public static DhcpOptionV6 getByOptionValue(final String optionValue) {
        for (final DhcpOptionV6 option : values()) {
            if (option.optionValue.equals(optionValue)) {
                return option;
            }
        }
        throw new IllegalArgumentException("Unknown DHCPv6 option: " + optionValue);
    }

    @Override
    public String toString() {
        return optionValue;
    }
}

package com.rallavex.rpp.networkconfig.dhclient;

/**
 * A statement that applies a DHCP option, such as <code>supersede domain-name "example.com";</code>.
 * The option may be null when the parser could not give it a value; such a statement is not
 * written.
 */
public abstract class DhcpOptionWrapper extends DhClientOption<DhcpOption<?>> {

    protected DhcpOptionWrapper(OptionName optionName, DhcpOption<?> option) {
        super(optionName, option);
    }

    @Override
    public String encode() {
        String option = getValue() == null ? "" : getValue().encode();
        return option.isEmpty() ? "" : getOptionName() + " " + option;
    }
}

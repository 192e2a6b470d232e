/*
 * A bond interface whose device name is built from a number, so 3 gives "bond3". Its bonding
 * options are kept in a list that setBondingOptions replaces in the given order.
 */
package com.rallavex.rpp.networkconfig.ip.link;

import com.rallavex.rpp.networkconfig.bonding.BondingOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A channel bonding interface bondN with its bonding options.
 */
public class BondInterface extends TypedNetworkInterface {

    private final List<BondingOption<?>> bondingOptions = new ArrayList<BondingOption<?>>();

    public BondInterface(final int bondNumber) {
        super("bond" + bondNumber);
    }

    @Override
    public NetworkInterfaceType getType() {
        return NetworkInterfaceType.Bond;
    }

    public List<BondingOption<?>> getBondingOptions() {
        return bondingOptions;
    }

    public void setBondingOptions(final BondingOption<?>[] bondingOptions) {
        this.bondingOptions.clear();
        this.bondingOptions.addAll(Arrays.asList(bondingOptions));
    }

    /**
     * Among the classes shown, only bonds get a setter for the inherited hardware address.
     */
    public void setHwAddr(final String hwAddr) {
        this.hwAddr = hwAddr;
    }
}

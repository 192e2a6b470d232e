package com.rallavex.rpp.networkconfig.ip.link;

import java.util.ArrayList;
import java.util.List;

/**
 * An interface of a known kind (Ethernet, bond or loopback) that can carry sub-interfaces.
 */
public abstract class TypedNetworkInterface extends AbstractNetworkInterface {

    private final List<SubInterface> subInterfaces = new ArrayList<SubInterface>();
    private Boolean onBoot;
    protected String hwAddr;

    protected TypedNetworkInterface(final String deviceName) {
        super(deviceName);
    }

    /**
     * @return the kind, which matches the run-time class
     */
    public abstract NetworkInterfaceType getType();

    public List<SubInterface> getSubInterfaces() {
        return subInterfaces;
    }

    public void addSubInterface(final SubInterface subInterface) {
        subInterfaces.add(subInterface);
    }

    public Boolean getOnBoot() {
        return onBoot;
    }

    public void setOnBoot(final Boolean onBoot) {
        this.onBoot = onBoot;
    }

    public String getHwAddr() {
        return hwAddr;
    }
}

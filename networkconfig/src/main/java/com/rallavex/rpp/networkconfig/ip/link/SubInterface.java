package com.rallavex.rpp.networkconfig.ip.link;

/**
 * A VLAN (eth0.5) or alias (eth0:1) interface on top of a typed interface.
 */
public class SubInterface extends AbstractNetworkInterface {

    private Boolean onParent;
    private Boolean vlan;

    public SubInterface(final String deviceName) {
        super(deviceName);
    }

    public Boolean getOnParent() {
        return onParent;
    }

    public void setOnParent(final Boolean onParent) {
        this.onParent = onParent;
    }

    public Boolean getVlan() {
        return vlan;
    }

    public void setVlan(final Boolean vlan) {
        this.vlan = vlan;
    }
}

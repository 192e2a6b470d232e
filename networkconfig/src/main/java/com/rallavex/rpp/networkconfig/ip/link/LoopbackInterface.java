/*
 * The fixed loopback device lo; any two instances are equal, since equality uses only the class
 * and the device name.
 */
package com.rallavex.rpp.networkconfig.ip.link;

/**
 * The loopback interface lo.
 */
public class LoopbackInterface extends TypedNetworkInterface {

    public LoopbackInterface() {
        super("lo");
    }

    @Override
    public NetworkInterfaceType getType() {
        return NetworkInterfaceType.Loopback;
    }
}

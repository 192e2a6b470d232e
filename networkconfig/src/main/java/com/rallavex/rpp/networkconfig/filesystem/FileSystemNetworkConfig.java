/*
 * Exposes adding and removing Ethernet interfaces on the networkInterfaces collection inherited
 * from PlcmNetworkConfig, which the constructors initialise either empty or from a given set.
 */
package com.rallavex.rpp.networkconfig.filesystem;

import com.rallavex.rpp.networkconfig.PlcmNetworkConfig;
import com.rallavex.rpp.networkconfig.ip.link.EthernetInterface;
import com.rallavex.rpp.networkconfig.ip.link.TypedNetworkInterface;

import java.util.Set;

/**
 * Subclass that exposes ability to add/remove Ethernet Interfaces.
 *
 */
public class FileSystemNetworkConfig extends PlcmNetworkConfig {

    public FileSystemNetworkConfig() {
        super();
    }

    public FileSystemNetworkConfig(Set<TypedNetworkInterface> deviceInterfaces) {
        super(deviceInterfaces);
    }

    public void addEthernetInterface(EthernetInterface eth) {
        networkInterfaces.add(eth);
    }

    public boolean removeEthernetInterface(EthernetInterface eth) {
        // Returns whatever the inherited collection's remove reports, which is false when the
        // interface was not present.
        return networkInterfaces.remove(eth);
    }
}

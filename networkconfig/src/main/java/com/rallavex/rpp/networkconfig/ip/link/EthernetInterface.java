/*
 * Adds Ethernet-only state to TypedNetworkInterface: the hardware address, given once at
 * construction, and settings filled in afterwards through accessors. The LAN security config and
 * the ethtool option list are created with the object and returned live, so callers edit them in
 * place. Driver info, IPv6 kernel settings, hot-plug, master, slave and UUID start null until they
 * are set.
 */
package com.rallavex.rpp.networkconfig.ip.link;

import com.rallavex.rpp.networkconfig.Ipv6KernelConfig;
import com.rallavex.rpp.networkconfig.NetworkDriverInfo;
import com.rallavex.rpp.networkconfig.ethtool.EthToolOption;
import com.rallavex.rpp.networkconfig.security.LanSecurityConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * An Ethernet device with its hardware address, ethtool options, bonding slave settings, driver,
 * IPv6 kernel settings and LAN security (802.1X) configuration.
 */
public class EthernetInterface extends TypedNetworkInterface {

    /**
     * Final and created eagerly, so getLanSecurityConfig returns the same object for the whole
     * life of the interface.
     */
    private final LanSecurityConfig lanSecurityConfig = new LanSecurityConfig();
    /**
     * Keeps the options in the order given, such as the order EthToolOption.fromOptionsString
     * returns them in.
     */
    private final List<EthToolOption<?>> ethToolOptions = new ArrayList<EthToolOption<?>>();
    private NetworkDriverInfo driverInfo;
    private Ipv6KernelConfig ipv6KernelConfig;
    private Boolean hotPlug;
    private String master;
    private Boolean slave;
    private UUID uuid;

    /**
     * @param deviceName the device name, e.g. eth0
     * @param hwAddr the hardware address; null is taken as unknown (empty)
     */
    public EthernetInterface(final String deviceName, final String hwAddr) {
        super(deviceName);
        // Normalising here lets code reading getHwAddr test for an empty string instead of null.
        this.hwAddr = (hwAddr == null) ? "" : hwAddr;
    }

    /**
     * For an interface known only by its scripts: the hardware address is unknown (empty).
     */
    public EthernetInterface(final String deviceName) {
        // Passes null so that both constructors go through the same normalisation.
        this(deviceName, null);
    }

    @Override
    public NetworkInterfaceType getType() {
        return NetworkInterfaceType.Ethernet;
    }

    public LanSecurityConfig getLanSecurityConfig() {
        return lanSecurityConfig;
    }

    public List<EthToolOption<?>> getEthToolOptions() {
        return ethToolOptions;
    }

    public void setEthToolOptions(final EthToolOption<?>[] ethToolOptions) {
        this.ethToolOptions.clear();
        // Replaces rather than appends; an empty array leaves no options.
        this.ethToolOptions.addAll(Arrays.asList(ethToolOptions));
    }

    public NetworkDriverInfo getDriverInfo() {
        return driverInfo;
    }

    public void setDriverInfo(final NetworkDriverInfo driverInfo) {
        this.driverInfo = driverInfo;
    }

    public Ipv6KernelConfig getIpv6KernelConfig() {
        return ipv6KernelConfig;
    }

    public void setIpv6KernelConfig(final Ipv6KernelConfig ipv6KernelConfig) {
        this.ipv6KernelConfig = ipv6KernelConfig;
    }

    public Boolean getHotPlug() {
        return hotPlug;
    }

    public void setHotPlug(final Boolean hotPlug) {
        this.hotPlug = hotPlug;
    }

    public String getMaster() {
        return master;
    }

    public void setMaster(final String master) {
        this.master = master;
    }

    public Boolean getSlave() {
        return slave;
    }

    public void setSlave(final Boolean slave) {
        this.slave = slave;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(final UUID uuid) {
        this.uuid = uuid;
    }
}

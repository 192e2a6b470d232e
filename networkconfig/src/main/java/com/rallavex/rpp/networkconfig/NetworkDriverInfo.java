package com.rallavex.rpp.networkconfig;

/**
 * Driver and firmware of a network device as ethtool reports them; any value may be null.
 */
public class NetworkDriverInfo {

    private final String driverName;
    private final String driverVersion;
    private String firmwareVersion;

    public NetworkDriverInfo(final String driverName, final String driverVersion) {
        this.driverName = driverName;
        this.driverVersion = driverVersion;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverVersion() {
        return driverVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(final String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
}

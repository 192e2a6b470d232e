package com.rallavex.rpp.networkconfig.ethtool;

/**
 * A link mode a device advertises, named <code>DUPLEX_speed</code>, with its bit in the mask of
 * <code>ethtool -s ... advertise</code>.
 */
public enum AdvertiseValue {
    HALF_10(0x001),
    FULL_10(0x002),
    HALF_100(0x004),
    FULL_100(0x008),
    HALF_1000(0x010),
    FULL_1000(0x020),
    FULL_10000(0x1000);

    final long mask;

    AdvertiseValue(long mask) {
        this.mask = mask;
    }
}

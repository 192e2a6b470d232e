package com.rallavex.rpp.networkconfig.ethtool;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * The link modes to advertise, as ethtool's mask: <code>advertise 0x2f</code>.
 */
public class AdvertiseOption extends EthToolOption<Set<AdvertiseValue>> {

    static final String KEYWORD = "advertise";

    public AdvertiseOption(AdvertiseValue... modes) {
        super(KEYWORD, EnumSet.noneOf(AdvertiseValue.class));
        getValue().addAll(Arrays.asList(modes));
    }

    /**
     * @param mask
     *            the mask, in hexadecimal with <code>0x</code> or in decimal; bits of other
     *            modes are dropped
     * @throws IllegalArgumentException
     *             if the mask is not a number
     */
    static AdvertiseOption decode(String mask) {
        long bits = Long.decode(mask);
        EnumSet<AdvertiseValue> modes = EnumSet.noneOf(AdvertiseValue.class);
        for (AdvertiseValue mode : AdvertiseValue.values()) {
            if ((bits & mode.mask) != 0) {
                modes.add(mode);
            }
        }
        return new AdvertiseOption(modes.toArray(new AdvertiseValue[0]));
    }

    @Override
    protected String encodeValue() {
        long bits = 0;
        for (AdvertiseValue mode : getValue()) {
            bits |= mode.mask;
        }
        return "0x" + Long.toHexString(bits);
    }
}

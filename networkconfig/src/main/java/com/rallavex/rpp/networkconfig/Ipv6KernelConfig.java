package com.rallavex.rpp.networkconfig;

/**
 * IPv6 kernel settings of all interfaces, of new interfaces or of one interface. A value that
 * was not read stays null.
 */
public class Ipv6KernelConfig {

    private Boolean ipv6Disabled;
    private Boolean autoconf;
    private Integer mtu;

    public Boolean isIpv6Disabled() {
        return ipv6Disabled;
    }

    public void setIpv6Disabled(final boolean ipv6Disabled) {
        this.ipv6Disabled = ipv6Disabled;
    }

    public Boolean isAutoconf() {
        return autoconf;
    }

    public void setAutoconf(final boolean autoconf) {
        this.autoconf = autoconf;
    }

    public Integer getMtu() {
        return mtu;
    }

    public void setMtu(final Integer mtu) {
        this.mtu = mtu;
    }
}

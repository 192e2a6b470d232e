package com.rallavex.rpp.networkconfig;

import com.rallavex.rpp.networkconfig.ip.TypeOfService;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRouteType;

import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Locations and fixed values of a CentOS 6 host.
 * <p>
 * The system property {@code networkconfig.root} names the folder that stands for {@code /}, and
 * {@code networkconfig.bin} one folder that holds every command; unset, the CentOS paths apply.
 */
public final class NetworkConfigConstants {

    public static final String ROOT_DIR_PROPERTY = "networkconfig.root";
    public static final String BIN_DIR_PROPERTY = "networkconfig.bin";

    public static final File ROOT_DIR = new File(System.getProperty(ROOT_DIR_PROPERTY, "/"));
    public static final File ETC_DIR = new File(ROOT_DIR, "etc");
    public static final File HOST_TABLE_FILE = new File(ETC_DIR, "hosts");
    public static final File DNS_CONFIG_FILE = new File(ETC_DIR, "resolv.conf");
    public static final File SYSCTL_FILE = new File(ETC_DIR, "sysctl.conf");
    public static final File DHCP_DIR = new File(ETC_DIR, "dhcp");
    public static final File DHCLIENT_CONFIG_FILE = new File(DHCP_DIR, "dhclient.conf");
    public static final File SUPPLICANT_DIR = new File(ETC_DIR, "wpa_supplicant");
    public static final File ROUTE_TABLES_FILE = new File(ETC_DIR, "iproute2/rt_tables");
    public static final File SYSCONFIG_DIR = new File(ETC_DIR, "sysconfig");
    public static final File NETWORK_CONFG_FILE = new File(SYSCONFIG_DIR, "network");
    public static final File NETWORK_SCRIPTS_DIR = new File(SYSCONFIG_DIR, "network-scripts");
    public static final File IPV6_PROC_DIR = new File(ROOT_DIR, "proc/sys/net/ipv6/conf");

    public static final File SUDO_CMD = command("sudo", "/usr/bin/sudo");
    public static final File IP_CMD = command("ip", "/sbin/ip");
    public static final File ETHTOOL_CMD = command("ethtool", "/sbin/ethtool");
    public static final File HOSTNAME_CMD = command("hostname", "/bin/hostname");
    public static final File CHKCONFIG_CMD = command("chkconfig", "/sbin/chkconfig");
    public static final File SERVICE_CMD = command("service", "/sbin/service");
    public static final File CP_CMD = command("cp", "/bin/cp");
    public static final File RM_CMD = command("rm", "/bin/rm");
    /** Prints a supplicant file; run through sudo because the files are readable by root only. */
    public static final File SUPPLICANT_CMD = command("cat", "/bin/cat");

    /** Verbs of the service command. */
    public enum SERVICE_CMD_DIRECTIVE {
        START,
        STOP,
        RESTART
    }

    /** Runlevels in which a service counts as enabled. */
    public static final Integer[] SERVICE_RUN_LEVELS = { 3, 5 };

    public static final String LOCALHOST_FQDN = "localhost";
    public static final String[] ALIASES_IPV4 = { "localhost.localdomain", "localhost4", "localhost4.localdomain4" };
    public static final String[] ALIASES_IPV6 = { "localhost.localdomain", "localhost6", "localhost6.localdomain6" };

    public static final int LOCAL_ROUTE_TABLE_ID = 255;
    public static final int MAIN_ROUTE_TABLE_ID = 254;
    public static final int DEFAULT_ROUTE_TABLE_ID = 253;
    public static final int UNSPEC_ROUTE_TABLE_ID = 0;

    /** Types a routing rule may have. */
    public static final Set<NetworkRouteType> ROUTING_RULE_TYPES = Collections.unmodifiableSet(EnumSet.of(
            NetworkRouteType.UNICAST, NetworkRouteType.BLACKHOLE, NetworkRouteType.UNREACHABLE,
            NetworkRouteType.PROHIBIT, NetworkRouteType.NAT, NetworkRouteType.MASQUERADE));

    /** Type of service values an IPv4 rule may select. */
    public static final Set<TypeOfService> IPV4_TOS_VALUES = Collections.unmodifiableSet(EnumSet.allOf(TypeOfService.class));

    private NetworkConfigConstants() {
    }

    private static File command(String name, String centosPath) {
        String binDir = System.getProperty(BIN_DIR_PROPERTY);
        return binDir == null ? new File(centosPath) : new File(binDir, name);
    }
}

package com.rallavex.rpp.networkconfig.centos.security;

import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;
import com.rallavex.rpp.networkconfig.security.LanSecurityConfig;

import java.util.Map;

/**
 * Maps a {@link LanSecurityConfig} to the values of a wired wpa_supplicant file and back. The
 * file always asks for IEEE 802.1X key management on a wired link (no scanning), with the control
 * socket in the usual place; the other values come from the configuration.
 */
public final class SupplicantConfigHelper {

    private static final String CTRL_INTERFACE_DIR = "/var/run/wpa_supplicant";
    private static final String AP_SCAN_WIRED = "0";
    private static final String KEY_MGMT_IEEE8021X = "IEEE8021X";

    private static final SupplicantConfigKey[] NON_NETWORK_KEYS = { SupplicantConfigKey.CTRL_INTERFACE,
            SupplicantConfigKey.AP_SCAN };

    private static final SupplicantConfigKey[] NETWORK_KEYS = { SupplicantConfigKey.KEY_MGMT,
            SupplicantConfigKey.EAP, SupplicantConfigKey.IDENTITY, SupplicantConfigKey.PASSWORD,
            SupplicantConfigKey.CA_CERT, SupplicantConfigKey.CLIENT_CERT, SupplicantConfigKey.PRIVATE_KEY,
            SupplicantConfigKey.PRIVATE_KEY_PASSWD, SupplicantConfigKey.PHASE2 };

    private SupplicantConfigHelper() {
    }

    /** @return the keys written before the network block */
    public static SupplicantConfigKey[] getNonNetworkConfigKeys() {
        return NON_NETWORK_KEYS.clone();
    }

    /** @return the keys written inside the network block */
    public static SupplicantConfigKey[] getNetworkConfigKeys() {
        return NETWORK_KEYS.clone();
    }

    /**
     * @return the value to write for the key, text in double quotes, or <code>null</code> when the
     *         key is to be left out
     */
    public static String getConfigValue(SupplicantConfigKey key, LanSecurityConfig config) {
        switch (key) {
        case CTRL_INTERFACE:
            return CTRL_INTERFACE_DIR;
        case AP_SCAN:
            return AP_SCAN_WIRED;
        case KEY_MGMT:
            return KEY_MGMT_IEEE8021X;
        case EAP:
            return config.getMethod();
        case IDENTITY:
            return quote(config.getUserName());
        case PASSWORD:
            return quote(config.getPassword());
        case CA_CERT:
            return quote(config.getCaCertFile());
        case CLIENT_CERT:
            return quote(config.getClientCertFile());
        case PRIVATE_KEY:
            return quote(config.getClientKeyFile());
        case PRIVATE_KEY_PASSWD:
            return quote(config.getClientKeyPassword());
        case PHASE2:
            return quote(config.getProtocol());
        default:
            return null;
        }
    }

    /**
     * Sets the settings of the configuration from the values read from a supplicant file (quotes
     * already removed); a missing value sets <code>null</code>.
     *
     * @throws ConfigurationParsingException
     *             declared for readers that reject a value
     */
    public static void applyConfig(LanSecurityConfig config, Map<SupplicantConfigKey, String> values)
            throws ConfigurationParsingException {
        config.setMethod(values.get(SupplicantConfigKey.EAP));
        config.setUserName(values.get(SupplicantConfigKey.IDENTITY));
        config.setPassword(values.get(SupplicantConfigKey.PASSWORD));
        config.setCaCertFile(values.get(SupplicantConfigKey.CA_CERT));
        config.setClientCertFile(values.get(SupplicantConfigKey.CLIENT_CERT));
        config.setClientKeyFile(values.get(SupplicantConfigKey.PRIVATE_KEY));
        config.setClientKeyPassword(values.get(SupplicantConfigKey.PRIVATE_KEY_PASSWD));
        config.setProtocol(values.get(SupplicantConfigKey.PHASE2));
    }

    private static String quote(String value) {
        return value == null ? null : "\"" + value + "\"";
    }
}

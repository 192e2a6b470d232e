package com.rallavex.rpp.networkconfig.centos.security;

/**
 * Keys of a wired wpa_supplicant file; the lower-cased name is the key as written in the file.
 * {@link #NETWORK} opens the block of the network settings and has no value of its own.
 */
public enum SupplicantConfigKey {
    CTRL_INTERFACE,
    AP_SCAN,
    NETWORK,
    KEY_MGMT,
    EAP,
    IDENTITY,
    PASSWORD,
    CA_CERT,
    CLIENT_CERT,
    PRIVATE_KEY,
    PRIVATE_KEY_PASSWD,
    PHASE2
}

package com.rallavex.rpp.networkconfig.security;

/**
 * IEEE 802.1X authentication of a wired interface: whether it is on, the EAP method, the inner
 * (phase 2) authentication, the credentials and the certificate and key files.
 */
public class LanSecurityConfig {

    private boolean enabled;
    private String method;
    private String protocol;
    private String userName;
    private String password;
    private String caCertFile;
    private String clientCertFile;
    private String clientKeyFile;
    private String clientKeyPassword;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** @return the EAP method, e.g. PEAP, TLS, TTLS or MD5 */
    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /** @return the inner authentication, e.g. auth=MSCHAPV2 */
    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCaCertFile() {
        return caCertFile;
    }

    public void setCaCertFile(String caCertFile) {
        this.caCertFile = caCertFile;
    }

    public String getClientCertFile() {
        return clientCertFile;
    }

    public void setClientCertFile(String clientCertFile) {
        this.clientCertFile = clientCertFile;
    }

    public String getClientKeyFile() {
        return clientKeyFile;
    }

    public void setClientKeyFile(String clientKeyFile) {
        this.clientKeyFile = clientKeyFile;
    }

    public String getClientKeyPassword() {
        return clientKeyPassword;
    }

    public void setClientKeyPassword(String clientKeyPassword) {
        this.clientKeyPassword = clientKeyPassword;
    }
}

/*
 * Writes CentOS-style network configuration files: the global network file, resolv.conf,
 * per-device ifcfg, route and rule scripts, wired wpa_supplicant files, the hosts table and
 * dhclient.conf. The constructor resolves every target path once and stores it in final fields.
 * When the root is NetworkConfigConstants.ROOT_DIR, it uses the system path constants; otherwise
 * it uses a mirrored tree under the root, creating missing directories. Most write methods
 * truncate their file, add an optional "#" header from PlcmNetworkUtil.formatComment, then walk a
 * key enum and emit KEY=value only for non-null values. writeInterfaces dispatches on interface
 * type, and the interface writers go on to write sub-interface, route and rule files.
 */
package com.rallavex.rpp.networkconfig.centos;

import com.google.common.base.Joiner;
import com.rallavex.rpp.networkconfig.HostTableEntry;
import com.rallavex.rpp.networkconfig.NetworkConfigConstants;
import com.rallavex.rpp.networkconfig.PlcmNetworkConfig;
import com.rallavex.rpp.networkconfig.centos.dns.DnsConfigKey;
import com.rallavex.rpp.networkconfig.centos.dns.DnsScriptParser;
import com.rallavex.rpp.networkconfig.centos.security.SupplicantConfigHelper;
import com.rallavex.rpp.networkconfig.centos.security.SupplicantConfigKey;
import com.rallavex.rpp.networkconfig.centos.util.PlcmNetworkUtil;
import com.rallavex.rpp.networkconfig.dhclient.DhClientConfig;
import com.rallavex.rpp.networkconfig.dns.DnsConfig;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationSaveException;
import com.rallavex.rpp.networkconfig.ip.IpFamily;
import com.rallavex.rpp.networkconfig.ip.link.BondInterface;
import com.rallavex.rpp.networkconfig.ip.link.EthernetInterface;
import com.rallavex.rpp.networkconfig.ip.link.LoopbackInterface;
import com.rallavex.rpp.networkconfig.ip.link.SubInterface;
import com.rallavex.rpp.networkconfig.ip.link.TypedNetworkInterface;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRoute;
import com.rallavex.rpp.networkconfig.ip.rule.RoutingRule;
import com.rallavex.rpp.networkconfig.security.LanSecurityConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Write Centos-compatible network configuration files.
 *
 */
public class CentosNetworkConfigurationWriter implements
    NetworkConfigurationWriter {

  private static final Logger LOG = LoggerFactory.getLogger(CentosNetworkConfigurationWriter.class);

  /**
   * Root that all other paths are resolved against, and the value getRootDir returns.
   */
  private final File rootDir;
  private final File hostsFile;
  private final File globalConfigFile;
  private final File dnsConfigFile;
  private final File dhClientConfigFile;
  /**
   * Target directory for the ifcfg-, route-, route6-, rule- and rule6- files; every interface
   * writer builds its file names against it.
   */
  private final File networkScriptsDir;
  /**
   * Directory for the per-device wired_supplicant files written by writeLanSecurity.
   */
  private final File supplicantDir;
  private final File dhClientDir;

  /**
   * Validates the root, then resolves each path. With a non-standard root such as /tmp/x, the
   * hosts file is /tmp/x/etc/hosts and the scripts go to /tmp/x/etc/sysconfig/network-scripts.
   * Directories are made with mkdir, which creates a single level, so etc must exist before
   * sysconfig, and sysconfig before network-scripts.
   */
  public CentosNetworkConfigurationWriter(File rootDir) throws IOException {

    this.rootDir = rootDir;

    String errMsg = "Failed to create temporary configuration structure";
    // Validate the temporary directory structure.
    if (!rootDir.exists() || !rootDir.isDirectory()) {
      // A missing root or a plain file as root fails at once; nothing is created in that case.
      String reason = ", specified root is not an existing directory";
      LOG.error(errMsg + reason);
      throw new IOException(errMsg + reason);
    }

    try {

      // File.equals compares path names as written, so only a root spelled exactly like the
      // constant selects the system paths; any other spelling gets the mirrored layout.
      final boolean stdRoot = NetworkConfigConstants.ROOT_DIR.equals(this.rootDir);

      /*
       * /etc directory content (static files)
       */
      final File etcDir = stdRoot ? NetworkConfigConstants.ETC_DIR : new File(this.rootDir, "etc");
      // Only one level is created here; this works because etc's parent is the root already
      // validated above. For the standard root the constant directory is checked the same way.
      if (!etcDir.exists() && !etcDir.mkdir()) {
        String reason = ", couldn't create " + etcDir.getName();
        LOG.error(errMsg + reason);
        throw new IOException(errMsg + reason);
      }

      // Only paths are resolved for plain files; each file is created later when its writer opens
      // it.
      hostsFile = stdRoot ? NetworkConfigConstants.HOST_TABLE_FILE : new File(etcDir, "hosts");
      dnsConfigFile = stdRoot ? NetworkConfigConstants.DNS_CONFIG_FILE : new File(etcDir, "resolv.conf");

      /*
       * /etc/sysconfig/network-scripts/* directory content
       */
      File sysConfigDir = stdRoot ? NetworkConfigConstants.SYSCONFIG_DIR : new File(etcDir, "sysconfig");
      // Depends on etcDir existing, because mkdir does not create missing parents.
      if (!sysConfigDir.exists() && !sysConfigDir.mkdir()) {
        String reason = ", couldn't create " + sysConfigDir.getName();
        LOG.error(errMsg + reason);
        throw new IOException(errMsg + reason);
      }

      // Nested under sysConfigDir, so it can only be created after the check above succeeds.
      networkScriptsDir = stdRoot ? NetworkConfigConstants.NETWORK_SCRIPTS_DIR : new File(
          sysConfigDir, "network-scripts");
      if (!networkScriptsDir.exists() && !networkScriptsDir.mkdir()) {
        String reason = ", couldn't create " + networkScriptsDir.getName();
        LOG.error(errMsg + reason);
        throw new IOException(errMsg + reason);
      }

      // Global settings file sits directly in sysconfig, beside network-scripts rather than inside
      // it.
      globalConfigFile = stdRoot ? NetworkConfigConstants.NETWORK_CONFG_FILE : new File(
          sysConfigDir, "network");

      /*
       * /etc/wpa_supplicant/ directory content
       */
      supplicantDir = stdRoot ? NetworkConfigConstants.SUPPLICANT_DIR : new File(etcDir,
          "wpa_supplicant");
      // Created under etc; it only has to exist before writeLanSecurity opens files in it.
      if (!supplicantDir.exists() && !supplicantDir.mkdir()) {
        String reason = ", couldn't create " + supplicantDir.getName();
        LOG.error(errMsg + reason);
        throw new IOException(errMsg + reason);
      }

      /*
       * /etc/dhcp/ directory content
       */
      dhClientDir = stdRoot ? NetworkConfigConstants.DHCP_DIR : new File(etcDir, "dhcp");
      // Must exist before dhClientConfigFile, which is resolved inside it, can be written.
      if (!dhClientDir.exists() && !dhClientDir.mkdir()) {
        String reason = ", couldn't create " + dhClientDir.getName();
        LOG.error(errMsg + reason);
        throw new IOException(errMsg + reason);
      }

      dhClientConfigFile = stdRoot ? NetworkConfigConstants.DHCLIENT_CONFIG_FILE : new File(
          dhClientDir, "dhclient.conf");

    } catch (SecurityException e) {
      // SecurityException thrown by exists or mkdir becomes an IOException, so callers handle one
      // checked failure type. The message falls back to the exception's simple class name when it
      // carries none, and is appended to errMsg with no separator.
      String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
      LOG.error(errMsg + reason);
      throw new IOException(errMsg + reason);
    }

  }

  @Override
  public File getRootDir() {
    return rootDir;
  }

  @Override
  public void writeGlobal(PlcmNetworkConfig config)
      throws ConfigurationSaveException {
    // One-argument overloads across the class pass this same default header text.
    writeGlobal(config, "#\n# Generated by Real Presence Platform Network Configuation Service\n#\n");
  }

  @Override
  public void writeGlobal(PlcmNetworkConfig config, final String headerComment)
      throws ConfigurationSaveException {

    // FileOutputStream truncates an existing file, so each call rewrites the global file from
    // scratch rather than merging with it.
    try (OutputStream os = new FileOutputStream(globalConfigFile)) {

      LOG.debug("Writing global configuration to:{}", globalConfigFile);
      // Tracks the key being written so the failure message can name it; it stays null if the
      // header write is what fails.
      String entryKey = null;
      try {
        if (headerComment != null && !headerComment.isEmpty()) {
          os.write(PlcmNetworkUtil.formatComment(headerComment, "#")
              .concat("\n").getBytes());
        }
        // Entries appear in enum declaration order. A key whose value is null is left out entirely
        // instead of being written as an empty assignment.
        for (GlobalConfigKey key : GlobalConfigKey.values()) {

          entryKey = key.name();

          String value = getGlobalValue(key, config);

          if (value != null) {
            String entry = Joiner.on("=").join(key.name(), value).concat("\n");
            // getBytes() encodes with the platform default charset, as every write in this class
            // does.
            os.write(entry.getBytes());
          }
        }
      } catch (IOException e) {

        String msg = String.format("[%s] Failed to write %s", "global", entryKey);
        LOG.error(msg, e);
        throw new ConfigurationSaveException(msg, e);
      }
    } catch (FileNotFoundException e) {
      LOG.error("could not find file:" + globalConfigFile, e);
      throw new ConfigurationSaveException("could not find file:" + globalConfigFile, e);
    } catch (IOException e) {
      LOG.error("Unexpected Exception", e);
      throw new ConfigurationSaveException("Unexpected Exception", e);
    }

  }

  /**
   * Maps one global key to its text value; null means the key is left out. A null key or config
   * yields null for every key.
   */
  private String getGlobalValue(GlobalConfigKey key, PlcmNetworkConfig config) {

    if (key == null || config == null) {
      return null;
    }

    switch (key) {
    case GATEWAY:
      // Gateway written as a literal address string via getHostAddress, with no name lookup.
      return config.getDefaultGatewayAddress() == null ? null : config
          .getDefaultGatewayAddress().getHostAddress();

    case GATEWAYDEV:
      return config.getDefaultGatewayDevice();

    case HOSTNAME:
      // Hostname "rpp" with domain "example.com" gives "rpp.example.com". A null hostname with
      // domain "corp" gives ".corp". A blank domain is skipped, and if the hostname is also null
      // the result is null. A domain with surrounding spaces is appended untrimmed.
      StringBuilder builder = new StringBuilder();
      if (config.getHostname() != null) {
        builder.append(config.getHostname());
      }
      if (config.getDomain() != null && !config.getDomain().trim().isEmpty()) {
        builder.append((".").concat(config.getDomain()));
      }
      return builder.length() > 0 ? builder.toString() : null;

    case NETWORKING:
      // Fixed value; the config plays no part.
      return "yes";

    case NETWORKING_IPV4:
      // Tri-state Boolean: null omits the key, true gives "yes", false gives "no". IPv6 below
      // follows the same rule.
      return config.getIpv4Networking() == null ? null : config
          .getIpv4Networking() ? "yes" : "no";

    case NETWORKING_IPV6:
      return config.getIpv6Networking() == null ? null : config
          .getIpv6Networking() ? "yes" : "no";

    case IPV6_DEFAULTGW:
      return config.getDefaultGatewayAddressIpv6() == null ? null : config
          .getDefaultGatewayAddressIpv6().getHostAddress();

    case NM_BOND_VLAN_ENABLED:
      // Fixed value for every config.
      return "no";

    default:
      // Reached only by enum constants that have no case above; such keys are logged and omitted.
      LOG.warn("Unsupported global config key: {}", key.name());
      return null;
    }
  }

  @Override
  public void writeDns(DnsConfig config) throws ConfigurationSaveException {
    writeDns(config, "#\n# Generated by Real Presence Platform Network Configuation Service\n#\n");
  }

  @Override
  public void writeDns(DnsConfig config, String headerComment)
      throws ConfigurationSaveException {

    try (OutputStream os = new FileOutputStream(dnsConfigFile)) {
      LOG.debug("Writing DNS configuration to:{}", dnsConfigFile);
      String entryKey = null;
      try {
        if (headerComment != null && !headerComment.isEmpty()) {
          os.write(PlcmNetworkUtil.formatComment(headerComment, "#")
              .concat("\n").getBytes());
        }
        // One key can yield several lines. For example, NAMESERVER with two addresses writes two
        // nameserver lines, in the order getNameServers returns them.
        for (DnsConfigKey key : DnsConfigKey.values()) {
          
          entryKey=key.name();
          String[] values = getDnsValue(key, config);
          if (values != null) {
            for (String value : values) {
              // Key and value are joined with DnsScriptParser.DNS_PARSE_DELIMITER, so the written
              // lines split the same way that parser splits them. The keyword comes from
              // key.toString(), not name().
              String entry = Joiner.on(DnsScriptParser.DNS_PARSE_DELIMITER.toString()).join(key.toString(), value)
                  .concat("\n");
              os.write(entry.getBytes());
            }
          }
        }
      } catch (IOException e) {
        String msg = String.format("[%s] Failed to write %s", "resolv.conf", entryKey);
        LOG.error(msg, e);
        throw new ConfigurationSaveException(msg, e);
      }
    } catch (FileNotFoundException e) {
      LOG.error("Unexpected Exception", e);
      throw new ConfigurationSaveException("Unexpected Exception", e);
    } catch (IOException e) {
      LOG.error("Unexpected Exception", e);
    }
  }

  /**
   * Collects the lines' values for one resolv.conf key. It returns null rather than an empty array
   * when there is nothing to write, and the caller then skips the key.
   */
  private String[] getDnsValue(DnsConfigKey key, DnsConfig config) {

    if (key == null || config == null) {
      return null;
    }

    List<String> values = new ArrayList<String>();

    switch (key) {
    case DOMAIN:
      // A domain that is blank after trimming is dropped, but the untrimmed value is what gets
      // written.
      if (config.getLocalDomain() != null
          && !config.getLocalDomain().trim().isEmpty()) {
        values.add(config.getLocalDomain());
      }
      break;
    case NAMESERVER:
      // getNameServers is iterated with no null check, so this path needs a non-null collection.
      for (InetAddress nameServer : config.getNameServers()) {
        values.add(nameServer.getHostAddress());
      }
      break;
    case OPTIONS:
      if (config.getDnsOptions() != null && !config.getDnsOptions().isEmpty()) {
        // Options are joined onto one line with spaces. For example, ["ndots:2","timeout:1"]
        // becomes "ndots:2 timeout:1". SEARCH and SORTLIST below work the same way.
        values.add(Joiner.on(" ").join(config.getDnsOptions()));
      }
      break;
    case SEARCH:
      if (config.getDomainSearchPath() != null
          && !config.getDomainSearchPath().isEmpty()) {
        values.add(Joiner.on(" ").join(config.getDomainSearchPath()));
      }
      break;
    case SORTLIST:
      if (config.getSortList() != null && !config.getSortList().isEmpty()) {
        values.add(Joiner.on(" ").join(config.getSortList()));
      }
      break;
    default:
      LOG.warn("Unsupported DNS config key: {}", key.name());
      break;
    }

    // The empty list maps to null, signalling the caller to skip this key.
    return values.isEmpty() ? null : values.toArray(new String[values.size()]);
  }

  @Override
  public void writeInterfaces(Collection<TypedNetworkInterface> ifaces)
      throws ConfigurationSaveException {
    writeInterfaces(ifaces, "#\n# Generated by Real Presence Platform Network Configuation Service\n#\n");
  }

  @Override
  public void writeInterfaces(Collection<TypedNetworkInterface> ifaces,
      final String headerComment) throws ConfigurationSaveException {

    // Each interface gets ifcfg-<deviceName>; for example, eth0 gives ifcfg-eth0. A type that
    // matches no case falls to default and has no file written. The casts rely on getType agreeing
    // with the object's concrete class.
    for (TypedNetworkInterface iface : ifaces) {
      String scriptFileName = "ifcfg-" + iface.getDeviceName();
      File scriptFile = new File(networkScriptsDir, scriptFileName);
      LOG.debug("Writing network interface configuration to:{}", scriptFile);
      switch (iface.getType()) {
      case Bond:
        writeInterface((BondInterface) iface, scriptFile, headerComment);
        break;
      case Ethernet:
        writeInterface((EthernetInterface) iface, scriptFile, headerComment);
        // The supplicant file is written only when a security config is present and enabled.
        // Otherwise nothing is written, and any existing supplicant file for the device is left as
        // it is.
        if (((EthernetInterface) iface).getLanSecurityConfig() != null) {
          LanSecurityConfig lanConfig = ((EthernetInterface) iface)
              .getLanSecurityConfig();
          if (lanConfig.isEnabled()) {
            writeLanSecurity(lanConfig, iface.getDeviceName(), headerComment);
          }
        }
        break;
      case Loopback:
        writeInterface((LoopbackInterface) iface, scriptFile, headerComment);
        break;
      default:
        break;
      }
    }

  }

  /**
   * Writes ifcfg for the bond, then each sub-interface file, then route, route6, rule and rule6
   * files. All four route and rule files are always recreated, holding just the header when there
   * are no matching entries. These follow-on writes run while the ifcfg stream is still open.
   */
  protected void writeInterface(BondInterface iface, File scriptFile,
      final String headerComment) throws ConfigurationSaveException {

    try (OutputStream os = new FileOutputStream(scriptFile)) {

      // When fromCidr reports true, toCidr runs in the finally block below, so the reverse step
      // happens whether or not the key writes fail.
      boolean fromCidr = InterfaceConfigHelper.fromCidr(iface);

      String entryKey = null;

      try {
        if (headerComment != null && !headerComment.isEmpty()) {
          os.write(PlcmNetworkUtil.formatComment(headerComment, "#")
              .concat("\n").getBytes());
        }
        for (InterfaceConfigKey key : InterfaceConfigKey.values()) {

          entryKey = key.name();
          // InterfaceConfigHelper decides each key's value for this interface; null values produce
          // no line.
          String value = InterfaceConfigHelper.getConfigValue(iface, key);

          if (value != null) {
            String entry = Joiner.on("=").join(key.name(), value).concat("\n");
            os.write(entry.getBytes());
          }
        }
      } catch (IOException e) {
        // Names the device and the last key attempted, so a failure points at the entry being
        // written.
        String msg = String.format("[%s] Failed to write %s", iface.getDeviceName(), entryKey);
        LOG.error(msg, e);
        throw new ConfigurationSaveException(msg, e);
      } finally {
        if (fromCidr) {
          InterfaceConfigHelper.toCidr(iface);
        }
      }

      // Write sub-interfaces
      for (SubInterface subIface : iface.getSubInterfaces()) {
        File subFile = new File(networkScriptsDir,
            "ifcfg-" + subIface.getDeviceName());
        // Each sub-interface gets its own ifcfg file; a failure there stops the remaining route
        // and rule files for the parent.
        writeInterface(subIface, subFile, headerComment);
      }

      // Write static route files for the interface
      File routesFile = new File(networkScriptsDir,
          "route-" + iface.getDeviceName());
      // The same route list is passed twice, and writeStaticRoutes filters by family. IPv4 routes
      // therefore land in route-<dev>, and IPv6 routes in route6-<dev>.
      writeStaticRoutes(iface.getStaticRoutes(), routesFile, IpFamily.INET,
          headerComment);

      routesFile = new File(networkScriptsDir,
          "route6-" + iface.getDeviceName());
      writeStaticRoutes(iface.getStaticRoutes(), routesFile, IpFamily.INET6,
          headerComment);

      // Write static rule files for the interface
      File rulesFile = new File(networkScriptsDir,
          "rule-" + iface.getDeviceName());
      // Rules are split by family the same way, into rule-<dev> and rule6-<dev>.
      writeStaticRules(iface.getStaticRules(), rulesFile, IpFamily.INET,
          headerComment);

      rulesFile = new File(networkScriptsDir,
          "rule6-" + iface.getDeviceName());
      writeStaticRules(iface.getStaticRules(), rulesFile, IpFamily.INET6,
          headerComment);
    } catch (FileNotFoundException e) {
      LOG.error("Unexpected Exception", e);
      throw new ConfigurationSaveException("Unexpected Exception", e);
    } catch (IOException e) {
      LOG.error("Unexpected Exception", e);
    }
  }

  /**
   * Same sequence as the bond writer, except that the HWADDR key is never written to the ifcfg
   * file.
   */
  protected void writeInterface(EthernetInterface iface, File scriptFile,
      final String headerComment) throws ConfigurationSaveException {

    try (OutputStream os = new FileOutputStream(scriptFile)) {

      boolean fromCidr = InterfaceConfigHelper.fromCidr(iface);

      String entryKey = null;
      try {
        if (headerComment != null && !headerComment.isEmpty()) {
          os.write(PlcmNetworkUtil.formatComment(headerComment, "#")
              .concat("\n").getBytes());
        }
        for (InterfaceConfigKey key : InterfaceConfigKey.values()) {

          // Exclude the hardware address from the configuration
          if (!key.equals(InterfaceConfigKey.HWADDR)) {
            // entryKey is updated only for keys that are actually written, so a failure never
            // reports HWADDR.
            entryKey = key.name();
            String value = InterfaceConfigHelper.getConfigValue(iface, key);

            if (value != null) {
              String entry = Joiner.on("=").join(key.name(), value)
                  .concat("\n");
              os.write(entry.getBytes());
            }

          }
        }
      } catch (IOException e) {
        String msg = String.format("[%s] Failed to write %s", iface.getDeviceName(), entryKey);
        LOG.error(msg, e);
        throw new ConfigurationSaveException(msg, e);
      } finally {
        // Runs the reverse step even if the header or an entry write throws.
        if (fromCidr) {
          InterfaceConfigHelper.toCidr(iface);
        }
      }

      // Write sub-interfaces
      for (SubInterface subIface : iface.getSubInterfaces()) {
        File subFile = new File(networkScriptsDir,
            "ifcfg-" + subIface.getDeviceName());
        writeInterface(subIface, subFile, headerComment);
      }

      // Write static route files for the interface
      File routesFile = new File(networkScriptsDir,
          "route-" + iface.getDeviceName());
      writeStaticRoutes(iface.getStaticRoutes(), routesFile, IpFamily.INET,
          headerComment);

      routesFile = new File(networkScriptsDir,
          "route6-" + iface.getDeviceName());
      writeStaticRoutes(iface.getStaticRoutes(), routesFile, IpFamily.INET6,
          headerComment);

      // Write static rule files for the interface
      File rulesFile = new File(networkScriptsDir,
          "rule-" + iface.getDeviceName());
      writeStaticRules(iface.getStaticRules(), rulesFile, IpFamily.INET,
          headerComment);

      rulesFile = new File(networkScriptsDir,
          "rule6-" + iface.getDeviceName());
      writeStaticRules(iface.getStaticRules(), rulesFile, IpFamily.INET6,
          headerComment);
    } catch (FileNotFoundException e) {
      LOG.error("Unexpected Exception", e);
      throw new ConfigurationSaveException("Unexpected Exception", e);
    } catch (IOException e) {
      LOG.error("Unexpected Exception", e);
    }
  }

  /**
   * Same file sequence as the bond writer, but without the fromCidr/toCidr step; values are read
   * from the interface as they are.
   */
  protected void writeInterface(LoopbackInterface iface, File scriptFile,
      final String headerComment) throws ConfigurationSaveException {

    try (OutputStream os = new FileOutputStream(scriptFile)) {

      String entryKey = null;

      try {
        if (headerComment != null && !headerComment.isEmpty()) {
          os.write(PlcmNetworkUtil.formatComment(headerComment, "#")
              .concat("\n").getBytes());
        }

        for (InterfaceConfigKey key : InterfaceConfigKey.values()) {

          entryKey = key.name();
          String value = InterfaceConfigHelper.getConfigValue(iface, key);

          if (value != null) {
            String entry = Joiner.on("=").join(key.name(), value).concat("\n");
            os.write(entry.getBytes());
          }
        }
      } catch (IOException e) {
        String msg = String.format("[%s] Failed to write %s", iface.getDeviceName(), entryKey);
        LOG.error(msg, e);
        throw new ConfigurationSaveException(msg, e);
      }

      // Write sub-interfaces
      for (SubInterface subIface : iface.getSubInterfaces()) {
        File subFile = new File(networkScriptsDir,
            "ifcfg-" + subIface.getDeviceName());
        // Loopback sub-interfaces go through the same SubInterface writer as those of other types.
        writeInterface(subIface, subFile, headerComment);
      }

      // Write static route files for the interface
      File routesFile = new File(networkScriptsDir,
          "route-" + iface.getDeviceName());
      writeStaticRoutes(iface.getStaticRoutes(), routesFile, IpFamily.INET,
          headerComment);

      routesFile = new File(networkScriptsDir,
          "route6-" + iface.getDeviceName());
      writeStaticRoutes(iface.getStaticRoutes(), routesFile, IpFamily.INET6,
          headerComment);

      // Write static rule files for the interface
      File rulesFile = new File(networkScriptsDir,
          "rule-" + iface.getDeviceName());
      writeStaticRules(iface.getStaticRules(), rulesFile, IpFamily.INET,
          headerComment);

      rulesFile = new File(networkScriptsDir,
          "rule6-" + iface.getDeviceName());
      writeStaticRules(iface.getStaticRules(), rulesFile, IpFamily.INET6,
          headerComment);
    } catch (FileNotFoundException e) {
      LOG.error("Unexpected Exception", e);
      throw new ConfigurationSaveException("Unexpected Exception", e);
    } catch (IOException e) {
      LOG.error("Unexpected Exception", e);
    }

  }

  /**
   * Recreates the file even when routes is null, giving a header-only file. Each kept route
   * becomes one line from NetworkRoute.encode.
   */
  protected void writeStaticRoutes(List<NetworkRoute> routes, File routesFile,
      IpFamily family, final String headerComment)
      throws ConfigurationSaveException {

    try (OutputStream os = new FileOutputStream(routesFile)) {

      LOG.debug("Writing static routes to: " + routesFile);
      String entry = null;
      try {
        if (headerComment != null && !headerComment.isEmpty()) {
          os.write(PlcmNetworkUtil.formatComment(headerComment, "#")
              .concat("\n").getBytes());
        }
        if (routes != null) {
          for (NetworkRoute route : routes) {

            // Only routes of the requested family are kept, so one call never mixes IPv4 and IPv6
            // lines in a file.
            if (route.getIpFamily() != family) {
              continue;
            }
            entry = route.encode().concat("\n");

            os.write(entry.getBytes());
          }
        }

      } catch (IOException e) {
        // entry holds the last line attempted; it is null when the header write is what failed.
        String msg = String.format("[%s] Failed to write route %s", routesFile.getName(), entry);
        LOG.error(msg, e);
        throw new ConfigurationSaveException(msg, e);
      }
    } catch (FileNotFoundException e) {
      LOG.error("Unexpected Exception", e);
      throw new ConfigurationSaveException("Unexpected Exception", e);
    } catch (IOException e) {
      LOG.error("Unexpected Exception", e);
    }
  }

  /**
   * Mirrors writeStaticRoutes for routing rules. A null list gives a header-only file, and each
   * kept rule is one RoutingRule.encode line.
   */
  protected void writeStaticRules(List<RoutingRule> rules, File rulesFile,
      IpFamily family, final String headerComment)
      throws ConfigurationSaveException {

    try (OutputStream os = new FileOutputStream(rulesFile)) {
      LOG.debug("Writing static rules to:{}", rulesFile);

      String entry = null;
      try {
        if (headerComment != null && !headerComment.isEmpty()) {
          os.write(PlcmNetworkUtil.formatComment(headerComment, "#")
              .concat("\n").getBytes());
        }
        if (rules != null) {
          for (RoutingRule rule : rules) {

            // Family filter, as for routes; the same rule list goes to rule- and rule6- files
            // through separate calls.
            if (rule.getIpFamily() != family) {
              continue;
            }
            entry = rule.encode().concat("\n");

            os.write(entry.getBytes());
          }
        }

      } catch (IOException e) {
        String msg = String.format("[%s] Failed to write rule %s", rulesFile.getName(), entry);
        LOG.error(msg, e);
        throw new ConfigurationSaveException(msg, e);
      }
    } catch (FileNotFoundException e) {
      LOG.error("Unexpected Exception", e);
      throw new ConfigurationSaveException("Unexpected Exception", e);
    } catch (IOException e) {
      LOG.error("Unexpected Exception", e);
    }
  }

  /**
   * Convenience overloads that write with the default header, one for each interface type.
   */
  protected void writeInterface(BondInterface iface, File scriptFile)
      throws ConfigurationSaveException {
    writeInterface(iface, scriptFile, "#\n# Generated by Real Presence Platform Network Configuation Service\n#\n");
  }

  protected void writeInterface(EthernetInterface iface, File scriptFile)
      throws ConfigurationSaveException {
    writeInterface(iface, scriptFile, "#\n# Generated by Real Presence Platform Network Configuation Service\n#\n");
  }

  protected void writeInterface(LoopbackInterface iface, File scriptFile)
      throws ConfigurationSaveException {
    writeInterface(iface, scriptFile, "#\n# Generated by Real Presence Platform Network Configuation Service\n#\n");
  }

  protected void writeInterface(SubInterface iface, File scriptFile)
      throws ConfigurationSaveException {
    writeInterface(iface, scriptFile, "#\n# Generated by Real Presence Platform Network Configuation Service\n#\n");
  }

  /**
   * Unlike the other writers, route and rule files are written only when their list is non-empty.
   * A sub-interface with no routes keeps any existing route files untouched instead of getting
   * header-only ones.
   */
  protected void writeInterface(SubInterface iface, File scriptFile,
      final String headerComment) throws ConfigurationSaveException {

    try (OutputStream os = new FileOutputStream(scriptFile)) {
      LOG.debug("Writing sub-interface to:{}", scriptFile);
      // As in the bond and Ethernet writers, a true result here triggers toCidr in the finally
      // block.
      boolean fromCidr = InterfaceConfigHelper.fromCidr(iface);
      String entryKey = null;
      try {
        if (headerComment != null && !headerComment.isEmpty()) {
          os.write(PlcmNetworkUtil.formatComment(headerComment, "#")
              .concat("\n").getBytes());
        }
        for (InterfaceConfigKey key : InterfaceConfigKey.values()) {

          entryKey = key.name();
          String value = InterfaceConfigHelper.getConfigValue(iface, key);

          if (value != null) {
            String entry = Joiner.on("=").join(key.name(), value).concat("\n");
            os.write(entry.getBytes());
          }
        }
      } catch (IOException e) {
        String msg = String.format("[%s] Failed to write %s", iface.getDeviceName(), entryKey);
        LOG.error(msg, e);
        throw new ConfigurationSaveException(msg, e);
      } finally {
        if (fromCidr) {
          InterfaceConfigHelper.toCidr(iface);
        }
      }

      // A non-empty list still produces both family files. For example, one IPv4 route writes
      // route-<dev> with that route and route6-<dev> with only the header.
      if ((iface.getStaticRoutes() != null) && (!iface.getStaticRoutes().isEmpty())) {

        // Write static route files for the interface
        File routesFile = new File(networkScriptsDir,
            "route-" + iface.getDeviceName());
        writeStaticRoutes(iface.getStaticRoutes(), routesFile, IpFamily.INET, headerComment);

        routesFile = new File(networkScriptsDir,
            "route6-" + iface.getDeviceName());
        writeStaticRoutes(iface.getStaticRoutes(), routesFile, IpFamily.INET6, headerComment);
      }

      // Rules follow the same rule: both rule- and rule6- are written once the list has any entry.
      if ((iface.getStaticRules() != null) && (!iface.getStaticRules().isEmpty())) {

        // Write static rule files for the interface
        File rulesFile = new File(networkScriptsDir,
            "rule-" + iface.getDeviceName());
        writeStaticRules(iface.getStaticRules(), rulesFile, IpFamily.INET, headerComment);

        rulesFile = new File(networkScriptsDir,
            "rule6-" + iface.getDeviceName());
        writeStaticRules(iface.getStaticRules(), rulesFile, IpFamily.INET6, headerComment);
      }
    } catch (FileNotFoundException e) {
      LOG.error("Unexpected Exception", e);
      throw new ConfigurationSaveException("Unexpected Exception", e);
    } catch (IOException e) {
      LOG.error("Unexpected Exception", e);
    }
  }

  @Override
  public void writeHosts(Collection<HostTableEntry> hosts)
      throws ConfigurationSaveException {
    writeHosts(hosts, "#\n# Generated by Real Presence Platform Network Configuation Service\n#\n");
  }

  @Override
  public void writeHosts(Collection<HostTableEntry> hosts,
      final String headerComment) throws ConfigurationSaveException {

    // The preserve block is always emitted between its START and END markers. When there is no
    // readable hosts file, it is written empty.
    StringBuilder preserveSection = new StringBuilder(
        "#!---- MANUAL PRESERVE SECTION START ----").append("\n");
    if (hostsFile.exists() && hostsFile.canRead()) {
      try (BufferedReader reader = new BufferedReader(new FileReader(hostsFile))) {
        boolean inPreserve = false;
        // Copies the lines after the first START marker up to the first END marker, then stops
        // reading. Lines outside the markers are dropped. Markers match anywhere in a line because
        // contains is used. If END never appears, every line after START up to end of file is
        // kept.
        for (String line; null != (line = reader.readLine());) {
          if (line.contains("#!---- MANUAL PRESERVE SECTION START ----")) {
            inPreserve = true;
          } else if (line.contains("#!---- MANUAL PRESERVE SECTION END ----")) {
            inPreserve = false;
            break;
          } else if (inPreserve) {
            preserveSection.append(line).append("\n");
          }
        }
      } catch (Exception e) {
        // A read failure is only logged; the rewrite goes ahead with whatever preserve lines were
        // collected before the failure.
        LOG.error(
            "problem reading hosts file to preserve section",
            e);
      }
    }
    preserveSection.append("#!---- MANUAL PRESERVE SECTION END ----")
        .append("\n");

    // Reading must finish, and the reader close, before this stream opens, because opening it
    // truncates the hosts file that holds the preserved lines.
    try (OutputStream os = new FileOutputStream(hostsFile)) {
      LOG.debug("Writing hosts configuration to:{}", hostsFile);
      String entry = null;

      try {
        if (headerComment != null && !headerComment.isEmpty()) {
          os.write(PlcmNetworkUtil.formatComment(headerComment, "#")
              .concat("\n").getBytes());
        }
        // Output order is the header, then the preserve block, then one encoded line per host
        // entry.
        os.write(preserveSection.toString().getBytes());
        // hosts is iterated with no null check, so callers must pass a collection; an empty one
        // still writes the header and preserve block.
        for (HostTableEntry hostEntry : hosts) {

          entry = hostEntry.encode().concat("\n");

          os.write(entry.getBytes());
        }
      } catch (IOException e) {
        String msg = String.format("[%s] Failed to write host %s", hostsFile.getName(), entry);
        LOG.error(msg, e);
        throw new ConfigurationSaveException(msg, e);
      }
    } catch (FileNotFoundException e) {
      LOG.error("Unexpected Exception", e);
      throw new ConfigurationSaveException("Unexpected Exception", e);
    } catch (IOException e) {
      LOG.error("Unexpected Exception", e);
    }
  }

  @Override
  public void writeLanSecurity(LanSecurityConfig config, String deviceName)
      throws ConfigurationSaveException {

    writeLanSecurity(config, deviceName, "#\n# Generated by Real Presence Platform Network Configuation Service\n#\n");
  }

  @Override
  public void writeLanSecurity(LanSecurityConfig config, String deviceName,
      final String headerComment) throws ConfigurationSaveException {

    // Device eth0 gives wired_supplicant-ieth0.conf; the literal "i" sits between the dash and the
    // device name.
    String configFileName = String.format("%s-i%s.conf",
        "wired_supplicant", deviceName);

    File supplicantConfigFile = new File(supplicantDir, configFileName);

    try (OutputStream os = new FileOutputStream(supplicantConfigFile)) {
      LOG.debug("Writing LAN Security to:{}", supplicantConfigFile);
      String entryKey = null;
      try {
        // Write comment first
        if (headerComment != null && !headerComment.isEmpty()) {
          os.write(PlcmNetworkUtil.formatComment(headerComment, "#")
              .concat("\n").getBytes());
        }

        // Top-level settings come first, each as the lowercased key name, "=", then the value from
        // SupplicantConfigHelper; null values are skipped.
        for (SupplicantConfigKey key : SupplicantConfigHelper.getNonNetworkConfigKeys()) {

          entryKey = key.name();
          String value = SupplicantConfigHelper.getConfigValue(key, config);

          if (value != null) {
            String entry = Joiner.on("=").join(key.name().toLowerCase(), value)
                .concat("\n");
            os.write(entry.getBytes());
          }
        }

        // The network block is always written, even when no network key has a value, which yields
        // "network = {" followed by "}".
        os.write("network = {\n".getBytes());
        for (SupplicantConfigKey key : SupplicantConfigHelper.getNetworkConfigKeys()) {

          entryKey = key.name();
          String value = SupplicantConfigHelper.getConfigValue(key, config);

          if (value != null) {
            // Network-block entries are indented by three spaces and use the same lowercase
            // key=value form.
            String entry = "   "
                .concat(Joiner.on("=").join(key.name().toLowerCase(), value)
                    .concat("\n"));
            os.write(entry.getBytes());
          }
        }
        os.write("}\n".getBytes());
      } catch (IOException e) {
        // The message names the supplicant file and the last key attempted, whether that key was
        // top-level or inside the network block.
        String msg = String.format("[%s] Failed to write %s", supplicantConfigFile.getName(), entryKey);
        LOG.error(msg, e);
        throw new ConfigurationSaveException(msg, e);
      }
    } catch (FileNotFoundException e) {
      LOG.error("Unexpected Exception", e);
      throw new ConfigurationSaveException("Unexpected Exception", e);
    } catch (IOException e) {
      LOG.error("Unexpected Exception", e);
    }
  }

  @Override
  public void writeDhClient(DhClientConfig config)
      throws ConfigurationSaveException {
    writeDhClient(config, "#\n# Generated by Real Presence Platform Network Configuation Service\n#\n");
  }

  @Override
  public void writeDhClient(DhClientConfig config, final String headerComment)
      throws ConfigurationSaveException {

    // If we don't have any configuration, don't write the file
    if ((config == null) || (config.isEmpty())) {
      // A null or empty config returns before the stream opens, so any existing dhclient.conf is
      // left unchanged.
      return;
    }

    try (OutputStream os = new FileOutputStream(dhClientConfigFile)) {
      LOG.debug("Writing DhClient configuration to:{}", dhClientConfigFile);

      // Write comment first
      if (headerComment != null && !headerComment.isEmpty()) {
        os.write(PlcmNetworkUtil.formatComment(headerComment, "#")
            .concat("\n").getBytes());
      }

      // The config serializes itself into the same stream, after the header; any IOException it
      // throws is reported below as a save failure for dhclient.conf.
      config.encode(os);

    } catch (FileNotFoundException e) {
      LOG.error("Unexpected Exception", e);
      throw new ConfigurationSaveException("Unexpected Exception", e);
    } catch (IOException e) {
      String msg = String.format("[%s] Failed to save configuration", "dhclient.conf");
      LOG.error(msg, e);
      throw new ConfigurationSaveException(msg, e);
    }

  }

}

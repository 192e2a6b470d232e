/*
 * Reads, saves and applies CentOS network configuration through one shared enum instance. Reading
 * goes through the live and saved readers, and neither has a default. Saving has three steps: a
 * writer from the factory fills a temporary root tree, the tree's etc subtree is copied over the
 * operational root with a privileged cp under a file-system lock, and files of dropped interfaces,
 * disabled IP families and disabled LAN security are then deleted. Live route and rule changes
 * become ip command lines built from a selector plus an encoded object, and service changes become
 * service or chkconfig command lines. Each external command runs through executeNetworkCommand,
 * which drains its output streams and throws on any failure or non-zero exit.
 */
package com.rallavex.rpp.networkconfig.centos;

import com.google.common.base.Joiner;
import com.rallavex.rpp.networkconfig.HostTableEntry;
import com.rallavex.rpp.networkconfig.NetworkConfigConstants;
import com.rallavex.rpp.networkconfig.NetworkInfoProvider;
import com.rallavex.rpp.networkconfig.PlcmNetworkConfig;
import com.rallavex.rpp.networkconfig.PlcmNetworkConfigService;
import com.rallavex.rpp.networkconfig.centos.ip.AbstractIpSelector;
import com.rallavex.rpp.networkconfig.centos.ip.IpAction;
import com.rallavex.rpp.networkconfig.centos.ip.route.IpRouteSelector;
import com.rallavex.rpp.networkconfig.centos.ip.route.RouteTableNameManager;
import com.rallavex.rpp.networkconfig.centos.ip.rule.IpRuleSelector;
import com.rallavex.rpp.networkconfig.centos.util.ExecutorManager;
import com.rallavex.rpp.networkconfig.centos.util.Factory;
import com.rallavex.rpp.networkconfig.centos.util.FileSystemLock;
import com.rallavex.rpp.networkconfig.centos.util.LoggingStreamConsumer;
import com.rallavex.rpp.networkconfig.centos.util.NetworkCommand;
import com.rallavex.rpp.networkconfig.centos.util.PlcmNetworkUtil;
import com.rallavex.rpp.networkconfig.centos.util.ProcessBuilderNetworkCommandFactory;
import com.rallavex.rpp.networkconfig.centos.util.RppExecutorManager;
import com.rallavex.rpp.networkconfig.dhclient.DhClientConfig;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationSaveException;
import com.rallavex.rpp.networkconfig.exceptions.InvalidNetworkConfigurationException;
import com.rallavex.rpp.networkconfig.exceptions.NetworkConfigurationException;
import com.rallavex.rpp.networkconfig.ip.Encodable;
import com.rallavex.rpp.networkconfig.ip.IpFamily;
import com.rallavex.rpp.networkconfig.ip.link.AbstractNetworkInterface;
import com.rallavex.rpp.networkconfig.ip.link.BondInterface;
import com.rallavex.rpp.networkconfig.ip.link.EthernetInterface;
import com.rallavex.rpp.networkconfig.ip.link.LoopbackInterface;
import com.rallavex.rpp.networkconfig.ip.link.NetworkInterfaceType;
import com.rallavex.rpp.networkconfig.ip.link.SubInterface;
import com.rallavex.rpp.networkconfig.ip.link.TypedNetworkInterface;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRoute;
import com.rallavex.rpp.networkconfig.ip.rule.RoutingRule;
import com.rallavex.rpp.networkconfig.security.LanSecurityConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Implementation of the {@link PlcmNetworkConfigService} for CentOS-style network configuration.
 * 
 * Provides methods that can retrieve the saved and live network configuration, lets the user add or remove routes 
 * and routing rules, and apply new/changed network configurations. 
 * 
 * All operations that change a file on disk are done inside a temporary filesystem directory. That directory structure 
 * has exactly the same layout and content paths as the live filesystem.
 * After all temp files have been successfully created, the temp directory tree is applied to the live filesystem (by
 * copying over the "/etc" subdirectory, and overwriting all existing files).
 *
 */
public enum CentosNetworkConfigService implements PlcmNetworkConfigService {
    /**
     * The single instance holds every field below, so a setter call changes the behaviour for
     * every caller in the process.
     */
    INSTANCE;

    private static final Logger LOG = LoggerFactory.getLogger(CentosNetworkConfigService.class);

    /**
     * Holds table name to table id mappings; getRouteTableNameMap returns this same object, and
     * addRouteTableName stores it after each put.
     */
    private final RouteTableNameManager routeTableNameMap = RouteTableNameManager.getInstance();
    /**
     * Each save asks this factory for a new writer, and that writer's getRootDir is the temporary
     * tree that is later copied onto the operational root.
     */
    private Factory<NetworkConfigurationWriter> networkConfigurationWriterFactory = CentosNetworkConfigurationWriterFactory.INSTANCE;
    /**
     * Has no default value, so setLiveReader must be called before any method that reads live
     * state, such as getLiveNetworkConfig or getLivePlcmNetworkInterface.
     */
    private NetworkConfigurationReader liveReader;
    /**
     * Has no default value either; saving, getSavedNetworkConfig, getSavedPlcmNetworkInterface and
     * restartNetworkService all read through it, so it must be set first.
     */
    private NetworkConfigurationReader savedReader;

    /**
     * Every live path is resolved under this directory, for example etc/sysconfig/network-scripts
     * and etc/wpa_supplicant, and it is the cp target for applied temp trees.
     */
    private File operationalRootDir = NetworkConfigConstants.ROOT_DIR;
    /**
     * When this is null, getIpCommand, transferTempFiles, getSupplicantServiceCommand and
     * getServiceEnablementCommand leave out the sudo prefix.
     */
    private File sudoCmd = NetworkConfigConstants.SUDO_CMD;
    private NetworkInfoProvider networkInfoProvider = CentosNetworkInfoProvider.INSTANCE;

    /**
     * Supplies the executor service on which executeNetworkCommand reads a command's stdout and
     * stderr concurrently.
     */
    private ExecutorManager executorManager = RppExecutorManager.INSTANCE;

    /**
     * Each command run takes a new instance from here and closes it through try-with-resources
     * once it finishes.
     */
    private Factory<NetworkCommand> networkCommandFactory = ProcessBuilderNetworkCommandFactory.INSTANCE;

    public void setOperationalRootDir(File operationalRootDir) {
        LOG.debug("Operational Root Dir is now: [{}]", operationalRootDir);
        this.operationalRootDir = operationalRootDir;
    }

    public void setSudoCmd(File sudoCmd) {
        this.sudoCmd = sudoCmd;
    }

    /**
     * The setters only swap a collaborator on the shared instance; a change applies to later calls
     * only.
     */
    public void setLiveReader(NetworkConfigurationReader liveReader) {
        this.liveReader = liveReader;
    }

    public void setSavedReader(NetworkConfigurationReader savedReader) {
        this.savedReader = savedReader;
    }

    public void setExecutorManager(ExecutorManager executorManager) {
        this.executorManager = executorManager;
    }

    public void setNetworkCommandFactory(Factory<NetworkCommand> networkCommandFactory) {
        this.networkCommandFactory = networkCommandFactory;
    }

    public void setNetworkConfigurationWriterFactory(Factory<NetworkConfigurationWriter> networkConfigurationWriterFactory) {
        this.networkConfigurationWriterFactory = networkConfigurationWriterFactory;
    }

    public void setNetworkInfoProvider(NetworkInfoProvider networkInfoProvider) {
        this.networkInfoProvider = networkInfoProvider;
    }

    @Override
    public PlcmNetworkConfig getLiveNetworkConfig() throws ConfigurationParsingException {
        // Delegates entirely to the live reader.
        return liveReader.getNetworkConfig();
    }

    @Override
    public void saveNetworkConfig(PlcmNetworkConfig config) throws NetworkConfigurationException {
        // Same as the two-argument form, with the default generated-file header.
        saveNetworkConfig(config, "#\n# Generated by Real Presence Platform Network Configuation Service\n#\n");
    }

    /**
     * Writes every section of the config into a new temp tree, computes which live files and
     * interfaces must go, and hands both to applyConfiguration, which copies the tree and then
     * deletes. A SecurityException from the writer factory becomes a ConfigurationSaveException
     * before anything is written.
     */
    @Override
    public void saveNetworkConfig(PlcmNetworkConfig config, String headerComment) throws NetworkConfigurationException {

        // make sure we are allowed to create temp files
        NetworkConfigurationWriter configWriter = null;
        try {
            configWriter = networkConfigurationWriterFactory.getInstance();
            LOG.debug("Writing network configuration to: {}", configWriter.getRootDir().getAbsolutePath());
        } catch (SecurityException e) {
            throw new ConfigurationSaveException(e);
        }

        // The sections are written into the temp tree only; nothing under the operational root
        // changes until applyConfiguration runs.
        configWriter.writeGlobal(config, headerComment);
        configWriter.writeDns(config.getDnsConfig(), headerComment);
        configWriter.writeDhClient(config.getDhClientConfig(), headerComment);
        configWriter.writeInterfaces(config.getInterfaces(), headerComment);
        // This runs a live chkconfig command right away, before the temp tree is copied, so the
        // supplicant enablement change stays in place even if a later step throws.
        updateSupplicantServiceConfiguration(config.getInterfaces());
        // The live hosts file is copied into the temp tree first, so the tree holds the current
        // hosts content before writeHosts writes the new host table.
        PlcmNetworkUtil.copyHostsFile(operationalRootDir, configWriter.getRootDir());
        configWriter.writeHosts(config.getHostTable(), headerComment);
        // A family counts as disabled unless its flag is exactly Boolean.TRUE; for example, a null
        // IPv6 flag puts INET6 in this set.
        Collection<IpFamily> disabledFamilies = EnumSet.noneOf(IpFamily.class);
        if (!Boolean.TRUE.equals(config.getIpv4Networking())) {
            disabledFamilies.add(IpFamily.INET);
        }
        if (!Boolean.TRUE.equals(config.getIpv6Networking())) {
            disabledFamilies.add(IpFamily.INET6);
        }

        // The list returned here is mutable, which matters because LAN security files are added to
        // it and duplicates are removed from it below.
        Collection<File> filesToRemove = getDisabledRoutesAndRules(disabledFamilies);
        filesToRemove.addAll(getDisabledLanSecurityFiles(config));

        // Names kept by the new config: each bond and its sub-interfaces, and only the
        // sub-interfaces of Ethernet interfaces. Ethernet devices themselves are never queued for
        // removal by the loop below.
        Collection<String> savedIfaceNames = new HashSet<String>();
        for (BondInterface iface : config.getBondInterfaces()) {
            savedIfaceNames.add(iface.getDeviceName());
            for (SubInterface subIface : iface.getSubInterfaces()) {
                savedIfaceNames.add(subIface.getDeviceName());
            }
        }
        for (EthernetInterface iface : config.getEthernetInterfaces()) {
            for (SubInterface subIface : iface.getSubInterfaces()) {
                savedIfaceNames.add(subIface.getDeviceName());
            }
        }

        Collection<AbstractNetworkInterface> ifacesToRemove = new ArrayList<AbstractNetworkInterface>();
        Collection<String> removedIfaceNames = new HashSet<String>();
        // Each hardware or bonding device name is looked up in the saved config and compared with
        // the kept names to decide what to remove.
        for (String ifaceName : getNetworkInterfaceNames()) {
            // The result can be null or a loopback; instanceof is false for null, and loopback
            // falls through to the default case.
            AbstractNetworkInterface savedIface = getSavedPlcmNetworkInterface(ifaceName);
            if (savedIface instanceof TypedNetworkInterface) {
                TypedNetworkInterface typedIface = (TypedNetworkInterface) savedIface;
                switch (typedIface.getType()) {
                    case Bond:
                        // Example: the saved config has bond0 with bond0.10, and the new config
                        // keeps bond0 but drops bond0.10; bond0 stays and only bond0.10 is queued.
                        if (!savedIfaceNames.contains(ifaceName)) {
                            ifacesToRemove.add(typedIface);
                            removedIfaceNames.add(typedIface.getDeviceName());
                        }
                        for (SubInterface subIface : typedIface.getSubInterfaces()) {
                            if (!savedIfaceNames.contains(subIface.getDeviceName())) {
                                ifacesToRemove.add(subIface);
                                removedIfaceNames.add(subIface.getDeviceName());
                            }
                        }
                        break;
                    case Ethernet:
                        // For Ethernet devices only sub-interfaces are checked; for example,
                        // eth0.5 is queued when the new config no longer lists it under eth0.
                        for (SubInterface subIface : typedIface.getSubInterfaces()) {
                            if (!savedIfaceNames.contains(subIface.getDeviceName())) {
                                ifacesToRemove.add(subIface);
                                removedIfaceNames.add(subIface.getDeviceName());
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // removeInterface already deletes the route, rule and ifcfg files of each removed
        // interface. Files whose name ends with "-" and a removed device name are dropped from
        // this list so they are not removed a second time.
        Collection<File> duplicates = new ArrayList<File>();
        for (File file : filesToRemove) {
            for (String deviceName : removedIfaceNames) {
                // Example: when bond1 is removed, route-bond1 and rule6-bond1 end with "-bond1"
                // and are dropped; route-bond10 does not end with "-bond1" and stays.
                if (file.getName().endsWith("-" + deviceName)) {
                    duplicates.add(file);
                }
            }
        }

        filesToRemove.removeAll(duplicates);

        // remove any files for disabled routes/rules and interfaces after applying the new tree
        applyConfiguration(configWriter.getRootDir(), ifacesToRemove, filesToRemove);
    }

    /**
     * Lists the route and rule files of disabled families in the live network-scripts directory.
     * If any directory on that path is missing, it returns an empty but mutable list.
     */
    private Collection<File> getDisabledRoutesAndRules(final Collection<IpFamily> disabledFamilies) {
        Collection<File> filesToRemove = new ArrayList<File>();
        File etcDir = new File(operationalRootDir, "etc");
        if (!etcDir.exists()) {
            return filesToRemove;
        }
        File sysConfigDir = new File(etcDir, "sysconfig");
        if (!sysConfigDir.exists()) {
            return filesToRemove;
        }
        File networkScriptsDir = new File(sysConfigDir, "network-scripts");
        if (!networkScriptsDir.exists()) {
            return filesToRemove;
        }

        // listFiles returns null on an I/O error or if the path is not a directory, which is why
        // the result is checked before it is added.
        File[] files = networkScriptsDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String fileName) {
                // The prefix "route-" does not match "route6-eth0", so IPv4 and IPv6 files stay
                // separate; with only INET6 disabled, route6-eth0 is selected and route-eth0 is
                // not.
                if (disabledFamilies.contains(IpFamily.INET) && (fileName.startsWith("route-") || fileName.startsWith("rule-"))) {
                    return true;
                }
                if (disabledFamilies.contains(IpFamily.INET6) && (fileName.startsWith("route6-") || fileName.startsWith("rule6-"))) {
                    return true;
                }
                return false;
            }
        });
        if (files != null) {
            filesToRemove.addAll(Arrays.asList(files));
        }
        return filesToRemove;
    }

    /**
     * Collects the wired supplicant config files of Ethernet interfaces whose LAN security is off,
     * from the live wpa_supplicant directory; bonds and sub-interfaces are not checked.
     */
    private Collection<File> getDisabledLanSecurityFiles(PlcmNetworkConfig config) {
        Collection<String> disabledNames = new ArrayList<String>();
        for (EthernetInterface iface : config.getEthernetInterfaces()) {
            if (!iface.getLanSecurityConfig().isEnabled()) {
                disabledNames.add(iface.getDeviceName());
            }
        }

        Collection<File> filesToRemove = new ArrayList<File>();
        File etcDir = new File(operationalRootDir, "etc");
        if (!etcDir.exists()) {
            return filesToRemove;
        }
        File supplicantDir = new File(etcDir, "wpa_supplicant");
        if (!supplicantDir.exists()) {
            return filesToRemove;
        }

        File[] files = supplicantDir.listFiles(new FilenameFilter(){
            @Override
            public boolean accept(File dir, String fileName) {
                // A file is selected only if its name starts with "wired_supplicant" and ends with
                // the "-i<device>.conf" of an Ethernet interface whose LAN security is disabled.
                if (fileName.startsWith("wired_supplicant")) {
                    for (String name : disabledNames) {
                        // With eth1 disabled, "wired_supplicant-ieth1.conf" matches, while
                        // "wired_supplicant-ieth10.conf" does not, because the suffix includes the
                        // ".conf" that follows the name.
                        if (fileName.endsWith("-i" + name + ".conf")) {
                            return true;
                        }
                    }
                }
                return false;
            }            
        });
        if (files != null) {
            filesToRemove.addAll(Arrays.asList(files));
        }
        return filesToRemove;
    }

    /**
     * Deletes one live file by running sudo -n rm -f. rm -f reports no error for a missing file,
     * and any command failure is only logged, so callers carry on with the remaining files.
     */
    protected void removeFile(File ifaceCfgFile) {
        // The rm path comes from NetworkConfigConstants, and "-n" makes sudo fail at once instead
        // of prompting when it lacks privileges.
        String[] args = new String[] { sudoCmd.getAbsolutePath(), "-n", NetworkConfigConstants.RM_CMD.getAbsolutePath(), "-f",
                ifaceCfgFile.getAbsolutePath() };

        try (NetworkCommand cmd = networkCommandFactory.getInstance()) {
            cmd.setCommandToExecute(args);
            LOG.info("Removing [{}]", ifaceCfgFile.getAbsolutePath());
            executeNetworkCommand(cmd);
        } catch (NetworkConfigurationException e) {
            LOG.error("Failed to remove [" + ifaceCfgFile.getAbsolutePath() + "]", e);
        }
    }

    /**
     * Removes the bond's sub-interfaces first and then the bond's five network-scripts files. For
     * bond1 these are ifcfg-bond1, route-bond1, rule-bond1, route6-bond1 and rule6-bond1.
     */
    protected void removeInterface(BondInterface iface) {
        for (SubInterface subIface : iface.getSubInterfaces()) {
            removeInterface(subIface);
        }
        String ifaceCfgName = "ifcfg-" + iface.getDeviceName();
        String routeCfgName = "route-" + iface.getDeviceName();
        String ruleCfgName = "rule-" + iface.getDeviceName();
        String routeCfgName6 = "route6-" + iface.getDeviceName();
        String ruleCfgName6 = "rule6-" + iface.getDeviceName();
        
        File opEtcDir = new File(operationalRootDir, "etc");
        File opSysCfgDir = new File(opEtcDir, "sysconfig");
        File opScriptDir = new File(opSysCfgDir, "network-scripts");

        String[] fileNames = {ifaceCfgName, routeCfgName, ruleCfgName, routeCfgName6, ruleCfgName6};
        LOG.info("Removing interface {}", iface.getDeviceName());
        // Only files that exist are passed to removeFile, so no rm command is spawned for an
        // absent name.
        for(String fileName : fileNames) {
            File ifaceCfgFile = new File(opScriptDir, fileName);
            if (ifaceCfgFile.exists()) {
                removeFile(ifaceCfgFile);
            }
        }
    }

    /**
     * Removes the same five kinds of network-scripts files as the bond form, named after the
     * sub-interface device, for example ifcfg-eth0.5; nothing recurses from here.
     */
    protected void removeInterface(SubInterface iface) {
        String ifaceCfgName = "ifcfg-" + iface.getDeviceName();
        String routeCfgName = "route-" + iface.getDeviceName();
        String ruleCfgName = "rule-" + iface.getDeviceName();
        String routeCfgName6 = "route6-" + iface.getDeviceName();
        String ruleCfgName6 = "rule6-" + iface.getDeviceName();
        
        File opEtcDir = new File(operationalRootDir, "etc");
        File opSysCfgDir = new File(opEtcDir, "sysconfig");
        File opScriptDir = new File(opSysCfgDir, "network-scripts");

        String[] fileNames = {ifaceCfgName, routeCfgName, ruleCfgName, routeCfgName6, ruleCfgName6};
        LOG.info("Removing interface {}", iface.getDeviceName());
        for(String fileName : fileNames) {
            File ifaceCfgFile = new File(opScriptDir, fileName);
            if (ifaceCfgFile.exists()) {
                removeFile(ifaceCfgFile);
            }
        }
    }

    /**
     * Switches the wired supplicant service's boot enablement to match the new config. It is
     * enabled when any Ethernet interface has LAN security on and the saved state says it is off,
     * disabled in the opposite case, and left alone when both already agree.
     */
    private void updateSupplicantServiceConfiguration(Set<TypedNetworkInterface> interfaces) throws NetworkConfigurationException {
        boolean anyEnabled = false;
        for (TypedNetworkInterface iface : interfaces) {
            if (iface.getType() != NetworkInterfaceType.Ethernet) {
                continue;
            }
            // The type check just above is what allows this cast to EthernetInterface.
            EthernetInterface ethIface = (EthernetInterface) iface;
            LanSecurityConfig lanSecurityConfig = ethIface.getLanSecurityConfig();
            if (lanSecurityConfig.isEnabled()) {
                anyEnabled = true;
            }
        }

        // The comparison is against the saved state reported by savedReader, so no command runs
        // when nothing would change.
        boolean currentlyEnabled = savedReader.isSupplicantServiceEnabled();

        if (anyEnabled) {
            if (!currentlyEnabled) {
                enableSupplicantService();
            }
        } else {
            if (currentlyEnabled) {
                disableSupplicantService();
            }
        }
    }

    /**
     * Copy the network configuration contained in the temporary directory (presumably, newly written by
     * {@link NetworkConfigurationWriter}) to the filesystem, over the old one.
     * 
     * Only the /etc subdirectory is copied; existing files are overwritten. An exception is thrown upon error, and in
     * that case, the state of the saved configuration is unknown.
     * 
     * @param tmpRootDir
     * @throws ConfigurationSaveException
     */
    private synchronized void applyConfiguration(File tmpRootDir) throws ConfigurationSaveException {
        // With null lists, only the temp tree is copied and nothing is deleted.
        applyConfiguration(tmpRootDir, null, null);
    }

    /**
     * Runs under two locks: this method is synchronized on the enum instance, and FileSystemLock
     * is held across the copy and every deletion. Deletions run only after transferTempFiles
     * succeeds; if it throws, nothing is removed.
     */
    private synchronized void applyConfiguration(File tmpRootDir, Collection<AbstractNetworkInterface> ifacesToRemove, Collection<File> filesToRemove)
            throws ConfigurationSaveException {
        // acquire an application-wide lock for this method
        try {
            FileSystemLock.INSTANCE.acquireLock();
        } catch (IOException e) {
            String msg = "Failed to apply new network configuration to operational root: " + operationalRootDir.getAbsolutePath();
            LOG.error(msg, e);

            throw new ConfigurationSaveException(msg, e);
        }
        try {

            transferTempFiles(tmpRootDir);
            if (ifacesToRemove != null) {
                for (AbstractNetworkInterface iface : ifacesToRemove) {
                    // Only bond and sub-interface entries are acted on; other interface types in
                    // the list are ignored.
                    if(iface instanceof BondInterface) {
                        removeInterface((BondInterface)iface);
                    }
                    else if (iface instanceof SubInterface) {
                        removeInterface((SubInterface)iface);
                    }
                }
            }
            if (filesToRemove != null) {
                for (File file : filesToRemove) {
                    removeFile(file);
                }
            }
        } finally {
            try {
                // An IOException while releasing the lock is rethrown from finally, and by Java
                // rules it replaces any exception already thrown from the try block.
                FileSystemLock.INSTANCE.releaseLock();
            } catch (IOException e) {
                String msg = "Failed to apply new network configuration to operational root: " + operationalRootDir.getAbsolutePath();
                LOG.error(msg, e);

                throw new ConfigurationSaveException(msg, e);
            }
        }
    }

    /**
     * Copies the /etc subtree of the temporary root directory over the operational root directory and then deletes
     * the temporary copy.
     * 
     * @param tmpRootDir
     * @throws ConfigurationSaveException
     */
    private void transferTempFiles(File tmpRootDir) throws ConfigurationSaveException {
        // cp --backup=none --recursive --no-preserve=mode,ownership --target-directory=/path/to/config/root/dir /path/to/temp/dir/etc
        List<String> commandLine = new ArrayList<String>();
        // sudo is optional here, unlike in removeFile.
        if (sudoCmd != null) {
            commandLine.add(sudoCmd.getAbsolutePath());
            commandLine.add("-n"); // make sure to fail immediately if privileges are not correct
        }
        commandLine.add(NetworkConfigConstants.CP_CMD.getAbsolutePath());
        commandLine.add("--backup=none"); // no backup copies of replaced files
        commandLine.add("--recursive"); // create missing subdirectories while copying
        // Without this option, cp would not carry the temp files' mode and owner over to the
        // copied files.
        commandLine.add("--no-preserve=mode,ownership");
        // Because the source is the temp etc directory and the target is the operational root,
        // tmp/etc/hosts lands at root/etc/hosts.
        commandLine.add("--target-directory=".concat(operationalRootDir.getAbsolutePath()));
        File tmpEtcDir = new File(tmpRootDir, "etc");
        commandLine.add(tmpEtcDir.getAbsolutePath());

        // do the cp command
        try (NetworkCommand networkCommand = networkCommandFactory.getInstance()) {
            networkCommand.setCommandToExecute(commandLine.toArray(new String[commandLine.size()]));
            executeNetworkCommand(networkCommand);
        } catch (NetworkConfigurationException e) {
            String errMsg = "Failed to apply new configuration";
            LOG.error("Failed to apply new configuration", e);
            // A failed copy becomes a ConfigurationSaveException, and the temp tree is left in
            // place since the cleanup below is never reached.
            throw new ConfigurationSaveException(errMsg, e);
        }

        // success -> clean up the rest of the temp files
        try {
            // Only the temp etc subtree is deleted; the temp root directory itself is left.
            FileUtils.deleteDirectory(tmpEtcDir);
        } catch (IOException e) {
            // not a big deal if we fail, all what's left are temp files in the temp directory
            LOG.warn("Failed to remove temporary configuration:" + tmpEtcDir, e);
        }
    }

    /**
     * Resolves a device name to a live interface using the part before the first dot. A hardware
     * name gives an Ethernet interface, an unknown dotted name is looked up among the live
     * sub-interfaces, a listed bondN gives a bond, "lo" gives the live loopback, and anything else
     * gives null.
     */
    @Override
    public AbstractNetworkInterface getLivePlcmNetworkInterface(String deviceName) throws ConfigurationParsingException {
        LOG.trace("Using networkInfoProvider: " + networkInfoProvider.getClass().getCanonicalName());

        String[] deviceNameComponents = deviceName.split("\\.");
        // The hardware map is looked up with the base name only, so a dotted name such as eth0.5
        // whose base eth0 is hardware also takes the Ethernet branch.
        String hwAddr = networkInfoProvider.getHardwareNetworkInterfaceMap().get(deviceNameComponents[0]);
        AbstractNetworkInterface iface;
        if (hwAddr == null) {
            //Check for sub interfaces
            if (deviceNameComponents.length > 1) {
                // Loopback entries are skipped, and the first sub-interface whose full name
                // matches is rebuilt as a new object and populated from the live reader.
                for(TypedNetworkInterface typedIface : liveReader.getInterfaces()) {
                    if (typedIface.getType() == NetworkInterfaceType.Loopback) {
                        continue;
                    }
                    for (SubInterface subIface: typedIface.getSubInterfaces()) {
                        if (subIface.getDeviceName().equals(deviceName)) {
                            iface = new SubInterface(deviceName);
                            liveReader.populateInterface((SubInterface) iface);
                            return iface;
                        }
                    }
                }
                iface = null;
            } else {
                if (deviceNameComponents[0].matches("bond[0-9]+")) {
                    // The regex guarantees only digits after "bond", so "bond12" gives 12; a digit
                    // run beyond int range would still make parseInt throw NumberFormatException.
                    int bondNumber = Integer.parseInt(deviceNameComponents[0].replace("bond", ""));
                    // A bond name that the provider does not report as a bonding device gives null
                    // here.
                    if (networkInfoProvider.getChannelBondingNetworkInterfaceNames().contains(deviceNameComponents[0])) {
                        iface = new BondInterface(bondNumber);
                        liveReader.populateInterface((BondInterface) iface);
                    } else
                        iface = null;
                } else if ("lo".equals(deviceNameComponents[0])) {
                    for(TypedNetworkInterface typedIface : liveReader.getInterfaces()) {
                        if (typedIface.getType() == NetworkInterfaceType.Loopback) {
                            // The reader's own loopback object is populated and returned rather
                            // than a new instance.
                            iface = (LoopbackInterface) typedIface;
                            liveReader.populateInterface((LoopbackInterface) iface);
                            return iface;
                        }
                    }
                    iface = null;
                } else
                    iface = null;
            }

        } else {
            // an ethernet interface
            iface = new EthernetInterface(deviceName, hwAddr);
            liveReader.populateInterface((EthernetInterface) iface);
        }

        return iface;
    }

    @Override
    public Set<String> getNetworkInterfaceNames() {
        Set<String> names = new TreeSet<String>();
        names.addAll(networkInfoProvider.getHardwareNetworkInterfaceNames());
        names.addAll(networkInfoProvider.getChannelBondingNetworkInterfaceNames());

        return Collections.unmodifiableSet(names);
    }

    @Override
    public PlcmNetworkConfig getSavedNetworkConfig() throws ConfigurationParsingException {
        LOG.debug("Returning the saved network configuration from operational directory: [{}]", operationalRootDir);
        return savedReader.getNetworkConfig();
    }

    @Override
    public synchronized void restartNetworkService() throws NetworkConfigurationException {
        String[] RESTART_COMMAND = new String[] { NetworkConfigConstants.SUDO_CMD.getAbsolutePath(), "-n", NetworkConfigConstants.SERVICE_CMD.getAbsolutePath(),
                "network", NetworkConfigConstants.SERVICE_CMD_DIRECTIVE.RESTART.name().toLowerCase() };

        try (NetworkCommand restart = networkCommandFactory.getInstance()) {
            restart.setCommandToExecute(RESTART_COMMAND);
            executeNetworkCommand(restart);
        }
        // If the network restart throws, this step is never reached and the supplicant is not
        // restarted.
        if (savedReader.isSupplicantServiceEnabled()) {
            restartSupplicantService();
        }
    }

    /**
     * Mirrors getLivePlcmNetworkInterface but reads from savedReader. Any bondN name gives a
     * BondInterface, which is populated only when the provider lists that bond; "lo" must match
     * the whole name; all other names without a hardware address give null.
     */
    @Override
    public AbstractNetworkInterface getSavedPlcmNetworkInterface(String deviceName) throws ConfigurationParsingException {
        LOG.trace("Using networkInfoProvider: " + networkInfoProvider.getClass().getCanonicalName());

        String[] deviceNameComponents = deviceName.split("\\.");
        AbstractNetworkInterface iface = null;
        String hwAddr = networkInfoProvider.getHardwareNetworkInterfaceMap().get(deviceNameComponents[0]);
        if (hwAddr == null) {
            //Check for sub interfaces
            if (deviceNameComponents.length > 1) {
                for(TypedNetworkInterface typedIface : savedReader.getInterfaces()) {
                    if (typedIface.getType() == NetworkInterfaceType.Loopback) {
                        continue;
                    }
                    for (SubInterface subIface: typedIface.getSubInterfaces()) {
                        if (subIface.getDeviceName().equals(deviceName)) {
                            iface = new SubInterface(deviceName);
                            savedReader.populateInterface((SubInterface) iface);
                            return iface;
                        }
                    }
                }
                iface = null;
            } else {
                if (deviceNameComponents[0].matches("bond[0-9]+")) {
                    int bondNumber = Integer.parseInt(deviceNameComponents[0].replace("bond", ""));

                    iface = new BondInterface(bondNumber);

                    if (networkInfoProvider.getChannelBondingNetworkInterfaceNames().contains(deviceNameComponents[0])) {
                        savedReader.populateInterface((BondInterface) iface);
                    }
                } else if (deviceName.equals("lo")) {
                    // A new loopback object is built here, unlike the live lookup, which reuses
                    // the reader's own instance.
                    iface = new LoopbackInterface();
                    savedReader.populateInterface((LoopbackInterface) iface);
                }

            }

        } else {
            // an ethernet interface
            iface = new EthernetInterface(deviceName, hwAddr);
            savedReader.populateInterface((EthernetInterface) iface);
        }

        return iface;
    }

    /**
     * Builds an ip argument vector: sudo -n unless the action is LIST or sudo is unset, then "ip",
     * then the selector's text and the object's encoding. Both texts are split on single spaces,
     * so two spaces in a row would give an empty argument.
     */
    protected String[] getIpCommand(AbstractIpSelector<?> selector, Encodable ipObject) {
        List<String> commandLine = new ArrayList<String>();
        if (selector.getIpAction() != IpAction.LIST && sudoCmd != null) {
            commandLine.add(sudoCmd.getAbsolutePath());
            commandLine.add("-n"); // make sure to fail immediately if privileges are not correct
        }

        commandLine.add("ip");
        commandLine.addAll(Arrays.asList(selector.toString().split(" "))); 

        // Append all the tokens split by space
        commandLine.addAll(Arrays.asList(ipObject.encode().split(" ")));

        return commandLine.toArray(new String[commandLine.size()]);
    }

    @Override
    public void addLiveRoute(NetworkRoute route) throws NetworkConfigurationException {
        // A null route is a silent no-op; the route's own family selects IPv4 or IPv6 for the
        // command.
        if (route == null) {
            return;
        }

        IpRouteSelector selector = new IpRouteSelector(IpAction.ADD);
        selector.setIpFamily(route.getIpFamily());
        try (NetworkCommand networkCommand = networkCommandFactory.getInstance()) {
            networkCommand.setCommandToExecute(getIpCommand(selector, route));
            executeNetworkCommand(networkCommand);
        }
    }

    @Override
    public void removeLiveRoute(NetworkRoute route) throws NetworkConfigurationException {
        if (route == null) {
            return;
        }
        IpRouteSelector selector = new IpRouteSelector(IpAction.DEL);
        selector.setIpFamily(route.getIpFamily());
        try (NetworkCommand networkCommand = networkCommandFactory.getInstance()) {
            networkCommand.setCommandToExecute(getIpCommand(selector, route));
            executeNetworkCommand(networkCommand);
        }
    }

    @Override
    public Map<String, Integer> getRouteTableNameMap() {
        // The manager itself is returned, so callers see later additions and can change it.
        return routeTableNameMap;
    }

    @Override
    public void addRouteTableName(String tableName, int tableId) throws NetworkConfigurationException {
        try {
            // put can reject a name or id with IllegalArgumentException and store can fail with
            // IOException; both become InvalidNetworkConfigurationException.
            routeTableNameMap.put(tableName, tableId);
            routeTableNameMap.store();
        } catch (IllegalArgumentException e) {
            throw new InvalidNetworkConfigurationException("Failed to add table name: " + tableName, e);
        } catch (IOException e) {
            throw new InvalidNetworkConfigurationException("Failed to add table name: " + tableName, e);
        }
    }

    @Override
    public void addLiveRoutingRule(RoutingRule rule, IpFamily family) throws NetworkConfigurationException {
        // The rule is checked first, so a null rule returns silently even when the family is also
        // null; a non-null rule with a null family throws.
        if (rule == null) {
            return;
        } else if (family == null) {
            throw new IllegalArgumentException("version must be provided");
        }
        IpRuleSelector selector = new IpRuleSelector(IpAction.ADD);
        selector.setIpFamily(family);

        try (NetworkCommand networkCommand = networkCommandFactory.getInstance()) {
            networkCommand.setCommandToExecute(getIpCommand(selector, rule));
            executeNetworkCommand(networkCommand);
        }
    }

    @Override
    public void removeLiveRoutingRule(RoutingRule rule, IpFamily family) throws NetworkConfigurationException {
        if (rule == null) {
            return;
        } else if (family == null) {
            throw new IllegalArgumentException("version must be provided");
        }
        IpRuleSelector selector = new IpRuleSelector(IpAction.DEL);
        selector.setIpFamily(family);

        try (NetworkCommand networkCommand = networkCommandFactory.getInstance()) {
            networkCommand.setCommandToExecute(getIpCommand(selector, rule));
            executeNetworkCommand(networkCommand);
        }
    }

    /**
     * Executes the network command represented by 'networkCommand' instance and waits for it to complete. Redirects both stdout and stderr and logs the stdout on
     * TRACE and stderr on ERROR.
     * 
     * @param networkCommand
     * @throws NetworkConfigurationException logs and throws, if the command did not start, did not execute or the exitCode !=0
     */
    protected void executeNetworkCommand(NetworkCommand networkCommand) throws NetworkConfigurationException { 
        // Arguments are joined with spaces only for the log and exception messages below.
        final String redactedCommand = Joiner.on(" ").join(networkCommand.getCommandToExecute());
        // Any status other than CMD_STARTED aborts before any stream is read.
        if (networkCommand.execute() != NetworkCommand.CommandStatus.CMD_STARTED) {
            String msg = "Command [" + redactedCommand + "] failed to start";
            LOG.error(msg);
            throw new InvalidNetworkConfigurationException(msg);
        }

        Future<Void> stdoutResult, stderrResult;

        // Both streams are read on executor threads before waitFor, so a child that fills an
        // output pipe cannot block forever while waitFor waits on it.
        try (LoggingStreamConsumer stdoutConsumer = new LoggingStreamConsumer("stdout", networkCommand.getStdoutStream(), LoggingStreamConsumer.LogLevel.TRACE)) {
            try (LoggingStreamConsumer stderrConsumer = new LoggingStreamConsumer("stderr", networkCommand.getStderrStream(), LoggingStreamConsumer.LogLevel.ERROR)) {
                try {
                    stdoutResult = executorManager.getExecutorService().submit(stdoutConsumer);
                    stderrResult = executorManager.getExecutorService().submit(stderrConsumer);
                    networkCommand.waitFor();
                    // A failure to finish reading the streams is only logged; the command status
                    // and exit code below still decide the outcome.
                    try {
                        stdoutResult.get();
                        stderrResult.get();
                    } catch (InterruptedException | ExecutionException e) {
                        String msg = "Command [" + redactedCommand + "] failed to retrieve stdout/stderr";
                        LOG.error(msg, e);
                    }
                } catch (IllegalThreadStateException e) {
                    String msg = "Command [" + redactedCommand + "] failed to execute";
                    LOG.error(msg);
                    throw new InvalidNetworkConfigurationException(msg);
                } catch (IllegalStateException e) {
                    String msg = "Command [" + redactedCommand + "] failed to execute";
                    LOG.error(msg);
                    throw new InvalidNetworkConfigurationException(msg);
                }

                if (networkCommand.getCommandStatus() != NetworkCommand.CommandStatus.CMD_FINISHED) {
                    String msg = "Command [" + redactedCommand + "] failed to finish";
                    LOG.error(msg);
                    throw new InvalidNetworkConfigurationException(msg);
                }

                Integer exitCode = networkCommand.getExitCode();
                // Any non-zero code fails; for example, exit code 1 gives "Command [...] finished
                // with exit code=1".
                if (exitCode != 0) {
                    String msg = "Command [" + redactedCommand + "] finished with exit code=" + exitCode;
                    LOG.error(msg);
                    throw new InvalidNetworkConfigurationException(msg);
                }
            }
        }
    }

    /**
     * Generates a service command for the supplicant service.
     * 
     * @param directive the directive in the command
     * @return a String array command
     */
    protected  String[] getSupplicantServiceCommand(NetworkConfigConstants.SERVICE_CMD_DIRECTIVE directive) {
        // Example with sudo set and RESTART: sudo -n, the service path, wired_supplicant, restart;
        // the directive name is lowercased.
        List<String> cmd = new ArrayList<String> ();
        if(sudoCmd != null) {
            cmd.add(sudoCmd.getAbsolutePath());
            cmd.add("-n");
        }

        cmd.add(NetworkConfigConstants.SERVICE_CMD.getAbsolutePath());
        cmd.add("wired_supplicant");
        cmd.add(directive.name().toLowerCase());

        return cmd.toArray(new String[cmd.size()]);
    }

    @Override
    public void startSupplicantService() throws NetworkConfigurationException {
        // Starting, restarting and stopping differ only in the directive passed to
        // getSupplicantServiceCommand.
        try (NetworkCommand networkCommand = networkCommandFactory.getInstance()) {
            networkCommand.setCommandToExecute(getSupplicantServiceCommand(NetworkConfigConstants.SERVICE_CMD_DIRECTIVE.START));
            executeNetworkCommand(networkCommand);
        }
    }

    @Override
    public void restartSupplicantService() throws NetworkConfigurationException {
        try (NetworkCommand networkCommand = networkCommandFactory.getInstance()) {
            networkCommand.setCommandToExecute(getSupplicantServiceCommand(NetworkConfigConstants.SERVICE_CMD_DIRECTIVE.RESTART));
            executeNetworkCommand(networkCommand);
        }
    }

    @Override
    public void stopSupplicantService() throws NetworkConfigurationException {
        try (NetworkCommand networkCommand = networkCommandFactory.getInstance()) {
            networkCommand.setCommandToExecute(getSupplicantServiceCommand(NetworkConfigConstants.SERVICE_CMD_DIRECTIVE.STOP));
            executeNetworkCommand(networkCommand);
        }
    }

    /**
     * Generates the chkconfig command that enables/disables some service or daemon at the given run levels.
     * 
     * @param serviceName the service to enable or disable; an empty command is returned if it is null or blank
     * @param onOff true if it is to be enabled, false if disabled
     * @param targetLevels the OS-specific levels at which the service must be run
     * @return a String array command
     */
    protected String[] getServiceEnablementCommand(String serviceName, boolean onOff, Integer ... targetLevels) {
        // A null or blank name gives an empty argument array instead of a command.
        if(serviceName == null || serviceName.trim().isEmpty()) {
            return new String[0];
        }
        Integer[] actualLevels = targetLevels; 
        // Passing no levels uses NetworkConfigConstants.SERVICE_RUN_LEVELS; the levels are joined
        // with no separator, so levels 3 and 5 become "--level 35".
        if(actualLevels == null || actualLevels.length == 0) {
            actualLevels = NetworkConfigConstants.SERVICE_RUN_LEVELS;
        }
        List<String> cmd = new ArrayList<String> ();
        if(sudoCmd != null) {
            cmd.add(sudoCmd.getAbsolutePath());
            cmd.add("-n");
        }

        cmd.add(NetworkConfigConstants.CHKCONFIG_CMD.getAbsolutePath());
        cmd.add("--level");
        cmd.add(Joiner.on("").join(actualLevels));
        cmd.add(serviceName);  
        cmd.add(onOff ? "on" : "off");

        return cmd.toArray(new String[cmd.size()]);
    }

    @Override
    public void enableSupplicantService() throws NetworkConfigurationException {
        try (NetworkCommand networkCommand = networkCommandFactory.getInstance()) {
            // No levels are passed, so the default run levels apply; enabling and disabling differ
            // only in on versus off.
            networkCommand.setCommandToExecute(getServiceEnablementCommand("wired_supplicant", true));
            executeNetworkCommand(networkCommand);
        }
    }

    @Override
    public void disableSupplicantService() throws NetworkConfigurationException {
        try (NetworkCommand networkCommand = networkCommandFactory.getInstance()) {
            networkCommand.setCommandToExecute(getServiceEnablementCommand("wired_supplicant", false));
            executeNetworkCommand(networkCommand);
        }
    }

    @Override
    public void saveHostTableEntries(List<HostTableEntry> newHostTbl) throws NetworkConfigurationException {
        // Same as the two-argument form, with the default generated-file header.
        saveHostTableEntries(newHostTbl, "#\n# Generated by Real Presence Platform Network Configuation Service\n#\n");
    }

    @Override
    public void saveHostTableEntries(List<HostTableEntry> newHostTbl, String headerComment) throws NetworkConfigurationException {
        // make sure we are allowed to create temp files
        NetworkConfigurationWriter configWriter = null;
        try {
            configWriter = networkConfigurationWriterFactory.getInstance();
        } catch (SecurityException e) {
            throw new ConfigurationSaveException(e);
        }

        LOG.debug("Writing new host table entries to: {}", configWriter.getRootDir().getAbsolutePath());
        // The live hosts file is copied into the temp tree before writeHosts runs, and only this
        // tree is then applied, with nothing removed.
        PlcmNetworkUtil.copyHostsFile(operationalRootDir, configWriter.getRootDir());
        configWriter.writeHosts(newHostTbl, headerComment);
        applyConfiguration(configWriter.getRootDir());

    }

    @Override
    public void saveDhcLientConfig(DhClientConfig dhClientConfig) throws NetworkConfigurationException {
        saveDhcLientConfig(dhClientConfig, "#\n# Generated by Real Presence Platform Network Configuation Service\n#\n");
    }

    @Override
    public void saveDhcLientConfig(DhClientConfig dhClientConfig, String headerComment) throws NetworkConfigurationException {
        // make sure we are allowed to create temp files
        NetworkConfigurationWriter configWriter = null;
        try {
            configWriter = networkConfigurationWriterFactory.getInstance();
        } catch (SecurityException e) {
            throw new ConfigurationSaveException(e);
        }

        LOG.debug("Writing new host table entries to: {}", configWriter.getRootDir().getAbsolutePath());
        // Only the dhclient section is written, so the apply step copies just what this writer
        // placed under the temp etc directory.
        configWriter.writeDhClient(dhClientConfig, headerComment);
        applyConfiguration(configWriter.getRootDir());

    }

}

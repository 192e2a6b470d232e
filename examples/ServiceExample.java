// Example of the library: the services read, change and save a configuration (see README, "Example").

import com.rallavex.rpp.networkconfig.PlcmNetworkConfig;
import com.rallavex.rpp.networkconfig.centos.CentosNetworkConfigService;
import com.rallavex.rpp.networkconfig.centos.LiveNetworkConfigurationReader;
import com.rallavex.rpp.networkconfig.centos.SavedNetworkConfigurationReader;
import com.rallavex.rpp.networkconfig.filesystem.FileSystemNetworkConfigService;
import com.rallavex.rpp.networkconfig.filesystem.FileSystemNetworkConfigurationReader;
import com.rallavex.rpp.networkconfig.filesystem.FileSystemNetworkInfoProvider;
import com.rallavex.rpp.networkconfig.ip.IpFamily;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddress;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddressType;
import com.rallavex.rpp.networkconfig.ip.link.EthernetInterface;
import com.rallavex.rpp.networkconfig.ip.link.TypedNetworkInterface;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRoute;
import com.rallavex.rpp.networkconfig.ip.route.RouteTable;
import com.rallavex.rpp.networkconfig.ip.rule.RoutingRule;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs the jobs of {@link CentosNetworkConfigService} against the host that the system properties
 * networkconfig.root and networkconfig.bin name, then copies the saved tree with
 * {@link FileSystemNetworkConfigService} to the folder given as the first argument.
 */
public class ServiceExample {

    public static void main(String[] args) throws Exception {
        CentosNetworkConfigService service = CentosNetworkConfigService.INSTANCE;
        service.setSavedReader(new SavedNetworkConfigurationReader());
        service.setLiveReader(new LiveNetworkConfigurationReader());

        // The configuration read here is printed, then changed and saved back further down, so
        // this one object carries the edits.
        PlcmNetworkConfig saved = service.getSavedNetworkConfig();
        System.out.println("saved configuration: host " + saved.getHostname() + ", interfaces " + names(saved));
        System.out.println("live configuration: interfaces " + names(service.getLiveNetworkConfig()));

        NetworkRoute route = new NetworkRoute(InetAddress.getByName("203.0.113.0"), 24, null,
                new NetworkRoute.NetworkRouteHop(InetAddress.getByName("192.0.2.1"), "eth0"));
        service.addLiveRoute(route);
        System.out.println("live route added: " + route + ", read back: " + isLive(service, "203.0.113.0/24"));
        service.removeLiveRoute(route);
        System.out.println("live route removed: " + route + ", read back: " + isLive(service, "203.0.113.0/24"));

        // The read-back looks for the text "prio 1500" in the live rules and route tables, first
        // after the rule is added and again after it is removed.
        RoutingRule rule = new RoutingRule(1500, 100);
        rule.setFromAddress(new NetworkAddress(InetAddress.getByName("203.0.113.0"), 24, NetworkAddressType.NETWORK));
        service.addLiveRoutingRule(rule, IpFamily.INET);
        System.out.println("live rule added: " + rule + ", read back: " + isLive(service, "prio 1500"));
        service.removeLiveRoutingRule(rule, IpFamily.INET);
        System.out.println("live rule removed: " + rule + ", read back: " + isLive(service, "prio 1500"));

        // The name-to-id entry is added first, so the map printed next can show "example" with id
        // 200.
        service.addRouteTableName("example", 200);
        System.out.println("route table names: " + service.getRouteTableNameMap());

        // The interface objects come from the saved configuration, so clearing their sub-interface
        // lists edits it before saveNetworkConfig writes it; names() then shows whether any
        // sub-interfaces came back on re-reading.
        saved.setHostname("example");
        for (EthernetInterface iface : saved.getEthernetInterfaces()) {
            iface.getSubInterfaces().clear();
        }
        service.saveNetworkConfig(saved);
        System.out.println("saved: host name example, no sub-interfaces, interfaces " + names(service.getSavedNetworkConfig()));

        // Both calls act on the host's services and run after the save above, so the restart runs
        // after the new files are written.
        service.enableSupplicantService();
        System.out.println("supplicant service enabled");
        service.restartNetworkService();
        System.out.println("network service restarted");

        // The file-system service needs a reader with a NetworkInfoProvider before
        // getSavedNetworkConfig; the root property must be set here, as new File(null) throws
        // NullPointerException.
        FileSystemNetworkConfigService fileSystem = FileSystemNetworkConfigService.INSTANCE;
        FileSystemNetworkConfigurationReader reader = new FileSystemNetworkConfigurationReader();
        reader.setNetworkInfoProvider(FileSystemNetworkInfoProvider.INSTANCE);
        fileSystem.setSavedReader(reader);
        fileSystem.setOperationalRootDir(new File(System.getProperty("networkconfig.root")));
        PlcmNetworkConfig tree = fileSystem.getSavedNetworkConfig();
        System.out.println("tree read: host " + tree.getHostname() + ", interfaces " + names(tree));
        // args[0] must be given, or this line throws ArrayIndexOutOfBoundsException; mkdirs
        // ensures the folder exists before the root is switched to it.
        File copy = new File(args[0]);
        copy.mkdirs();
        // Switching the root sends both the save and the read that follows to the copy, so the
        // last line prints the tree as read back from the new folder.
        fileSystem.setOperationalRootDir(copy);
        fileSystem.saveNetworkConfig(tree);
        System.out.println("tree saved under " + copy + ": interfaces " + names(fileSystem.getSavedNetworkConfig()));
    }

    /** Whether the live reader finds the text in a route or rule of the host. */
    private static boolean isLive(CentosNetworkConfigService service, String text) throws Exception {
        // Joins the text of the rule list and each table's entries into one string and does a
        // substring search, so "prio 1500" would also match a rule printed as "prio 15000".
        PlcmNetworkConfig live = service.getLiveNetworkConfig();
        StringBuilder routesAndRules = new StringBuilder(live.getRoutingRules().toString());
        for (RouteTable table : live.getRouteTables()) {
            routesAndRules.append(table.getEntries());
        }
        return routesAndRules.toString().contains(text);
    }

    /**
     * Interfaces live in a HashSet with no set order, so the names are sorted to print the same
     * way each run; the sub-interface text is appended only when that list is non-empty.
     */
    private static List<String> names(PlcmNetworkConfig config) {
        List<String> names = new ArrayList<>();
        for (TypedNetworkInterface iface : config.getInterfaces()) {
            names.add(iface.getDeviceName() + (iface.getSubInterfaces().isEmpty() ? "" : iface.getSubInterfaces().toString()));
        }
        Collections.sort(names);
        return names;
    }
}

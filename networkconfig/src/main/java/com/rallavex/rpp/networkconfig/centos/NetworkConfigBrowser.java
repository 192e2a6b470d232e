/*
 * A Swing window that reads two network configurations, labelled "Saved Configuration" and "Live
 * Configuration", and shows them as a tree with a details table beside it. getTreeModel builds the
 * tree. Each node wraps a domain object in LabeledUserObject, which gives it a label and keeps the
 * object for later. When the selection changes, valueChanged unwraps that object, checks its
 * runtime type, and picks the matching getTableModel overload. Every overload passes its string
 * rows through dataRow into one DefaultTableModel factory. The Refresh button rebuilds the whole
 * tree model. Both the Quit menu item and closing the window shut down the shared executor
 * service.
 */
package com.rallavex.rpp.networkconfig.centos;

import com.google.common.base.Joiner;
import com.google.common.io.ByteStreams;
import com.rallavex.rpp.networkconfig.CanonicalIpv6Address;
import com.rallavex.rpp.networkconfig.HostTableEntry;
import com.rallavex.rpp.networkconfig.Ipv6KernelConfig;
import com.rallavex.rpp.networkconfig.PlcmNetworkConfig;
import com.rallavex.rpp.networkconfig.centos.ip.route.RouteTableNameManager;
import com.rallavex.rpp.networkconfig.centos.util.RppExecutorManager;
import com.rallavex.rpp.networkconfig.dns.DnsConfig;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;
import com.rallavex.rpp.networkconfig.ip.IpFamily;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddress;
import com.rallavex.rpp.networkconfig.ip.link.AbstractNetworkInterface;
import com.rallavex.rpp.networkconfig.ip.link.BondInterface;
import com.rallavex.rpp.networkconfig.ip.link.EthernetInterface;
import com.rallavex.rpp.networkconfig.ip.link.SubInterface;
import com.rallavex.rpp.networkconfig.ip.link.TypedNetworkInterface;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRoute;
import com.rallavex.rpp.networkconfig.ip.route.RouteTable;
import com.rallavex.rpp.networkconfig.ip.rule.RoutingRule;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkConfigBrowser extends JFrame 
	implements TreeSelectionListener, ActionListener, WindowListener
{
	private static final long serialVersionUID = 1L;
	private final static Logger LOG = LoggerFactory.getLogger("stdout");
	/**
	 * Action command given to the Quit menu item; actionPerformed compares the event's command
	 * against it, so both places must use this constant.
	 */
	private static final String QUIT = "appQuit";
	
    /**
     * The Refresh listener reads this field when it is clicked, not when it is created, so it sees
     * the tree that the constructor assigns further down.
     */
    protected JTree tree;
    /**
     * The model of this table is replaced on every tree selection; the table itself is never
     * rebuilt.
     */
    private final JTable table;
    private final JSplitPane splitPane;
    /**
     * Taken from the shared manager when the frame is built; this class only uses it to shut it
     * down, either on Quit or on window close.
     */
    private final ExecutorService exSvc = RppExecutorManager.INSTANCE.getExecutorService();
    
	public NetworkConfigBrowser() {
		// Define and add GUI components.
        setTitle("Network Configuration Browser");
        setSize(800, 800);
        // A null argument centres the frame on the screen. This call comes after setSize so that
        // the centring uses the final 800x800 size.
        setLocationRelativeTo(null);
        // With EXIT_ON_CLOSE, window listeners still receive windowClosing before the JVM exits,
        // which is how shutdownApplication runs on close.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // main menu bar
        JMenuBar mainBar = new JMenuBar();
        setJMenuBar(mainBar);
        
        JMenu fileMenu = new JMenu("File");
        mainBar.add(fileMenu);
        
        JMenuItem quitItem = new JMenuItem("Quit");
        fileMenu.add(quitItem);
        quitItem.setActionCommand(QUIT);
        quitItem.addActionListener(this);
        
        // Registers this frame for its own window events so that windowClosing can stop the
        // executor.
        addWindowListener(this);
        
        // Add the main JPanel.
        final JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setBackground(Color.GRAY);
        getContentPane().add(mainPanel);

        // Create a panel to host a button used to refresh the device tree.
        byte[] iconBytes = null;
        long nBytes = 0;
        // Reads the whole classpath icon into memory. An IOException is logged, and nBytes stays
        // 0, so the button falls back to text only.
        try (InputStream inpStr = getClass().getResourceAsStream("/images/view-refresh.png")) {
        	iconBytes = ByteStreams.toByteArray(inpStr);
        	nBytes = iconBytes.length;
        }
        catch (IOException ioEx) {
        	LOG.warn("Failed to load refresh icon", ioEx);
        }
        // The icon is built only if some bytes were read. Otherwise the button shows text only.
        final ImageIcon refreshIcon = (nBytes > 0) ? new ImageIcon(iconBytes) : null;
        final JButton button = new JButton("Refresh", refreshIcon);
        button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Re-reads both configurations and swaps in a new tree model; the old nodes and
				// their wrapped objects are dropped.
				tree.setModel(getTreeModel());
			}
        });
        final JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonBar.add(button);

        // Set layout constraints for the button bar within the main JPanel.
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.gridx = 1;
        gc.weightx = 1.0;
        gc.gridy = 1;
        // Weight 0.01 here against 0.99 for the split pane gives nearly all extra vertical space
        // to the tree and table. Both components share column 1 with weightx 1.0, so they fill the
        // full width.
        gc.weighty = 0.01;
        mainPanel.add(buttonBar, gc);

        // Setup tree and set tree selection listener.
        tree = new JTree(getTreeModel());
        tree.addTreeSelectionListener(this);
        final JScrollPane treeScrollPane = new JScrollPane(tree);
        
        // Setup table for display of details.
        table = new JTable(getTableModel((Object[][])null, null));
        final JScrollPane tableScrollPane = new JScrollPane(table);
        
        // Add tree and table to main content panel within a split pane.
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScrollPane, tableScrollPane);
        gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.gridx = 1;
        gc.weightx = 1.0;
        gc.gridy = 2;
        gc.weighty = 0.99;
        mainPanel.add(splitPane, gc);
	}
	
	/**
	 * Places the divider at half the content pane's width. Before the frame is shown, that width
	 * is 0 and the divider goes to 0, which is why main calls this after setVisible.
	 */
	public void adjustSplitPaneWidth() {
		final int mainWidth = getContentPane().getSize().width;
		// For example, a content width of 784 puts the divider at 392.
		splitPane.setDividerLocation((mainWidth > 0) ? (mainWidth / 2) : 0);
	}
	
	/**
	 * Turns each value into its toString text. A null value stays null and shows as an empty cell.
	 * A null array returns null rather than an empty row.
	 */
	private String[] dataRow(final Object...dataValues) {
		if (dataValues == null) {
			return null;
		}

		final List<String> dataStrings = new ArrayList<>();
		for (final Object o: dataValues) {
			dataStrings.add((o != null) ? o.toString() : null);
		}
		
		return dataStrings.toArray(new String[dataStrings.size()]);
	}
	
	/**
	 * Every other overload ends here, so all tables are plain DefaultTableModels built from string
	 * rows.
	 */
	private TableModel getTableModel(final Object[][] data, final Object[] columnTitles) {
		return new DefaultTableModel(data, columnTitles);
	}
	
	/**
	 * One row per host entry, in the set's iteration order. Aliases are joined with commas, for
	 * example "a,b"; an entry with no aliases gets a null Aliases cell.
	 */
	private TableModel getTableModel(final Set<HostTableEntry> hosts) {
		final String[] titles = new String[] {"IP Address", "Hostname", "Aliases"};
		final List<String[]> dataRows = new ArrayList<>();
		
		for (final HostTableEntry entry: hosts) {
			String aliases = null;
			if ((entry.getAliases() != null) && !entry.getAliases().isEmpty()) {
				aliases = Joiner.on(",").join(entry.getAliases());
			}
			dataRows.add(dataRow(entry.getAddress().getHostAddress(), entry.getFqdn(), aliases));
		}
		
		// The list fills the outer array, which has exactly size slots, with its own row arrays;
		// the inner arrays allocated here are replaced by those rows.
		return getTableModel(dataRows.toArray(new String[dataRows.size()][titles.length]), titles);
	}
	
	/**
	 * Builds a one-line text of the rule: preference, source, then optional destination, device,
	 * tos and fwmark, the table lookup and the rule type. For example, preference 100 with no
	 * source and table 5 that has no name gives "100:\t from all lookup 5".
	 */
	private String toString(final RoutingRule rule) {
		final StringBuilder toStringBuilder = new StringBuilder();
		toStringBuilder.append(rule.getPreference()).append(":\t");
		toStringBuilder.append(" ").append("from").append(" ");
		if (rule.getFromAddress() != null) {
			toStringBuilder.append(rule.getFromAddress().getAddress().getHostAddress());
			// A prefix length of 0 or less is left out, so that source shows as a bare address
			// with no slash.
			if (rule.getFromAddress().getPrefixLength() > 0) {
				toStringBuilder.append("/").append(rule.getFromAddress().getPrefixLength());
			}
		}
		else {
			toStringBuilder.append("all");
		}
		
		if (rule.getToAddress() != null) {
			toStringBuilder.append(" ").append("to").append(" ");
			toStringBuilder.append(rule.getToAddress().getAddress().getHostAddress());
			if (rule.getToAddress().getPrefixLength() > 0) {
				toStringBuilder.append("/").append(rule.getToAddress().getPrefixLength());
			}
		}
		
		if (rule.getDeviceName() != null) {
			toStringBuilder.append(" ").append("dev").append(" ").append(rule.getDeviceName());
		}
		
		if (rule.getTos() != null) {
			// The tos is printed as two-digit hex from its byte value, so 16 becomes "0x10".
			toStringBuilder.append(" ").append("tos").append(" ").append(String.format("0x%02x", rule.getTos().byteValue()));
		}
		
		if (rule.getFwMark() != null) {
			// The fwmark is printed as hex without padding, so 255 becomes "0xff".
			toStringBuilder.append(" ").append("fwmark").append(" ").append(String.format("0x%x", rule.getFwMark()));
		}
		
		// Table ids are shown by name when RouteTableNameManager has one, and as the decimal id
		// otherwise.
		toStringBuilder.append(" ").append("lookup").append(" ").append(getRouteTableName(rule.getTableId()));
		
		if (rule.getRuleType() != null) {
			toStringBuilder.append(" ").append("type").append(" ").append(rule.getRuleType().name().toLowerCase());
		}
		
		// The trim removes only leading and trailing whitespace; the tab after the colon stays.
		return toStringBuilder.toString().trim();
	}
	
	/**
	 * Generic types are erased at runtime, so the caller passes the collection's first element as
	 * sample, and that element decides whether the collection is read as routes or as rules. Any
	 * other sample type returns null.
	 */
	private TableModel getTableModel(final Collection<?> untypedCollection, final Object sample) {
		if (sample instanceof NetworkRoute) {
			final List<NetworkRoute> routes = (List<NetworkRoute>)untypedCollection;
			final String[] titles = new String[] {"Route"};
			final List<String[]> dataRows = new ArrayList<>();
			
			for (final NetworkRoute entry: routes) {
				// Each route is shown through its own toString, one route per row.
				dataRows.add(dataRow(entry.toString()));
			}
			
			return getTableModel(dataRows.toArray(new String[dataRows.size()][titles.length]), titles);
		}
		else if (sample instanceof RoutingRule) {
			final List<RoutingRule> rules = (List<RoutingRule>)untypedCollection;
			final String[] titles = new String[] {"Rule"};
			final List<String[]> dataRows = new ArrayList<>();
			
			for (final RoutingRule entry: rules) {
				dataRows.add(dataRow(toString(entry)));
			}
			
			return getTableModel(dataRows.toArray(new String[dataRows.size()][titles.length]), titles);
		}
		
		return null;
	}
	
	/**
	 * Each list setting becomes one space-joined row. Each name server gets its own row, so three
	 * servers produce three "Name Server" rows in list order.
	 */
	private TableModel getTableModel(final DnsConfig dnsConfig) {
		final String[] titles = new String[] {"Setting", "Value"};
		final List<String[]> dataRows = new ArrayList<>();
		
		dataRows.add(dataRow("DNS Options", Joiner.on(" ").join(dnsConfig.getDnsOptions())));
		dataRows.add(dataRow("Search Path", Joiner.on(" ").join(dnsConfig.getDomainSearchPath())));
		dataRows.add(dataRow("Local Domain", dnsConfig.getLocalDomain()));

		for (final InetAddress nameserver: dnsConfig.getNameServers()) {
			dataRows.add(dataRow("Name Server", nameserver.getHostAddress()));
		}
		dataRows.add(dataRow("Sort List", Joiner.on(" ").join(dnsConfig.getSortList())));
		
		return getTableModel(dataRows.toArray(new String[dataRows.size()][titles.length]), titles);
	}
	
	/**
	 * Rows common to every interface come first. Subtype-specific rows are appended after them
	 * according to each instanceof check that passes.
	 */
	private TableModel getTableModel(final AbstractNetworkInterface iface) {
		final String[] titles = new String[] {"Setting", "Value"};
		final List<String[]> dataRows = new ArrayList<>();
		
		if (iface instanceof TypedNetworkInterface) {
			dataRows.add(dataRow("Type", ((TypedNetworkInterface)iface).getType()));
		}
		dataRows.add(dataRow("Name", iface.getName()));
		dataRows.add(dataRow("IPV4 Failure is Fatal", iface.getIpv4FailureIsFatal()));
		dataRows.add(dataRow("IPV6 Auto Config", iface.getIpv6AutoConf()));
		dataRows.add(dataRow("IPV6 Failure is Fatal", iface.getIpv6FailureIsFatal()));
		dataRows.add(dataRow("IPV6 Init", iface.getIpv6Init()));
		dataRows.add(dataRow("IPV6 MTU", iface.getIpv6Mtu()));
		dataRows.add(dataRow("Link Delay Time", iface.getLinkDelayTime()));
		dataRows.add(dataRow("NetworkManager Controlled", iface.getNetworkManagerControlled()));
		dataRows.add(dataRow("State", iface.getState()));
		dataRows.add(dataRow("User Controlled", iface.getUserControlled()));
		dataRows.add(dataRow("IPV6 Failure is Fatal", iface.getIpv6FailureIsFatal()));
		dataRows.add(dataRow("MAC Address", iface.getMacAddr()));
		
		if (iface instanceof SubInterface) {
			dataRows.add(dataRow("On Parent", ((SubInterface)iface).getOnParent()));
		}

		if (iface instanceof EthernetInterface) {
			dataRows.add(dataRow("Boot Protocol", ((EthernetInterface)iface).getBootProtocol()));
			dataRows.add(dataRow("DHCP Hostname", ((EthernetInterface)iface).getDhcpHostName()));
			dataRows.add(dataRow("Default Route", ((EthernetInterface)iface).getDefRoute()));
			dataRows.add(dataRow("DHCP for IPV6", ((EthernetInterface)iface).getDhcpForIpv6()));
			dataRows.add(dataRow("DHCP Options IPV6", Joiner.on(" ").join(((EthernetInterface)iface).getDhcpOptionsV6())));
			dataRows.add(dataRow("DNS Domain", ((EthernetInterface)iface).getDnsDomain()));
			
			// The three driver rows appear only when driver info is present; without it the table
			// has no driver rows at all.
			if (((EthernetInterface)iface).getDriverInfo() != null) {
				dataRows.add(dataRow("Driver Name", ((EthernetInterface)iface).getDriverInfo().getDriverName()));
				dataRows.add(dataRow("Driver Version", ((EthernetInterface)iface).getDriverInfo().getDriverVersion()));
				dataRows.add(dataRow("Firmware Version", ((EthernetInterface)iface).getDriverInfo().getFirmwareVersion()));
			}
			
			dataRows.add(dataRow("ethtool Options", Joiner.on(" ").join(((EthernetInterface)iface).getEthToolOptions())));
			dataRows.add(dataRow("Hot plug", ((EthernetInterface)iface).getHotPlug()));
			dataRows.add(dataRow("Hardware Address", ((EthernetInterface)iface).getHwAddr()));
			dataRows.add(dataRow("IPV6 Privacy", ((EthernetInterface)iface).getIpv6Privacy()));
			dataRows.add(dataRow("Bond Master", ((EthernetInterface)iface).getMaster()));
			dataRows.add(dataRow("On Boot", ((EthernetInterface)iface).getOnBoot()));
			dataRows.add(dataRow("Peer DNS", ((EthernetInterface)iface).getPeerDns()));
			dataRows.add(dataRow("Slave", ((EthernetInterface)iface).getSlave()));
			dataRows.add(dataRow("UUID", ((EthernetInterface)iface).getUuid()));
		}
		
		if (iface instanceof BondInterface) {
			dataRows.add(dataRow("Bond Options", Joiner.on(" ").join(((BondInterface)iface).getBondingOptions())));
		}

		return getTableModel(dataRows.toArray(new String[dataRows.size()][titles.length]), titles);
	}
	
	/**
	 * Used for plain InetAddress nodes such as Default Gateway; the table has a single Address
	 * row.
	 */
	private TableModel getTableModel(final InetAddress address) {
		final String[] titles = new String[] {"Setting", "Value"};
		final List<String[]> dataRows = new ArrayList<>();
		
		// Show IPv6 addresses in canonical form.
		String addressText = address.getHostAddress();
		// IPv6 addresses go through CanonicalIpv6Address for display, while IPv4 addresses keep
		// their getHostAddress text.
		if (address instanceof Inet6Address) {
			addressText = new CanonicalIpv6Address((Inet6Address)address).toString();
		}
		dataRows.add(dataRow("Address", addressText));
		
		return getTableModel(dataRows.toArray(new String[dataRows.size()][titles.length]), titles);
	}
	
	private TableModel getTableModel(final NetworkAddress address) {
		final String[] titles = new String[] {"Setting", "Value"};
		final List<String[]> dataRows = new ArrayList<>();
		
		// Show IPv6 addresses in canonical form.
		String addressText = address.getAddress().getHostAddress();
		// Decides the format by the address's IpFamily rather than by instanceof, so the cast
		// depends on INET6 entries wrapping an Inet6Address.
		if (address.getIpFamily() == IpFamily.INET6) {
			addressText = new CanonicalIpv6Address((Inet6Address)address.getAddress()).toString();
		}
		
		dataRows.add(dataRow("Address", addressText));
		dataRows.add(dataRow("Prefix", address.getPrefixLength()));
		dataRows.add(dataRow("Scope", address.getScope()));
		dataRows.add(dataRow("Order", address.getOrder()));
		dataRows.add(dataRow("Tentative", address.isTentative()));
		
		return getTableModel(dataRows.toArray(new String[dataRows.size()][titles.length]), titles);
	}
	
	/**
	 * Shown for both the top configuration node and its Global Settings child, since both wrap the
	 * same config object.
	 */
	private TableModel getTableModel(final PlcmNetworkConfig config) {
		final String[] titles = new String[] {"Setting", "Value"};
		final List<String[]> dataRows = new ArrayList<>();
		
		dataRows.add(dataRow("Hostname", config.getHostname()));
		dataRows.add(dataRow("Domain", config.getDomain()));
		// A missing default gateway is passed as null, which shows as an empty Value cell.
		dataRows.add(dataRow("Default Gateway", (config.getDefaultGatewayAddress() == null) ? null : config.getDefaultGatewayAddress().getHostAddress()));
		dataRows.add(dataRow("Networking IPV6", config.getIpv6Networking()));
		
		return getTableModel(dataRows.toArray(new String[dataRows.size()][titles.length]), titles);
	}
	
	private TableModel getTableModel(final Ipv6KernelConfig config) {
		final String[] titles = new String[] {"Setting", "Value"};
		final List<String[]> dataRows = new ArrayList<>();
		
		dataRows.add(dataRow("MTU", config.getMtu()));
		dataRows.add(dataRow("IPV6 Disabled", config.isIpv6Disabled()));
		dataRows.add(dataRow("Auto Conf", config.isAutoconf()));
		
		return getTableModel(dataRows.toArray(new String[dataRows.size()][titles.length]), titles);
	}
	
	/**
	 * Builds a new root on every call. The saved configuration is read and added before the live
	 * one. A ConfigurationParsingException stops the rest and is logged, and the tree keeps
	 * whatever was already added. For example, if the saved read succeeds and the live read fails,
	 * the root has only the "Saved Configuration" subtree.
	 */
	protected TreeModel getTreeModel() {
        final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Network Configuration");

        try {
        	NetworkConfigurationReader reader = new SavedNetworkConfigurationReader();
        	PlcmNetworkConfig config = reader.getNetworkConfig();
        	buildConfigTree(root, config, "Saved Configuration");
        	
        	reader = new LiveNetworkConfigurationReader();
        	config = reader.getNetworkConfig();
        	buildConfigTree(root, config, "Live Configuration");
        }
        catch (ConfigurationParsingException e) {
        	LOG.error("failed to obtain network configuration", e);
        }

        return new DefaultTreeModel(root);
	}

    public static void main(final String[] args) throws ConfigurationParsingException {
    	// All window setup and construction run on the AWT event thread through invokeLater, so
    	// main returns right away.
    	EventQueue.invokeLater(new Runnable() {
    		@Override
    		public void run() {
            	// Set nimbus look and feel if available.
            	boolean nimbus = false;
                try {
                    // Switches to Nimbus only if it is installed and adds table grid defaults to
                    // it. Any exception is swallowed, which leaves the default look and feel in
                    // place.
                    for (final UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                        if ("Nimbus".equals(info.getName())) {
                            UIManager.setLookAndFeel(info.getClassName());
                            nimbus = true;
                            
                            final UIDefaults defaults = UIManager.getLookAndFeelDefaults();
                            defaults.put("Table.gridColor", new Color(214, 217, 223));
                            defaults.put("Table.disabled", Boolean.FALSE);
                            defaults.put("Table.showGrid", Boolean.TRUE);
                            break;
                        }
                    }
                }
                catch (Exception ignore) {}
                
                // Reapply fonts as UI resources (no size increase).
                final int szIncr = 0;
                // Replaces every default whose key ends in "font", ignoring case (for example
                // "Table.font"), with a FontUIResource of the same name and style. With szIncr at
                // 0 the size stays the same.
                final UIDefaults uidef = UIManager.getLookAndFeelDefaults();
                for (final Map.Entry<Object, Object> e: uidef.entrySet()) {
                	if (e.getKey().toString().toLowerCase().endsWith("font")) {
                		final Font font = UIManager.getFont(e.getKey());
                		if (font != null) {
                			uidef.put(e.getKey(), 
                					new FontUIResource(font.getName(), font.getStyle(), font.getSize() + szIncr));
                		}
                	}
                }
                
            	final NetworkConfigBrowser browser = new NetworkConfigBrowser();
                browser.setVisible(true);
                // Must follow setVisible, because the content pane has zero width until the frame
                // has been laid out.
                browser.adjustSplitPaneWidth();
    		}
    	});
    }

    /**
     * Adds a "Network Addresses" node that holds the whole collection, plus one child per address
     * labelled with its address type name. The group node holds NetworkAddress elements, which
     * valueChanged does not map, so selecting it shows a blank table.
     */
    private void addAddressNodes(final DefaultMutableTreeNode ifaceNode, final Collection<NetworkAddress> addresses) {
		final DefaultMutableTreeNode addrsNode = 
				new DefaultMutableTreeNode(new LabeledUserObject("Network Addresses", addresses));
		ifaceNode.add(addrsNode);

		for (final NetworkAddress addr: addresses) {
			final DefaultMutableTreeNode addrNode = 
					new DefaultMutableTreeNode(new LabeledUserObject(addr.getAddressType().name(), addr));
			addrsNode.add(addrNode);
		}
    }
    
    private void buildConfigTree(final DefaultMutableTreeNode root, final PlcmNetworkConfig config, final String label) {
    	DefaultMutableTreeNode node;
    	DefaultMutableTreeNode configNode = 
    			new DefaultMutableTreeNode(new LabeledUserObject(label, config));
    	root.add(configNode);
    	
    	// The Global Settings node wraps the whole config again, and the two IPv6 kernel entries
    	// become its children.
    	DefaultMutableTreeNode globalNode = new DefaultMutableTreeNode(new LabeledUserObject("Global Settings", config));
    	configNode.add(globalNode);
    	
    	node = new DefaultMutableTreeNode(new LabeledUserObject("IPV6 Kernel (all)", config.getIpv6KernelAll()));
    	globalNode.add(node);

    	node = new DefaultMutableTreeNode(new LabeledUserObject("IPV6 Kernel (default)", config.getIpv6KernelDefault()));
    	globalNode.add(node);

    	// The gateway may be null. That node is still added, and selecting it shows a blank table.
    	node = new DefaultMutableTreeNode(new LabeledUserObject("Default Gateway", config.getDefaultGatewayAddress()));
    	configNode.add(node);

    	node = new DefaultMutableTreeNode(new LabeledUserObject("DNS", config.getDnsConfig()));
    	configNode.add(node);

    	node = new DefaultMutableTreeNode(new LabeledUserObject("Hosts Table", config.getHostTable()));
    	configNode.add(node);

    	// node still refers to the Route Tables node when the loop below runs, so each table
    	// becomes its child. The loop must stay before node is reassigned.
    	node = new DefaultMutableTreeNode(new LabeledUserObject("Route Tables", config.getRouteTables()));
    	configNode.add(node);
    	
    	// Each child holds its table's route entries, so selecting it lists the routes. The parent
    	// holds RouteTable objects, which map to no table and show blank.
    	for (final RouteTable routeTable: config.getRouteTables()) {
    		final String tableName = getRouteTableName(routeTable.getTableId());
    		final DefaultMutableTreeNode tableNode =
    				new DefaultMutableTreeNode(new LabeledUserObject(tableName, routeTable.getEntries()));
    		node.add(tableNode);
    	}

    	node = new DefaultMutableTreeNode(new LabeledUserObject("Route Policy Database", config.getRoutingRules()));
    	configNode.add(node);

    	// The same reuse of node applies here: the interface loop attaches each interface under
    	// Network Interfaces.
    	node = new DefaultMutableTreeNode(new LabeledUserObject("Network Interfaces", config.getInterfaces()));
    	configNode.add(node);

    	for (final AbstractNetworkInterface iface: config.getInterfaces()) {
    		final DefaultMutableTreeNode ifaceNode = 
    				new DefaultMutableTreeNode(new LabeledUserObject(iface.getDeviceName(), iface));
    		node.add(ifaceNode);
    		
    		addAddressNodes(ifaceNode, iface.getAddresses());
    		
    		// Only Ethernet interfaces get children for sub-interfaces, static routes and IPv6
    		// kernel config; every interface gets an address group.
    		if (iface instanceof EthernetInterface) {
    			final DefaultMutableTreeNode subsNode = 
    					new DefaultMutableTreeNode(new LabeledUserObject("Sub-Interfaces", ((EthernetInterface)iface).getSubInterfaces()));
        		ifaceNode.add(subsNode);

        		for (final SubInterface subIface: ((EthernetInterface)iface).getSubInterfaces()) {
        			final DefaultMutableTreeNode subNode = 
        					new DefaultMutableTreeNode(new LabeledUserObject(subIface.getDeviceName(), subIface));
        			subsNode.add(subNode);
        			addAddressNodes(subNode, subIface.getAddresses());
        		}
    			
    			final DefaultMutableTreeNode staticRoutesNode = 
    					new DefaultMutableTreeNode(new LabeledUserObject("Static Routes", ((EthernetInterface)iface).getStaticRoutes()));
        		ifaceNode.add(staticRoutesNode);

    			final DefaultMutableTreeNode kernelConfigNode = 
    					new DefaultMutableTreeNode(new LabeledUserObject("IPV6 Kernel Config", ((EthernetInterface)iface).getIpv6KernelConfig()));
        		ifaceNode.add(kernelConfigNode);
    		}
    	}
    }
    
    /**
     * Looks up a table id by scanning the name map's entries in their iteration order and
     * returning the first name whose value matches. If no name matches, it returns the id as text,
     * so 254 without a name gives "254".
     */
    private String getRouteTableName(final int tableId) {
    	for (final Map.Entry<String, Integer> entry: RouteTableNameManager.getInstance().entrySet()) {
			if (entry.getValue() == tableId) {
				return entry.getKey();
			}
		}
    	
    	return Integer.toString(tableId);
    }

    /**
     * Starts from an empty model, so any node that does not match a case below leaves the table
     * blank. That includes the root, nodes with null objects, empty collections and unmapped
     * types.
     */
    @Override
	public void valueChanged(final TreeSelectionEvent e) {
    	TableModel model = getTableModel((Object[][])null, null);

    	final Object component = e.getPath().getLastPathComponent();
    	if (component instanceof DefaultMutableTreeNode) {
    		final DefaultMutableTreeNode node = (DefaultMutableTreeNode)component;
    		Object userObject = node.getUserObject();
    		if (userObject instanceof LabeledUserObject) {
    			final LabeledUserObject labeledObject = (LabeledUserObject)userObject;
    			userObject = labeledObject.getUserObject();
    			if (userObject != null) {
    				// For a non-empty collection, the first element from its iterator decides how
    				// the whole collection is shown. HostTableEntry collections are cast to a Set
    				// for the hosts overload.
    				if (Collection.class.isAssignableFrom(userObject.getClass())) {
    					final Collection<?> untypedCollection = (Collection<?>)userObject;
    					// An empty collection has no element to reveal its type, so the table
    					// stays blank.
    					if (!untypedCollection.isEmpty()) {
    						final Object entry = untypedCollection.iterator().next();
    						if (entry instanceof HostTableEntry) {
    							final Set<HostTableEntry> hostTable = (Set<HostTableEntry>)untypedCollection;
    							model = getTableModel(hostTable);
    						}
    						else if ((entry instanceof NetworkRoute) || (entry instanceof RoutingRule)) {
    							model = getTableModel(untypedCollection, entry);
    						}
    					}
    				}
    				else if (userObject instanceof DnsConfig) {
    					model = getTableModel((DnsConfig)userObject);
    				}
    				else if (userObject instanceof PlcmNetworkConfig) {
    					model = getTableModel((PlcmNetworkConfig)userObject);
    				}
    				else if (userObject instanceof NetworkAddress) {
    					model = getTableModel((NetworkAddress)userObject);
    				}
    				else if (userObject instanceof InetAddress) {
    					model = getTableModel((InetAddress)userObject);
    				}
    				else if (userObject instanceof Ipv6KernelConfig) {
    					model = getTableModel((Ipv6KernelConfig)userObject);
    				}
    				else if (AbstractNetworkInterface.class.isAssignableFrom(userObject.getClass())) {
    					model = getTableModel((AbstractNetworkInterface)userObject);
    				}
    			}
    		}
    	}

    	// By default JTable rebuilds its columns from the new model, so the column titles change
    	// with each kind of node.
    	table.setModel(model);
	}

	/**
	 * Pairs a tree label with the object it describes. The default tree renderer shows the node's
	 * user object through its toString, so the label appears in the tree while valueChanged reads
	 * the wrapped object.
	 */
	private static class LabeledUserObject {
		private final String labelText;
		private final Object userObject;
		
		public LabeledUserObject(final String labelText, final Object userObject) {
			this.labelText = labelText;
			this.userObject = userObject;
		}
		
		public Object getUserObject() {
			return this.userObject;
		}
		
		@Override
		public String toString() {
			return this.labelText;
		}
	}

	/**
	 * Handles only the Quit command. If the event carries a null or blank command, the command is
	 * read from the source menu item instead.
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		final Object o = e.getSource();
		
		String command = e.getActionCommand();
		if (((command == null) || command.trim().isEmpty()) && (o instanceof JMenuItem)) {
			command = ((JMenuItem)o).getActionCommand();
		}
		
		if (QUIT.equals(command)) {
			// Stops the executor before System.exit, so its threads are interrupted before the JVM
			// ends.
			shutdownApplication();
			System.exit(0);
		}
	}
	
	/**
	 * shutdownNow interrupts running tasks and drops queued ones; the null check covers a manager
	 * that provides no executor.
	 */
	private void shutdownApplication() {
        if (exSvc != null) {
            LOG.info("Shutting down thread executor service");
            exSvc.shutdownNow();
        }
	}

	@Override
	public void windowOpened(WindowEvent e) {}

	@Override
	public void windowClosing(WindowEvent e) {
		// Runs before the EXIT_ON_CLOSE exit, which gives closing the window the same executor
		// shutdown as the Quit menu.
		shutdownApplication();
	}

	@Override
	public void windowClosed(WindowEvent e) {}

	@Override
	public void windowIconified(WindowEvent e) {}

	@Override
	public void windowDeiconified(WindowEvent e) {}

	@Override
	public void windowActivated(WindowEvent e) {}

	@Override
	public void windowDeactivated(WindowEvent e) {}
}

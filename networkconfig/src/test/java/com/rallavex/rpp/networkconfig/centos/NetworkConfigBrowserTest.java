/*
 * Drives the Swing NetworkConfigBrowser through its tree of saved and live configuration. Work on
 * Swing objects is run on the event dispatch thread with invokeAndWait. Helpers walk down the tree
 * by child labels, reach the object behind a node by reflection, search components by type and
 * button text, and select a node and then read the details table as space-joined rows. The tests
 * check the initial trees, the details shown for chosen nodes, that Refresh rereads an edited
 * hosts file into a new tree model, and that File > Quit ends a separate JVM with status zero.
 */
package com.rallavex.rpp.networkconfig.centos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.rallavex.rpp.networkconfig.NetworkConfigConstants;
import com.rallavex.rpp.networkconfig.ip.link.EthernetInterface;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The browser against the stand-in host (the namespace of stubs/netns.sh must be up); needs a
 * display, such as the virtual one of xvfb-run.
 */
public class NetworkConfigBrowserTest {

    /**
     * Built on the event dispatch thread in setUp and disposed after each test.
     */
    private NetworkConfigBrowser browser;

    @Before
    public void setUp() throws Exception {
        // invokeAndWait blocks until the browser has been built on the event dispatch thread, so
        // the field is set before any test method runs.
        EventQueue.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                browser = new NetworkConfigBrowser();
            }
        });
    }

    @After
    public void tearDown() {
        // Releases the window's resources so windows do not build up from one test to the next.
        browser.dispose();
    }

    /** The child of a node by its label; the path of labels may go several levels down. */
    private static DefaultMutableTreeNode node(Object parent, String... labels) {
        // The parent is typed as Object because TreeModel.getRoot returns Object.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) parent;
        for (String label : labels) {
            // For example, node(root, "Saved Configuration", "Network Interfaces") goes down two
            // levels. A label that is not present gives an index of -1, and getChildAt then
            // throws, so the test fails at the step that is missing.
            node = (DefaultMutableTreeNode) node.getChildAt(labels(node).indexOf(label));
        }
        return node;
    }

    private static List<String> labels(DefaultMutableTreeNode node) {
        // Labels are the toString of each child, in model order, which is also the order checked
        // in opensWithSavedAndLiveTreesFilled.
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < node.getChildCount(); i++) {
            labels.add(node.getChildAt(i).toString());
        }
        return labels;
    }

    /** The object a node shows in the table, behind its label. */
    private static Object shown(DefaultMutableTreeNode node) throws Exception {
        // The node's user object wraps the displayed value. getDeclaredMethod finds only a method
        // declared on that exact class, and setAccessible allows the call even when the method is
        // not public.
        Method method = node.getUserObject().getClass().getDeclaredMethod("getUserObject");
        method.setAccessible(true);
        return method.invoke(node.getUserObject());
    }

    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        // Depth-first search in component order, returning the first match or null.
        for (Component component : container.getComponents()) {
            // A null text matches any component of the type. A non-null text casts to
            // AbstractButton, so text searches work only for button types.
            if (type.isInstance(component)
                    && (text == null || text.equals(((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Selects the node as a click does and gives the table's rows, cells joined by spaces. */
    private List<String> select(final DefaultMutableTreeNode node) throws Exception {
        // The selection is set on the event dispatch thread, and invokeAndWait returns only after
        // that task has run, so any table update the selection makes within that task happens
        // before the table is read below.
        EventQueue.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                browser.tree.setSelectionPath(new TreePath(node.getPath()));
            }
        });
        // Takes the first JTable found in the content pane.
        JTable table = find(browser.getContentPane(), JTable.class, null);
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            StringBuilder line = new StringBuilder();
            for (int column = 0; column < table.getColumnCount(); column++) {
                line.append(column > 0 ? " " : "").append(table.getValueAt(row, column));
            }
            rows.add(line.toString());
        }
        return rows;
    }

    @Test
    public void opensWithSavedAndLiveTreesFilled() throws Exception {
        Object root = browser.tree.getModel().getRoot();
        // The two top-level branches must appear in this order.
        assertEquals(Arrays.asList("Saved Configuration", "Live Configuration"), labels((DefaultMutableTreeNode) root));

        DefaultMutableTreeNode saved = node(root, "Saved Configuration");
        assertTrue(labels(node(saved, "Network Interfaces")).containsAll(Arrays.asList("eth0", "eth1", "bond0", "lo")));
        DefaultMutableTreeNode eth0 = node(saved, "Network Interfaces", "eth0");
        assertEquals(4, node(eth0, "Network Addresses").getChildCount());
        assertEquals(Arrays.asList("eth0.100"), labels(node(eth0, "Sub-Interfaces")));
        // This node's shown object is a collection, and only its size is checked.
        assertEquals(3, ((Collection<?>) shown(node(eth0, "Static Routes"))).size());
        EthernetInterface savedEth0 = (EthernetInterface) shown(eth0);
        assertEquals(1, savedEth0.getStaticRules().size());
        assertEquals("ncstub-user", savedEth0.getLanSecurityConfig().getUserName());
        assertEquals(4, ((Collection<?>) shown(node(saved, "Hosts Table"))).size());

        DefaultMutableTreeNode live = node(root, "Live Configuration");
        assertTrue(labels(node(live, "Network Interfaces")).containsAll(Arrays.asList("eth0", "eth1", "lo")));
        // Live values depend on the host at test time, so these checks use containsAll and lower
        // bounds rather than exact counts.
        assertTrue(node(live, "Network Interfaces", "eth0", "Network Addresses").getChildCount() >= 3);
        assertTrue(labels(node(live, "Route Tables")).containsAll(Arrays.asList("main", "backup", "local")));
        // The Default Gateway details table has exactly one row.
        assertEquals(Arrays.asList("Address 192.0.2.1"), select(node(live, "Default Gateway")));
        assertTrue(((Collection<?>) shown(node(live, "Route Policy Database"))).size() >= 6);
        assertTrue(select(node(live, "Global Settings", "IPV6 Kernel (all)")).contains("IPV6 Disabled false"));
    }

    @Test
    public void selectingANodeShowsItsDetails() throws Exception {
        Object live = node(browser.tree.getModel().getRoot(), "Live Configuration");
        Object saved = node(browser.tree.getModel().getRoot(), "Saved Configuration");

        assertTrue(select(node(live, "Network Interfaces", "eth0")).containsAll(Arrays.asList(
                "Type Ethernet", "Hardware Address 00:00:5e:00:53:10")));
        assertTrue(select(node(live, "Route Tables", "main")).contains("198.51.100.128/25 via 192.0.2.1 dev eth0 table 254"));
        assertTrue(select(node(saved, "Hosts Table")).contains("198.51.100.20 backup.example.com backup"));
    }

    @Test
    public void refreshRereadsBothConfigurations() throws Exception {
        // This is the real hosts file named by the constants, not a temporary copy. The finally
        // block writes the original text back even if the click fails.
        File hosts = NetworkConfigConstants.HOST_TABLE_FILE;
        String before = FileUtils.readFileToString(hosts, StandardCharsets.UTF_8);
        TreeModel model = browser.tree.getModel();
        try {
            // One line is appended, so both hosts tables should grow by exactly one entry.
            FileUtils.write(hosts, before + "198.51.100.21 added.example.com\n", StandardCharsets.UTF_8);
            EventQueue.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    // The click runs on the event dispatch thread. The assertions below expect the
                    // reread to be finished when invokeAndWait returns, because the file is
                    // restored before they run.
                    find(browser.getContentPane(), AbstractButton.class, "Refresh").doClick();
                }
            });
        } finally {
            FileUtils.write(hosts, before, StandardCharsets.UTF_8);
        }

        // A different model object shows that the tree was rebuilt rather than changed in place.
        assertNotSame(model, browser.tree.getModel());
        Object root = browser.tree.getModel().getRoot();
        // The sample hosts table has four entries, plus the appended line makes five. The live
        // table reads the same file, so it also shows five.
        assertEquals(5, ((Collection<?>) shown(node(root, "Saved Configuration", "Hosts Table"))).size());
        assertEquals(5, ((Collection<?>) shown(node(root, "Live Configuration", "Hosts Table"))).size());
    }

    @Test
    public void quitEndsTheProgram() throws Exception {
        // The child JVM gets the same java binary, class path, root directory and bin directory
        // settings as this one. Quit ends a whole process, so it runs in a child and not in the
        // test runner.
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-D" + NetworkConfigConstants.ROOT_DIR_PROPERTY + "=" + NetworkConfigConstants.ROOT_DIR,
                "-D" + NetworkConfigConstants.BIN_DIR_PROPERTY + "=" + System.getProperty(NetworkConfigConstants.BIN_DIR_PROPERTY),
                QuitFromMenu.class.getName()).inheritIO().start();
        try {
            // waitFor returns false if the child is still running after 60 seconds.
            assertTrue("still running", child.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, child.exitValue());
        } finally {
            // Kills the child if an assertion failed while it was still running. After a normal
            // exit it has no effect.
            child.destroyForcibly();
        }
    }

    /** Started in a child JVM: opens the browser as its main does, then clicks File > Quit. */
    public static class QuitFromMenu {
        public static void main(String[] args) throws Exception {
            // Starts through the browser's own main, so the program starts up as it does outside
            // the test.
            NetworkConfigBrowser.main(args);
            EventQueue.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    for (Frame frame : Frame.getFrames()) {
                        // The first menu of each JFrame's menu bar is taken to be File.
                        JMenu file = frame instanceof JFrame ? ((JFrame) frame).getJMenuBar().getMenu(0) : null;
                        for (int i = 0; file != null && i < file.getItemCount(); i++) {
                            if ("Quit".equals(file.getItem(i).getText())) {
                                // Clicking Quit is expected to end this child JVM. The parent test
                                // checks that its exit status is zero.
                                file.getItem(i).doClick();
                            }
                        }
                    }
                }
            });
        }
    }
}

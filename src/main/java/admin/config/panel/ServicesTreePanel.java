/*
 * Shows a tree of proxy services under a root node and draws each service with an icon for its run
 * state, read from a status table that the enclosing frame holds. The cell renderer does the
 * status work: every paint of a service row refreshes the shared store, recomputes that node's
 * status and adds child nodes for any instances found in the table. A popup menu on service rows
 * sends start, stop and add-instance commands. The popup location saved in pressedX and pressedY
 * is how the menu listener finds its target node. A shared timer re-triggers painting every five
 * seconds so the icons follow status changes.
 */
package admin.config.panel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.DatabaseMetaData;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import app.log.LogConfig;
import app.proxy2.status.ServiceStatus;
import com.elviro.common.TitledPanel;
import ui.DialogUtil;

import org.apache.log4j.Logger;

/**
 * The class's own actionPerformed does nothing; popup commands are handled by MenuActionListener.
 */
public class ServicesTreePanel extends JPanel implements ActionListener, TitledPanel {

    private static Logger logger = LogConfig.getLogger(ServicesTreePanel.class);

    /**
     * One timer for all panels, created when the class loads; each new panel schedules one more
     * refresh task on it.
     */
    private static Timer refreshTimer = new Timer();

    /**
     * The root node backs treeModel, which buildTree installs on the tree.
     */
    DefaultMutableTreeNode rootNode = new FunctionsNode("Functions");
    DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);

    /**
     * Each service node's key is looked up directly in the status table and also serves as the
     * prefix of its instance keys, such as http_proxy(1).
     */
    DefaultMutableTreeNode servicesNode = new ServicesNode("Services");
    DefaultMutableTreeNode httpProxyNode = new ServiceNode("Http Proxy Service", "http_proxy");
    DefaultMutableTreeNode ftpProxyNode = new ServiceNode("FTP Proxy Service", "ftp_proxy");
    DefaultMutableTreeNode socksNode = new ServiceNode("Socks Proxy Service", "socks");
    DefaultMutableTreeNode telnetNode = new ServiceNode("Telnet Proxy Service", "telnet_proxy");
    DefaultMutableTreeNode transparentNode = new ServiceNode("Transparent Proxy Service", "transparent_proxy");
    DefaultMutableTreeNode dnsNode = new ServiceNode("DNS Proxy Service", "dns_proxy");

    private DatabaseMetaData databaseMetaData;
    private static MenuActionListener menuListener;
    private JFrame frame;
    private JMenuItem stopMenuItem;
    private JMenuItem statusMenuItem;
    private JMenuItem copyMenuItem;
    private boolean selectable;
    private String quoteChar;
    private boolean useQuotes;
    private String label;
    JMenuItem deleteDataItem;
    JMenuItem importDataItem;
    JMenuItem dropTableItem;

    private static Icon rootIcon = null;
    private static Icon stopIcon = null;
    private static Icon startIcon = null;
    private static Icon partialStopIcon = null;
    private static Icon idleIcon = null;
    private static Icon unusedIcon = null;
    private static Icon unusedIconTwo = null;
    private static Icon unusedIconThree = null;
    private static Icon deleteIcon = null;

    private JPopupMenu popupMenu;

    /**
     * Popup location in tree coordinates, saved by showPopup and reused by MenuActionListener to
     * find the clicked node again.
     */
    private int pressedX;
    private int pressedY;

    private boolean ready = false;

    JScrollPane scrollPane = new JScrollPane();
    BorderLayout layout = new BorderLayout();
    JTree tree = new JTree();

    static {
        int width = 20, height = 20;
        try {
            rootIcon = new ImageIcon(app.admin.util.ProxyUtil.resolveUserPath("image/rooticon.gif"));
        } catch (Exception e) {
            rootIcon = null;
        }
        try {
            stopIcon = new ImageIcon(app.admin.util.ProxyUtil.resolveUserPath("image/stopFlag.gif"));
        } catch (Exception e) {
            stopIcon = null;
        }
        try {
            startIcon = new ImageIcon(app.admin.util.ProxyUtil.resolveUserPath("image/startFlag.gif"));
        } catch (Exception e) {
            startIcon = null;
        }
        try {
            partialStopIcon = new ImageIcon(app.admin.util.ProxyUtil.resolveUserPath("image/notAllStopFlag.gif"));
        } catch (Exception e) {
            startIcon = null;
        }
        try {
            idleIcon = new ImageIcon(app.admin.util.ProxyUtil.resolveUserPath("image/idleFlag.gif"));
        } catch (Exception e) {
            idleIcon = null;
        }
    }

    /**
     * Nodes are attached with plain add calls, which fire no model events; that is enough because
     * the model is handed to the tree only afterwards.
     */
    private void buildTree() {
        rootNode.add(servicesNode);
        servicesNode.add(httpProxyNode);
        servicesNode.add(ftpProxyNode);
        servicesNode.add(socksNode);
        servicesNode.add(telnetNode);
        servicesNode.add(transparentNode);
        servicesNode.add(dnsNode);
        tree.setModel(treeModel);
    }

    /**
     * The visible menu holds Start, Stop and Add Instance, each preceded by a separator, and every
     * item routes its action command to menuListener.
     */
    private void createPopupMenu() {
        popupMenu = new JPopupMenu();
        menuListener = new MenuActionListener();
        JMenuItem menuItem = new JMenuItem("Start");
        menuItem.setActionCommand("start");
        menuItem.addActionListener(menuListener);
        JMenuItem stopMenuItem1 = new JMenuItem("Stop");
        stopMenuItem1.setActionCommand("stop");
        stopMenuItem1.addActionListener(menuListener);
        JMenuItem addInstanceItem = new JMenuItem("Add Instance");
        addInstanceItem.setActionCommand("addInstance");
        addInstanceItem.addActionListener(menuListener);
        JMenuItem statusMenuItem1 = new JMenuItem("Status");
        statusMenuItem1.setActionCommand("status");
        statusMenuItem1.addActionListener(menuListener);
        JMenuItem copyMenuItem1 = new JMenuItem("Copy");
        copyMenuItem1.setActionCommand("copy");
        copyMenuItem1.addActionListener(menuListener);

        JMenuItem openInEditorItem = new JMenuItem("Open in editor...");
        openInEditorItem.setActionCommand("openInEditor");
        openInEditorItem.addActionListener(menuListener);
        JMenuItem exportDataItem = new JMenuItem("Export Data...");
        exportDataItem.setActionCommand("exportData");
        exportDataItem.addActionListener(menuListener);
        importDataItem = new JMenuItem("Import Data...");
        importDataItem.setActionCommand("importData");
        importDataItem.addActionListener(menuListener);
        deleteDataItem = new JMenuItem("Delete All Rows...");
        deleteDataItem.setActionCommand("deleteData");
        deleteDataItem.setIcon(deleteIcon);
        deleteDataItem.setEnabled(true);
        deleteDataItem.addActionListener(menuListener);
        dropTableItem = new JMenuItem("Drop Table...");
        dropTableItem.setActionCommand("dropTable");
        dropTableItem.setIcon(deleteIcon);
        dropTableItem.setEnabled(true);
        dropTableItem.addActionListener(menuListener);
        popupMenu.addSeparator();
        popupMenu.add(menuItem);
        popupMenu.addSeparator();
        popupMenu.add(stopMenuItem1);
        popupMenu.addSeparator();
        popupMenu.add(addInstanceItem);
    }

    /**
     * The popup menu is created before the mouse listener is registered, so a popup trigger cannot
     * reach showPopup while popupMenu is still null.
     */
    private void initComponents() {
        setLayout(layout);
        add(scrollPane, BorderLayout.CENTER);
        buildTree();
        tree.setCellRenderer(new StatusTreeCellRenderer());
        scrollPane.getViewport().add(tree, null);
        createPopupMenu();
        TreeMouseListener listener = new TreeMouseListener();
        tree.addMouseListener(listener);
    }

    /**
     * frame is later cast to ConfigHolder for status lookups and start/stop calls, so it must be
     * one. The refresh task starts 10000 ms after construction and repeats every 5000 ms.
     */
    public ServicesTreePanel(JFrame frame) {
       this.frame = frame;
       initComponents();
       RefreshTask rt = new RefreshTask();
       refreshTimer.schedule(rt, 1000 * 10, 1000 * 5);
    }

    /**
     * Row 0 is the visible root node.
     */
    public void selectFirstRow() {
        tree.setSelectionRow(0);
    }

    public String getTitle() {
        return "";
    }

    /**
     * With useQuotes set and quoteChar set to a double quote, users becomes "users"; otherwise s
     * is returned unchanged.
     */
    private String quote(String s) {
        if (!useQuotes) {
            return s;
        }
        return (quoteChar + s + quoteChar);
    }

    /**
     * The cursor is set on the window that DialogUtil finds for this panel, so the whole window
     * shows it.
     */
    private void showWaitCursor() {
        DialogUtil.getWindow(this).setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    private void restoreCursor() {
        DialogUtil.getWindow(this).setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Returns the index of name, preferring an exact match over a case-insensitive one. A null or
     * empty name or list, or no match at all, yields 0, so 0 is also what a miss looks like. For
     * example, with [Alpha, alpha], the name alpha gives 1 in the first pass and ALPHA gives 0 in
     * the second. Elements must be Strings.
     */
    private int indexOfName(Vector values, String name) {
        if (name == null || name.length() == 0 ||
                values == null || values.size() == 0) {
            return 0;
        }
        int count = values.size();
        String value = null;
        for (int i = 0; i < count; i++) {
            // Look for the same case first.
            value = (String) values.elementAt(i);
            if (name.equals(value)) {
                return i;
            }
        }
        for (int i = 0; i < count; i++) {
            // Look for the same case insensitive.
            value = (String) values.elementAt(i);
            if (name.equalsIgnoreCase(value)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

    }

    /**
     * point is in tree coordinates, but the menu is shown on the panel, so the viewport's vertical
     * scroll is subtracted. For example, a click at tree y 300 with the view scrolled by 120 opens
     * the menu at panel y 180.
     */
    private void showPopup(Point point) {
        Point p = scrollPane.getViewport().getViewPosition();
        // The coordinates are stored even when no menu appears; the menu listener reads whatever
        // was stored last.
        pressedX = point.x;
        pressedY = point.y;
        TreePath treePath = tree.getPathForLocation(pressedX, pressedY);
        if (treePath == null) {
            return;
        }
        TreeNode p1 = (TreeNode) treePath.getLastPathComponent();
        // Only service and instance nodes get a menu; the root and the Services group do not.
        if (p1 instanceof ServiceNode) {
            popupMenu.show(this, point.x, point.y - p.y);
        }
    }

    private void reset() {

    }

    // Instance nodes take their own status; a service node with instances
    // becomes 1 (all running), 2 (some running) or 0 (none running).
    private int updateStatus(ServiceNode npod) {
        String key = npod.getKey();
        int children = npod.getChildCount();
        ServiceStatus status = null;
        Hashtable h =  null;
        // The table is fetched again on each call, keyed by service key or by instance key.
        h = ((ConfigHolder)frame).sharedStore.instance.getStatuses();
        // A '(' after the first character marks an instance key. A service with no children takes
        // the same path and uses its own table entry directly.
        if((key.indexOf("(") > 0) || (children == 0)) {
            if(h.containsKey(key)){
                status = (ServiceStatus)h.get(key);
                npod.setStatus(status);
                npod.setUserObject(status.getLabel());
                return status.getCode();
            }
            else{
                // A missing key sets the node's current status code to -1, which the renderer
                // draws with the idle icon.
                npod.getStatus().setCode(-1);
                return -1;
            }

        }
        else {
            // Children's codes are the ones set when those children were last updated, so the
            // parent reflects the last known state of its instances. Every child is expected to be
            // a ServiceNode.
            int runs = 0;
            Enumeration e = npod.children();
            while (e.hasMoreElements()) {
                ServiceNode q = (ServiceNode) e.nextElement();
                if (q.getStatus().getCode() == 1) {
                    runs += 1;
                }
            }
            // A table entry for the service itself only supplies the label; its code is
            // overwritten below from the children.
            if(h.containsKey(key)){
                status = (ServiceStatus)h.get(key);
                npod.setStatus(status);
            }
            npod.setUserObject(npod.getStatus().getLabel());
            // Children is at least 1 here. With 3 instances, 3 running gives 1, 2 running gives 2
            // and 0 running gives 0.
            if (runs == children){
                npod.getStatus().setCode(1);
                return 1;
            }
            else if ((runs < children) && (runs > 0)) {
                npod.getStatus().setCode(2);
                return 2;
            }
            else {
                npod.getStatus().setCode(0);
                return 0;
            }
        }
    }

    /**
     * Adds one child for each table key of the form key( that has no matching child yet, inserting
     * through the model so the tree is notified. The '(' in the prefix keeps, say, socks from
     * matching a key like socks_x. Example: for key socks with table keys socks(1) and socks(2)
     * and an existing child socks(1), only socks(2) is appended. Order follows the Hashtable's key
     * enumeration.
     */
    private void addInstances(ServiceNode npod) {
        String key = npod.getKey();
        // Instance nodes never get children of their own.
        if (key.indexOf("(") > 0) {
            return;
        }
        ServiceStatus status = null;
        Hashtable h =  null;
        h = ((ConfigHolder)frame).sharedStore.instance.getStatuses();
        Enumeration e = h.keys();
        while (e.hasMoreElements()) {
            String entry = (String) e.nextElement();
            if (entry.startsWith(key + "(")) {
                boolean added = false;
                Enumeration e2 = npod.children();
                while (e2.hasMoreElements()) {
                    ServiceNode node = (ServiceNode) e2.nextElement();
                    if (node.getKey().equals(entry)) {
                        added = true;
                    }
                }
                if (added == false) {
                    // The placeholder label is replaced by the stored label the next time
                    // updateStatus runs on this child.
                    DefaultMutableTreeNode add = new ServiceNode("new instance", entry);
                    treeModel.insertNodeInto(add, npod, npod.getChildCount());
                }
            }
        }
    }
    /**
     * A tree node that carries a status-table key and the last status applied to it; it starts
     * with code -1 until a status is found.
     */
    public class ServiceNode extends DefaultMutableTreeNode {
         private String key;
         ServiceStatus status = new ServiceStatus("", "", -1);
         public ServiceNode(String label, String key) {
            super(label);
            this.key = key;
         }

         public String getKey() {
             return this.key;
         }

         public ServiceStatus getStatus() {
             return status;
         }

         public void setStatus(ServiceStatus status) {
             this.status = status;
         }
    }

    /**
     * Group node type; it is not a ServiceNode, so showPopup gives it no menu.
     */
    public class ServicesNode extends DefaultMutableTreeNode {
        public ServicesNode(String label) {
            super(label);
        }
    }

    /**
     * Root node type that the renderer recognises to draw rootIcon.
     */
    public class FunctionsNode extends DefaultMutableTreeNode {
        public FunctionsNode(String label) {
            super(label);
        }
    }

    /**
     * Rendering a service row has side effects: it refreshes the shared store, updates the node's
     * status and may insert instance nodes.
     */
    class StatusTreeCellRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            Component c = super.getTreeCellRendererComponent(tree, value, selected,expanded, leaf, row, hasFocus);
            if ((value instanceof FunctionsNode) && (rootIcon != null)) {
                setIcon(rootIcon);
            }
            if (value instanceof ServiceNode) {
                ((ConfigHolder)frame).sharedStore.refreshStatus(0);
                ServiceNode nod = (ServiceNode) value;
                Hashtable h =  null;
                try {
                   h = ((ConfigHolder)frame).sharedStore.instance.getStatuses();
                   if(logger.isDebugEnabled()) {
                       logger.debug("size of status: " + h.size());
                   }
                   if (h == null) {
                       setIcon(idleIcon);
                   }
                   else {
                       // After the update, code 1 gives the start icon, 0 the stop icon, 2 the
                       // partial icon, and -1 or any other code the idle icon.
                       updateStatus(nod);
                       if (nod.getStatus().getCode() == 1) {
                           setIcon(startIcon);
                       } else if (nod.getStatus().getCode() == 0) {
                           setIcon(stopIcon);
                       } else if (nod.getStatus().getCode() == 2) {
                           setIcon(partialStopIcon);
                       } else {
                           setIcon(idleIcon);
                       }
                   }
                   // New instance nodes are added after the icon is chosen, so they get their own
                   // status when they are rendered later.
                   addInstances(nod);
                }
                catch(Exception exc){
                   if(logger.isDebugEnabled()) {
                       logger.debug("", exc);
                   }
                   logger.error(exc, exc);
                   setIcon(idleIcon);
                }
            }
            return c;
        }
    }

    public class TreeMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // A double-click anywhere on the tree opens the proxy configuration, whichever node
            // was hit.
            if(e.getClickCount() != 2)
                return;
            ((ConfigHolder)frame).showProxyConfig();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Platforms raise the popup trigger on either press or release, so mousePressed
            // forwards to this method to cover both.
            if (e.isPopupTrigger()) {
                Point p = e.getPoint();
                if(p == null){
                    return;
                }
                if(tree == null){
                    return;
                }
                TreePath treePath = tree.getPathForLocation(p.x, p.y);
                if(treePath == null){
                    return;
                }
                TreeNode o = (TreeNode) treePath.getLastPathComponent();
                if(o != null){
                    // Selecting the node under the pointer shows the user which node the menu will
                    // act on.
                    tree.setSelectionPath(tree.getPathForLocation(p.x, p.y));
                    showPopup(e.getPoint());
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Press and release share the same trigger check.
            mouseReleased(e);
        }

    }

    /**
     * The target node is found from the saved popup coordinates, not from the current selection.
     * Start and stop each send only that node's key, wrapped in a Vector.
     */
    private class MenuActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            String actionCommand = e.getActionCommand();
            TreePath treePath = tree.getPathForLocation(pressedX, pressedY);
            Object o = treePath.getLastPathComponent();
            if (o instanceof ServiceNode) {
                ServiceNode nod = (ServiceNode) o;
                if (actionCommand.equals("start")) {
                    Vector v = new Vector();
                    v.addElement(nod.getKey());
                    ((ConfigHolder)frame).startServices(v);
                }
                if (actionCommand.equals("stop")) {
                    Vector v = new Vector();
                    v.addElement(nod.getKey());
                    ((ConfigHolder)frame).stopServices(v);
                }
                if (actionCommand.equals("addInstance")) {
                    // The instance number is the child count plus one, so dns_proxy with two
                    // children gets dns_proxy(3). The node is added without model events, which is
                    // why updateUI below is needed to show it.
                    DefaultMutableTreeNode add = new ServiceNode("new instance", nod.getKey() + "(" + (nod.getChildCount() + 1) + ")");
                    nod.add(add);
                }
                if (actionCommand.equals("status")) {
                    ((ConfigHolder)frame).sharedStore.refreshStatus(0);
                }

                // Rebuilding the tree UI picks up structure changes made outside the model and
                // repaints the rows, which re-runs the status lookup.
                tree.updateUI();
            }
        }
    }

    /**
     * Runs on the timer thread and hands the work to the Swing event thread with invokeLater,
     * because Swing components must be changed there.
     */
    private class RefreshTask extends TimerTask {
        @Override
        public void run() {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Reinstalling the panel's UI makes it repaint, which re-renders the tree rows
                    // and so refreshes the status icons.
                    ServicesTreePanel.this.updateUI();
                }
            });
        }
    }
}

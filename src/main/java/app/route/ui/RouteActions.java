/*
 * Backs the route table with add, edit and delete actions. Add and edit open a modal dialog around
 * a RouteEditPanel, and delete removes the selected rows directly. Every change updates both the
 * table model and the shared VpnSettings route list, then stores RouteEntry.formatRoutes of the
 * model rows under the "clientRoute" config key. The edit panel prefills its network, mask and
 * gateway from the virtual-network config keys. On save it validates the metric, duplicates and
 * host routes before committing.
 */
package app.route.ui;

import app.i18n.ResourceManager;

import com.elviro.common.CommonUtils;
import com.elviro.common.ui.PanelDialog;
import com.elviro.common.ui.FormPanel;
import com.elviro.common.ui.LongRangeDocument;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.gui.MainFrame;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import app.table.AbstractDataChannel;
import app.table.BaseTableModel;
import widgets.IpAddressField;

import ixsano.MacGenerator;
import vpn.route.RouteEntry;

public class RouteActions extends AbstractDataChannel
{

    public RouteActions(JTable table)
    {
        super(table);
    }

    @Override
    public void addRoute()
    {
        FormPanel addRouteForm = new RouteEditPanel(model);
        addRouteForm.buildPanel();
        JDialog dialog = new PanelDialog(addRouteForm);
        dialog.setSize(300, 258);
        dialog.setModal(true);
        // The dialog is modal, so this call returns only after the dialog is closed.
        dialog.setVisible(true);
    }

    @Override
    public void editRoute()
    {
        int[] selects = table.getSelectedRows();
        if (selects.length <= 0)
        {
            return;
        }
        // Only the first selected row is edited. Its view index is passed straight to
        // model.getRow.
        int id = selects[0];
        RouteEntry entry = (RouteEntry) model.getRow(id);
        RouteEditPanel addRouteForm = new RouteEditPanel(model);
        // Order matters here. buildPanel sets the metric to "20" and creates the fields, and
        // setRoute must come before initData so that initData can overwrite the defaults with the
        // route's values. Editing mode makes onSave change this entry in place instead of adding
        // one.
        addRouteForm.buildPanel();
        addRouteForm.setRoute(entry);
        addRouteForm.initData();
        addRouteForm.setEditing(true);
        JDialog dialog = new PanelDialog(addRouteForm);
        dialog.setSize(300, 258);
        dialog.setModal(true);
        dialog.setVisible(true);
    }

    @Override
    public void deleteRoute()
    {
        int[] selects = table.getSelectedRows();
        if (selects.length <= 0)
        {
            return;
        }
        // All entries are looked up before any row is removed, so each selected index still points
        // at its original row.
        for (int i = selects.length; i > 0; i--)
        {
            RouteEntry entry = (RouteEntry) model.getRow(selects[i - 1]);
            VpnSettings.getInstance().getRoutes().remove(entry);
        }
        // Rows are removed from the highest index down, so earlier removals do not shift indices
        // still pending. Example: for selection [1, 3], row 3 goes first and row 1 stays at 1.
        // Ascending order would move old row 3 to 2.
        for (int i = selects.length; i > 0; i--)
        {
            model.removeRow(selects[i - 1]);
        }

        String routesDescription = RouteEntry.formatRoutes(model.getRows());
        ConfigStore.setString("clientRoute", routesDescription);
        model.fireTableDataChanged();
    }

    private class RouteEditPanel extends OkCancelPanel
    {
        private BaseTableModel tableModel;
        private IpAddressField netmaskField = new IpAddressField();
        private IpAddressField networkField = new IpAddressField();
        private IpAddressField gatewayField = new IpAddressField();
        private JTextField metricField = new JTextField();
        private boolean editing = false;
        private RouteEntry route = null;

        public RouteEditPanel(BaseTableModel tableModel)
        {
            this.tableModel = tableModel;

            // The network field gets MacGenerator.getNetworkAddress of the configured local
            // virtual address and mask, using the shown defaults when those keys are unset.
            networkField.setAddress(MacGenerator.getNetworkAddress(ConfigStore.getStringOrDefault("localVirtualAddress", "192.168.137.1"),
                    ConfigStore.getStringOrDefault("virtualNetworkMask", "255.255.255.0")));

            netmaskField.setAddress(ConfigStore.getStringOrDefault("virtualNetworkMask", "255.255.255.0"));
            
            // With a bridge, the gateway is bridgeAddress, falling back to localVirtualAddress.
            // Without a bridge, it is localVirtualAddress.
            if (ConfigStore.getBoolean("useBridge", false))
            {
                gatewayField
                        .setAddress(ConfigStore.getStringOrDefault("bridgeAddress", ConfigStore.getStringOrDefault(
                                "localVirtualAddress", "192.168.137.1")));
            }
            else
            {
                gatewayField.setAddress(ConfigStore.getStringOrDefault("localVirtualAddress",
                        "192.168.137.1"));
            }
        }

        @Override
        public void buildPanel()
        {
            super.buildPanel();
            contentPanel.add(new JLabel(ResourceManager.getDefaultString("network")), constraints);
            constraints.gridx++;
            contentPanel.add(networkField, constraints);

            constraints.gridx = 0;
            constraints.gridy++;
            contentPanel.add(new JLabel(ResourceManager.getDefaultString("netmask")), constraints);
            constraints.gridx++;
            contentPanel.add(netmaskField, constraints);

            constraints.gridx = 0;
            constraints.gridy++;
            contentPanel.add(new JLabel(ResourceManager.getDefaultString("gateway")), constraints);
            constraints.gridx++;
            contentPanel.add(gatewayField, constraints);

            constraints.gridx = 0;
            constraints.gridy++;
            contentPanel.add(new JLabel("Metric"), constraints);
            constraints.gridx++;
            contentPanel.add(metricField, constraints);

            // The metric field accepts only values in 0..65534. The default "20" is set after the
            // document is installed, so it goes through that document.
            LongRangeDocument doc = new LongRangeDocument(false, 0L, 65534L);
            metricField.setDocument(doc);
            metricField.setText("20");
        }

        @Override
        public void initData()
        {
            super.initData();
            if (route != null)
            {
                netmaskField.setAddress(route.getNetmask());
                networkField.setAddress(route.getNetwork());
                gatewayField.setAddress(route.getGateway());
                metricField.setText(route.getMetric() + "");
            }
        }

        @Override
        protected void onSave()
        {
            String metricTmp = metricField.getText().trim();
            // An empty metric is saved as 0, and the range document keeps the text parseable.
            metricTmp = metricTmp.equals("") ? "0" : metricTmp;
            int metricValue = Integer.parseInt(metricTmp);
            RouteEntry added = null;
            if (!editing)
            {
                added = new RouteEntry(networkField.getAddress(), netmaskField.getAddress(), gatewayField.getAddress(), metricValue);
            }
            else
            {
                // Editing changes the existing RouteEntry object, which the table and the settings
                // list both hold, so no add is needed below.
                added = route;
                added.setNetwork(networkField.getAddress());
                added.setNetmask(netmaskField.getAddress());
                added.setGateway(gatewayField.getAddress());
                added.setMetric(metricValue);
            }
            List<RouteEntry> routes = VpnSettings.getInstance().getRoutes();
            // The duplicate check runs only when adding and relies on RouteEntry equality through
            // contains.
            if (!editing && routes.contains(added))
            {
                JOptionPane.showMessageDialog(MainFrame.frame, ResourceManager.getBundleString("vpn", "routeAlreadyExist"),
                        ResourceManager.getDefaultString("warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }

            // 检查是否为主机路由
            if (networkField.getAddress().endsWith("0") || netmaskField.getAddress().equals("255.255.255.255"))
            {

            }
            else
            {
                JOptionPane.showMessageDialog(MainFrame.frame, ResourceManager.getBundleString("vpn", "hostNetmaskWarning"),
                        ResourceManager.getDefaultString("warning"), JOptionPane.WARNING_MESSAGE);
                netmaskField.setAddress("255.255.255.255");
                return;
            }

            if (!editing)
            {
                tableModel.addRow(added);
                routes.add(added);
            }
            // The saved config string is built from the table model's rows, not from the settings
            // list.
            String routesDescription = RouteEntry.formatRoutes(tableModel.getRows());
            ConfigStore.setString("clientRoute", routesDescription);

            tableModel.fireTableDataChanged();
        }

        @Override
        protected void onCancel()
        {
            // Closes the whole enclosing window as well as running the base cancel handling.
            super.onCancel();
            CommonUtils.getAncestorWindow(this).dispose();
        }

        public boolean isEditing()
        {
            return editing;
        }

        public void setEditing(boolean editing)
        {
            this.editing = editing;
        }

        public RouteEntry getRoute()
        {
            return route;
        }

        public void setRoute(RouteEntry route)
        {
            this.route = route;
        }

    }
}

/*
 * Shows the VPN route list as a paged four-column table inside a lazily created singleton panel.
 * initModels wires the JTable, a ModelView and RouteActions to one RouteTableModel. It wraps
 * VpnSettings' route list in a ListDataSource and Paginator and loads page 1 into the model.
 * RouteActions then edits that same list and model, and refresh repaints the table from the rows
 * already in the model.
 */
package app.route.ui;

import app.i18n.ResourceManager;
import app.paging.Paginator;

import com.elviro.vpn.common.VpnSettings;

import java.awt.Dimension;

import app.table.BaseTableModel;
import app.table.ColumnDef;
import app.table.ListDataSource;
import app.table.ModelView;
import app.table.TablePanel;
import javax.swing.JTable;

import vpn.route.RouteEntry;

public class RoutePanel extends TablePanel
{
    private static RoutePanel instance = null;

    public static RoutePanel getInstance()
    {
        if (instance == null)
        {
            instance = new RoutePanel();
        }
        return instance;
    }

    private RoutePanel()
    {
        // initModels builds the JTable and ModelView from tableModel, so the model is assigned
        // before initComponents.
        tableModel = new RouteTableModel();
        initComponents();

        setPreferredSize(new Dimension(640, 480));
    }

    /**
     * Only notifies table listeners. The paginator is not asked to reload, so the rows already in
     * the model are shown again.
     */
    public void refresh()
    {
        tableModel.fireTableDataChanged();
    }

    @Override
    protected void initModels()
    {
        table = new JTable(tableModel);
        modelView = new ModelView(tableModel);
        actions = new RouteActions(table);
        try
        {

            dataSource = new ListDataSource(VpnSettings.getInstance().getRoutes());
            paginator = new Paginator(dataSource, pageSize);
            // Any failure while loading the first page is printed, and the table keeps whatever
            // rows the model already had.
            tableModel.setRows(paginator.loadPage(1));

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private class RouteTableModel extends BaseTableModel
    {

        public RouteTableModel()
        {
            columns = new ColumnDef[] { new ColumnDef(ResourceManager.getDefaultString("network"), 100, 2),
                    new ColumnDef(ResourceManager.getDefaultString("netmask"), 100),
                    new ColumnDef(ResourceManager.getDefaultString("gateway"), 100),
                    new ColumnDef("Metric", 100) };
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // Column order is network, netmask, gateway, metric, matching the ColumnDef array. The
            // metric is boxed as an Integer, and any other column index yields null.
            RouteEntry entry = (RouteEntry) rows.get(rowIndex);
            switch (columnIndex)
            {
            case 0:
                return entry.getNetwork();
            case 1:
                return entry.getNetmask();
            case 2:
                return entry.getGateway();
            case 3:
                return new Integer(entry.getMetric());
            default:
                return null;
            }
        }

    }
}

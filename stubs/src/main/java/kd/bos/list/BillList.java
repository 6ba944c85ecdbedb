// Stand-in for the host platform's list control: the rows of an entity under its filters, selection and formatting.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private String entityId;
    private QFilter filter;
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentSelectedRow;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRow;
    }

    /** Reloads the rows, as the host does when the list is refreshed. */
    public void refresh() {
        // Every load reads the rows again. Listeners may replace the provider, then the control's
        // filter and the view's list filters are added, and all rows are read with no paging.
        rows = load();
    }

    public int queryBillDataCount() {
        return load().size();
    }

    /** Stub-only: the rows shown now. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** Stub-only: selects rows (0-based) as a user does; the first becomes the current row. */
    public void select(int... indexes) {
        selectedRows = new ListSelectedRowCollection();
        for (int i : indexes) {
            DynamicObject o = rows.get(i);
            ListSelectedRow row = new ListSelectedRow(o.getPkValue());
            row.setRowKey(i);
            if (o.containsProperty("billno")) {
                row.setBillNo(o.getString("billno"));
            }
            selectedRows.add(row);
        }
        currentSelectedRow = selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    /** Stub-only: the cell text of a row, after the package-data listeners formatted it. */
    public Object format(DynamicObject row, String column, Object value) {
        PackageDataEvent e = new PackageDataEvent(new AbstractColumnDesc(column), row, value);
        for (PackageDataListener l : new ArrayList<>(packageDataListeners)) {
            l.packageData(e);
        }
        return e.getFormatValue();
    }

    private List<DynamicObject> load() {
        ListDataProvider provider = new ListDataProvider();
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (CreateListDataProviderListener l : new ArrayList<>(providerListeners)) {
            l.createListDataProvider(args);
        }
        if (args.getListDataProvider() != null) {
            provider = args.getListDataProvider();
        }
        provider.setEntityId(entityId);
        if (filter != null) {
            provider.addQFilters(filter);
        }
        provider.addQFilters(((FormView) view).getListFilters(this).toArray(new QFilter[0]));
        DynamicObjectCollection data = provider.getData(0, -1);
        return new ArrayList<>(data);
    }
}

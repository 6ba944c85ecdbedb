// Stand-in for the host platform's form view: a form opened with the plug-ins of its metadata, firing the host's events.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Screen;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new HashMap<>();

    private final FormShowParameter showParameter;
    private final FormView parent;
    private final JSONObject meta;
    private final String type;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final FormDataModel model;
    private TreeListModel treeModel;
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private List<QFilter> openingFilters;
    private Object returnToParentData;
    private ConfirmCallBackListener confirm;
    private FormShowParameter shown;
    private final Map<String, FormView> children = new HashMap<>();
    private boolean closed;

    /**
     * A form by its metadata, with its plug-ins created and no event fired. The metadata "type" (bill,
     * base, dialog, list, treelist) may be overridden by the custom param "type"; a list uses "listPlugins"
     * when the metadata has them, and shows the rows of its "entity" (else of itself).
     */
    public FormView(FormShowParameter showParameter, FormView parent) {
        this.showParameter = showParameter;
        this.parent = parent;
        this.meta = EntityMetadataCache.getDataEntityType(showParameter.getFormId()).getMetadataJson();
        Object t = showParameter.getCustomParams().remove("type");
        this.type = t != null ? t.toString() : meta.getString("type") != null ? meta.getString("type") : "bill";
        DynamicObject data = null;
        Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        boolean copy = showParameter.getStatus() == OperationStatus.ADDNEW && Boolean.TRUE.equals(showParameter.getCustomParams().get("iscopy"));
        if (pk != null && !isList() && (showParameter.getStatus() != OperationStatus.ADDNEW || copy)) {
            data = BusinessDataServiceHelper.loadSingle(pk, showParameter.getFormId());
            if (data == null) {
                throw new IllegalArgumentException("no record " + pk + " of " + showParameter.getFormId());
            }
            data = copy ? newCopy(data, Boolean.TRUE.equals(showParameter.getCustomParams().get("CopyEmptyRow"))) : data;
        }
        this.model = new FormDataModel(this, data != null ? data : BusinessDataServiceHelper.newDynamicObject(showParameter.getFormId()));
        JSONArray names = isList() && meta.getJSONArray("listPlugins") != null ? meta.getJSONArray("listPlugins") : meta.getJSONArray("plugins");
        for (String name : names == null ? new ArrayList<String>() : names.toJavaList(String.class)) {
            try {
                IFormPlugin p = (IFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name, e);
            }
        }
        if ("treelist".equals(type)) {
            treeModel = new TreeListModel(controlSpec("treeview").getString("entity"));
        }
        JSONArray filters = controlSpec("filter").getJSONArray("columns");
        for (String f : filters == null ? new ArrayList<String>() : filters.toJavaList(String.class)) {
            filterColumns.add(new CommonFilterColumn(f));
        }
        PAGES.put(getPageId(), this);
    }

    /** The host's copy of a stored record (a copy already, as loaded) as a new one: id 0, new row ids, empty rows left out unless asked for. */
    private static DynamicObject newCopy(DynamicObject copy, boolean copyEmptyRows) {
        copy.set("id", 0L);
        for (IDataEntityProperty p : copy.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                rows.removeIf(row -> !copyEmptyRows && isEmptyRow(row));
                rows.forEach(row -> row.set("id", DataStore.newId()));
            }
        }
        return copy;
    }

    /** A row whose fields, other than id and seq, are all empty, false or zero. */
    private static boolean isEmptyRow(DynamicObject row) {
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object v = "id".equals(p.getName()) || "seq".equals(p.getName()) ? null : row.get(p.getName());
            if (v != null && !"".equals(v) && !Boolean.FALSE.equals(v) && !(v instanceof Number && ((Number) v).doubleValue() == 0)) {
                return false;
            }
        }
        return true;
    }

    /** Stub-only: forgets every open page. */
    public static void clearPages() {
        PAGES.clear();
    }

    /** Opens the form as the host does, firing its opening events; false if a plug-in refused it. */
    public boolean open() {
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(showParameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            closed = true;
            Screen.println("form " + getEntityId() + " refused" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            return false;
        }
        fire(IFormPlugin::initialize);
        if (isList()) {
            if (treeModel != null) {
                fireList(AbstractTreeListPlugin.class, p -> p.initializeTree(e));
                fireList(AbstractTreeListPlugin.class, p -> p.initTreeToolbar(e));
                fireRefreshNode(TreeListModel.ROOT_ID);
            }
            openingFilters = fireSetFilter();
            fireFilterContainerInit();
            this.<BillList>getControl(AbstractListPlugin.LIST_KEY).refresh();
        } else {
            if (model.getDataEntity().getPkValue() != null && model.getDataEntity().getLong("id") != 0) {
                fire(p -> p.afterLoadData(e));
            } else {
                fire(p -> p.afterCreateNewData(e));
            }
            fire(p -> p.beforeBindData(e));
            fire(p -> p.afterBindData(e));
        }
        model.setDataChanged(false);
        return true;
    }

    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    /** Fires an event on the plug-ins of that kind (list or tree list plug-ins). */
    public <T> void fireList(Class<T> kind, Consumer<T> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (kind.isInstance(p)) {
                event.accept(kind.cast(p));
            }
        }
    }

    public void firePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    /** Fires setFilter on the list plug-ins; the filters they added. */
    public List<QFilter> fireSetFilter() {
        List<QFilter> filters = new ArrayList<>();
        SetFilterEvent e = new SetFilterEvent(this, filters);
        fireList(AbstractListPlugin.class, p -> p.setFilter(e));
        return filters;
    }

    public void fireFilterContainerInit() {
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(this, filterColumns));
        fireList(AbstractListPlugin.class, p -> p.filterContainerInit(args));
    }

    public void fireRefreshNode(Object nodeId) {
        RefreshNodeEvent refresh = new RefreshNodeEvent(getControl("treeview"), nodeId);
        fireList(AbstractTreeListPlugin.class, p -> p.refreshNode(refresh));
    }

    /** The filters the form adds to a list: for a list form's own list, setFilter, the filter panel and the tree node. */
    public List<QFilter> getListFilters(BillList list) {
        List<QFilter> filters = new ArrayList<>();
        if (!isList() || !AbstractListPlugin.LIST_KEY.equals(list.getKey())) {
            return filters;
        }
        filters.addAll(openingFilters != null ? openingFilters : fireSetFilter());
        openingFilters = null;
        for (FilterColumn c : filterColumns) {
            if (!c.getDefaultValues().isEmpty()) {
                filters.add(new QFilter(c.getFieldName(), "in", c.getDefaultValues()));
            }
        }
        if (treeModel != null && !TreeListModel.ROOT_ID.equals(String.valueOf(treeModel.getCurrentNodeId()))) {
            String group = controlSpec("treeview").getString("group");
            filters.add(new QFilter(group == null ? "group" : group, "=", Long.parseLong(String.valueOf(treeModel.getCurrentNodeId()))));
        }
        return filters;
    }

    public boolean isList() {
        return "list".equals(type) || "treelist".equals(type);
    }

    public java.util.Collection<Control> getControls() {
        return new ArrayList<>(controls.values());
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    /** The entity whose operations run on this form: a list's entity, else the form's own. */
    public String getOperateEntityId() {
        return isList() && meta.getString("entity") != null ? meta.getString("entity") : getEntityId();
    }

    /** The metadata "controls" entry of a key, as an object ({} if none; a plain text is its type). */
    public JSONObject controlSpec(String key) {
        JSONObject controls = meta.getJSONObject("controls");
        Object spec = controls == null ? null : controls.get(key);
        if (spec instanceof String) {
            JSONObject o = new JSONObject();
            o.put("type", spec);
            return o;
        }
        return spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
    }

    private Control newControl(String key) {
        String kind = controlSpec(key).getString("type");
        if (kind == null) {
            IDataEntityProperty p = EntityMetadataCache.getDataEntityType(getEntityId()).findProperty(key);
            kind = p instanceof EntryProp ? (key.contains("card") ? "cardentry" : "entrygrid")
                    : p instanceof DynamicProperty && ((DynamicProperty) p).getBasedataEntity() != null ? "basedataedit"
                    : key.startsWith("billlist") ? "billlist" : key.startsWith("treeview") ? "treeview"
                    : key.startsWith("advcon") ? "advcontainer" : key.startsWith("tab") ? "tab" : "button";
        }
        switch (kind) {
            case "entrygrid": return new EntryGrid();
            case "cardentry": return new CardEntry();
            case "basedataedit": return new BasedataEdit();
            case "treeview": return new TreeView();
            case "advcontainer": return new AdvContainer();
            case "tab": return new Tab();
            case "billlist":
                BillList list = new BillList();
                String entity = controlSpec(key).getString("entity");
                list.setEntityId(entity != null ? entity : meta.getString("entity") != null ? meta.getString("entity") : getEntityId());
                if (isList() && AbstractListPlugin.LIST_KEY.equals(key)) {
                    fireList(AbstractListPlugin.class, list::addPackageDataListener);
                }
                return list;
            default: return new Button();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = newControl(key);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return showParameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    /**
     * This stub only prints the message, while the platform shows it to the user as a notification
     * on the page.
     */
    @Override
    public void showErrorNotification(String message) {
        Screen.println("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        Screen.println("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Screen.println("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        Screen.println("message: " + message);
    }

    @Override
    public void showConfirm(String message, String title, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps) {
        // This stub only keeps the callback for the runner to answer. The platform shows a confirm
        // box to the user and calls the listener back once a button is clicked.
        confirm = callBack;
        Screen.println("confirm: " + message + " [" + options + (btnNameMaps == null ? "" : " " + btnNameMaps) + "]");
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener callBack) {
        showConfirm(message, "", options, confirmTypes, callBack, null);
    }

    /** Stub-only: the open confirm box, answered by the runner; null if none. */
    public ConfirmCallBackListener takeConfirm() {
        ConfirmCallBackListener c = confirm;
        confirm = null;
        return c;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        Screen.println("shows form " + parameter.getFormId() + " (" + parameter.getOpenStyle().getShowType() + ", "
                + parameter.getStatus() + (pk == null ? "" : ", pk " + pk) + ") params " + Screen.text(parameter.getCustomParams()));
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            Screen.println("  list of " + list.getBillFormId() + (list.getListFilterParameter().getFilter() == null ? ""
                    : " filtered by " + list.getListFilterParameter().getFilter()));
        }
        if (parameter.getOpenStyle().getShowType() == ShowType.InContainer) {
            // The host hands the page in the container a copy of the params it was shown with.
            parameter.setCustomParams(new HashMap<>(parameter.getCustomParams()));
            FormView child = new FormView(parameter, this);
            children.put(parameter.getOpenStyle().getTargetKey(), child);
            child.open();
        } else {
            shown = parameter;
        }
    }

    /** Stub-only: the page last shown in a container of this form, or null. */
    public FormView getChild(String targetKey) {
        return children.get(targetKey);
    }

    /** Stub-only: the last form this form showed (not in a container), taken by the runner; null if none. */
    public FormShowParameter takeShown() {
        FormShowParameter s = shown;
        shown = null;
        return s;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnToParentData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            Screen.println("close of " + getEntityId() + " cancelled");
            return;
        }
        closed = true;
        PAGES.remove(getPageId());
        Screen.println("closed " + getEntityId());
        if (returnToParentData != null) {
            Screen.println("returned to parent: " + Screen.text(returnToParentData));
        }
        if (parent != null && showParameter.getCloseCallBack() != null) {
            IFormPlugin target = showParameter.getCloseCallBack().getPlugin();
            target.closedCallBack(new ClosedCallBackEvent(parent, showParameter.getCloseCallBack().getActionId(), returnToParentData));
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return FormOperate.create(this, operateKey).invoke();
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Screen.println((enable ? "enabled: " : "locked: ") + String.join(", ", keys));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        Screen.println((visible ? "shown: " : "hidden: ") + String.join(", ", keys));
    }

    /**
     * This does nothing in this stub, while the platform pushes the form's current values to the
     * client so the page shows them.
     */
    @Override
    public void updateView() {
    }

    /**
     * This does nothing in this stub, while the platform pushes the current value of the keyed
     * control to the client.
     */
    @Override
    public void updateView(String key) {
    }
}

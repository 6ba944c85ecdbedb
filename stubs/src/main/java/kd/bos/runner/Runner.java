// The runner that plays the host platform: reads a script of user steps, opens forms with the
// plug-ins of their metadata, fires the host's events and prints what a user would see.
// Usage: Runner SCRIPT (exit code 1 on a script error); tests call Runner.run(scriptText).
package kd.bos.runner;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.alibaba.fastjson2.JSONReader;
import com.google.common.io.Resources;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Runner {
    private final Path baseDir;
    private FormView view;
    private Object last;

    private Runner(Path baseDir) {
        this.baseDir = baseDir;
    }

    /** A mistake in the script itself (not in the code it runs). */
    public static class ScriptError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ScriptError(String message) {
            super(message);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: run SCRIPT");
            System.exit(1);
        }
        Path script = Paths.get(args[0]).toAbsolutePath();
        try {
            run(new String(Files.readAllBytes(script), StandardCharsets.UTF_8), script.getParent(), true);
        } catch (ScriptError e) {
            System.err.println("script error: " + e.getMessage());
            System.exit(1);
        }
    }

    /** Runs a script on an empty store; files are found beside the working directory or on the classpath. */
    public static String run(String script) {
        return run(script, Paths.get(""), false);
    }

    private static String run(String script, Path baseDir, boolean echo) {
        DataStore.clear();
        FormView.clearPages();
        Screen.reset(echo);
        Runner runner = new Runner(baseDir);
        String[] lines = script.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            List<String> t = tokens(lines[i]);
            if (t.isEmpty()) {
                continue;
            }
            Screen.println("> " + lines[i].trim());
            try {
                runner.step(t);
            } catch (ScriptError e) {
                throw new ScriptError("line " + (i + 1) + ": " + e.getMessage());
            } catch (RuntimeException e) {
                Throwable c = e instanceof UndeclaredCause ? e.getCause() : e;
                Screen.println("exception: " + c.getClass().getSimpleName() + ": " + c.getMessage());
            }
        }
        return Screen.captured();
    }

    private static final class UndeclaredCause extends RuntimeException {
        private static final long serialVersionUID = 1L;

        UndeclaredCause(Throwable cause) {
            super(cause);
        }
    }

    private void step(List<String> t) {
        String cmd = t.get(0);
        if ("data".equals(cmd)) {
            data(arg(t, 1));
            return;
        }
        if ("context".equals(cmd)) {
            Map<String, Object> kv = params(t, 1);
            RequestContext.get().setCurrUserId(number(kv.get("user")));
            RequestContext.get().setOrgId(number(kv.get("org")));
            return;
        }
        if ("open".equals(cmd) || "form".equals(cmd)) {
            openForm(arg(t, 1), params(t, 2), "open".equals(cmd));
            return;
        }
        if ("import".equals(cmd)) {
            importFile(arg(t, 1), arg(t, 2));
            return;
        }
        if ("call".equals(cmd)) {
            call(arg(t, 1), t.subList(2, t.size()));
            return;
        }
        if ("dump".equals(cmd) && t.size() > 1) {
            for (DynamicObject o : BusinessDataServiceHelper.load(t.get(1), "id", new QFilter[0])) {
                Screen.println(Screen.record(o));
            }
            return;
        }
        if (view == null) {
            throw new ScriptError("no form is open");
        }
        if ("page".equals(cmd)) {
            page(t.size() > 1 ? t.get(1) : null);
            return;
        }
        Map<String, String> before = view.isList() ? null : flat(view.getModel().getDataEntity());
        formStep(cmd, t);
        if (before != null) {
            diff(before, flat(view.getModel().getDataEntity()));
        }
        while (view != null && view.isClosed()) {
            view = (FormView) view.getParentView();
            if (view != null) {
                Screen.println("back on " + view.getEntityId());
            }
        }
    }

    private void formStep(String cmd, List<String> t) {
        switch (cmd) {
            case "event":
                event(arg(t, 1));
                break;
            case "set":
                view.getModel().setValue(arg(t, 1), value(arg(t, 2)), t.size() > 3 ? (int) number(value(t.get(3))) : -1);
                break;
            case "newrow":
                view.getModel().createNewEntryRow(arg(t, 1));
                break;
            case "select":
                select(arg(t, 1), arg(t, 2));
                break;
            case "click":
                boolean heard = view.getControl(arg(t, 1)).click();
                for (Control c : view.getControls()) {
                    heard |= c.itemClick(t.get(1));
                }
                if (!heard) {
                    Screen.println("nothing listens to " + t.get(1));
                }
                break;
            case "op":
                view.invokeOperation(arg(t, 1));
                break;
            case "f7":
                f7(arg(t, 1), t.size() > 2 ? (int) number(value(t.get(2))) : -1);
                break;
            case "link":
                link(arg(t, 1), (int) number(value(arg(t, 2))));
                break;
            case "confirm":
                ConfirmCallBackListener c = view.takeConfirm();
                if (c == null) {
                    throw new ScriptError("no confirm box is open");
                }
                MessageBoxResult answer = answer(arg(t, 1));
                c.getPlugin().confirmCallBack(new MessageBoxClosedEvent(view, c.getCallBackId(), answer));
                break;
            case "closed":
                ClosedCallBackEvent closed = new ClosedCallBackEvent(view, arg(t, 1), t.size() > 2 ? value(t.get(2)) : null);
                view.fire(p -> p.closedCallBack(closed));
                break;
            case "tab":
                boolean tabbed = false;
                for (Control tab : view.getControls()) {
                    if (tab instanceof Tab && ((Tab) tab).hasListeners()) {
                        ((Tab) tab).selectTab(arg(t, 1));
                        tabbed = true;
                    }
                }
                if (!tabbed) {
                    Screen.println("no tab control listens");
                }
                break;
            case "node":
                node(arg(t, 1));
                break;
            case "list":
                listRows();
                break;
            case "dump":
                Screen.println(Screen.record(view.getModel().getDataEntity()));
                break;
            case "close":
                view.close();
                break;
            default:
                throw new ScriptError("unknown step " + cmd);
        }
    }

    private void openForm(String formId, Map<String, Object> kv, boolean fire) {
        if (Runner.class.getClassLoader().getResource("metadata/" + formId + ".json") == null) {
            throw new ScriptError("no metadata for form " + formId);
        }
        FormShowParameter shown = view == null ? null : view.takeShown();
        FormView parent = shown != null && formId.equals(shown.getFormId()) ? view : null;
        FormShowParameter p = parent != null ? shown : new BillShowParameter();
        p.setFormId(formId);
        Object pk = kv.remove("pk");
        Object status = kv.remove("status");
        if (p instanceof BillShowParameter && pk != null) {
            ((BillShowParameter) p).setPkId(pk);
        }
        if (status != null || pk != null) {
            p.setStatus(status == null ? OperationStatus.EDIT : OperationStatus.valueOf(status.toString().toUpperCase()));
        }
        p.getCustomParams().putAll(kv);
        FormView opened = new FormView(p, parent);
        FormView previous = view;
        view = opened;
        if (fire) {
            if (!opened.open()) {
                view = previous;
                return;
            }
            if (opened.isList()) {
                if (opened.getTreeModel() != null) {
                    printTree(opened.getTreeModel().getRoot(), "");
                }
                printRows(opened.getControl(AbstractListPlugin.LIST_KEY));
            } else {
                diff(flat(BusinessDataServiceHelper.newDynamicObject(formId)), flat(opened.getModel().getDataEntity()));
                for (Control c : opened.getControls()) {
                    if (c instanceof BillList) {
                        ((BillList) c).refresh();
                        printRows((BillList) c);
                    }
                }
            }
        }
    }

    /**
     * Fires only the one named event on the current form, and only when the script asks. The host
     * instead raises these events itself, in its own order, while a form opens and binds its data.
     */
    private void event(String name) {
        EventObject e = new EventObject(view);
        switch (name) {
            case "registerListener": view.fire(p -> p.registerListener(e)); break;
            case "preOpenForm":
                PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view.getFormShowParameter());
                view.fire(p -> p.preOpenForm(pre));
                if (pre.isCancel()) {
                    Screen.println("form refused" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
                }
                break;
            case "initialize": view.fire(IFormPlugin::initialize); break;
            case "afterCreateNewData": view.fire(p -> p.afterCreateNewData(e)); break;
            case "afterLoadData": view.fire(p -> p.afterLoadData(e)); break;
            case "beforeBindData": view.fire(p -> p.beforeBindData(e)); break;
            case "afterBindData": view.fire(p -> p.afterBindData(e)); break;
            case "initializeTree": view.fireList(AbstractTreeListPlugin.class, p -> p.initializeTree(e)); break;
            case "initTreeToolbar": view.fireList(AbstractTreeListPlugin.class, p -> p.initTreeToolbar(e)); break;
            case "refreshNode":
                view.fireRefreshNode(view.getTreeModel().getCurrentNodeId());
                printTree(view.getTreeModel().getRoot(), "");
                break;
            case "filterContainerInit":
                view.fireFilterContainerInit();
                for (FilterColumn c : view.getFilterColumns()) {
                    Screen.println("filter " + c.getFieldName() + " default " + Screen.text(c.getDefaultValues()));
                }
                break;
            case "setFilter":
                Screen.println("list filters: " + view.fireSetFilter());
                break;
            default: throw new ScriptError("unknown event " + name);
        }
    }

    private void select(String key, String rows) {
        List<Integer> indexes = new ArrayList<>();
        for (String r : rows.split(",")) {
            indexes.add((int) number(value(r.trim())));
        }
        Control c = view.getControl(key);
        if (c instanceof BillList) {
            BillList list = (BillList) c;
            if (list.getRows().isEmpty()) {
                list.refresh();
            }
            if (indexes.stream().anyMatch(i -> i < 0 || i >= list.getRows().size())) {
                throw new ScriptError(key + " has " + list.getRows().size() + " rows");
            }
            list.select(indexes.stream().mapToInt(Integer::intValue).toArray());
            Screen.println("selected " + list.getSelectedRows());
        } else if (c instanceof EntryGrid) {
            List<Integer> old = new ArrayList<>();
            Arrays.stream(((EntryGrid) c).getSelectRows()).forEach(old::add);
            ((EntryGrid) c).selectRowsChanged(indexes, old);
        } else {
            throw new ScriptError(key + " is neither a list nor an entry");
        }
    }

    /**
     * Prints the filters and the matching base-data choices, but opens no selection list and sets
     * no value on the field. In the host, the F7 button opens a list from which the user picks a
     * record for the field.
     */
    private void f7(String field, int row) {
        if (view.isList()) {
            BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(view, field);
            view.fireList(AbstractListPlugin.class, p -> p.filterContainerBeforeF7Select(e));
            Screen.println("selection list of filter " + field + ": filters " + e.getCustomQFilters());
            return;
        }
        IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(view.getEntityId()).findProperty(field);
        String entity = prop instanceof DynamicProperty ? ((DynamicProperty) prop).getBasedataEntity() : null;
        if (entity == null || prop instanceof EntryProp) {
            throw new ScriptError(field + " is not a base-data field");
        }
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId(entity);
        lp.setBillFormId(entity);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(view.getControl(field), prop, row, lp);
        ((BasedataEdit) view.getControl(field)).fireBeforeF7Select(e);
        if (e.isCancel()) {
            Screen.println("selection list of " + field + " not opened");
            return;
        }
        List<QFilter> filters = new ArrayList<>(lp.getListFilterParameter().getQFilters());
        if (lp.getListFilterParameter().getFilter() != null) {
            filters.add(lp.getListFilterParameter().getFilter());
        }
        filters.addAll(e.getCustomQFilters());
        Screen.println("selection list of " + field + " (" + entity + "): filters " + filters);
        List<String> choices = new ArrayList<>();
        for (DynamicObject o : BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]))) {
            choices.add(Screen.cell(o) + " (" + o.getPkValue() + ")");
        }
        Screen.println("choices: " + choices);
    }

    private void link(String field, int row) {
        if (view.isList()) {
            BillList list = view.getControl(AbstractListPlugin.LIST_KEY);
            if (list.getRows().size() <= row) {
                throw new ScriptError("the list has " + list.getRows().size() + " rows");
            }
            list.select(row);
            HyperLinkClickArgs args = new HyperLinkClickArgs(list, field, row);
            view.fireList(AbstractListPlugin.class, p -> p.billListHyperLinkClick(args));
            if (!args.isCancel()) {
                BillShowParameter p = new BillShowParameter();
                p.setFormId(list.getEntityId());
                p.setPkId(list.getSelectedRows().get(0).getPrimaryKeyValue());
                p.setStatus(OperationStatus.EDIT);
                p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                view.showForm(p);
            }
            return;
        }
        List<String> path = ((kd.bos.mvc.form.FormDataModel) view.getModel()).entryPath(view.getModel().getDataEntity().getDynamicObjectType(), field);
        if (path == null || path.isEmpty()) {
            throw new ScriptError(field + " is not an entry field");
        }
        String entry = path.get(path.size() - 1);
        view.getModel().setEntryCurrentRowIndex(entry, row);
        if (!((EntryGrid) view.getControl(entry)).hyperLinkClick(field, row)) {
            Screen.println("nothing listens to links of " + entry);
        }
    }

    /** Steps act on the page shown in container KEY of the current form or a form above it; no KEY: on the parent. */
    private void page(String key) {
        FormView target = key == null ? (FormView) view.getParentView() : null;
        for (FormView f = view; key != null && target == null && f != null; f = (FormView) f.getParentView()) {
            target = f.getChild(key);
        }
        if (target == null || target.isClosed()) {
            throw new ScriptError(key == null ? "the form has no parent" : "no page is shown in " + key);
        }
        view = target;
        Screen.println("on " + view.getEntityId());
    }

    private void node(String id) {
        TreeListModel tree = view.getTreeModel();
        if (tree == null || tree.getRoot().getTreeNode(id, 100) == null) {
            throw new ScriptError("no tree node " + id);
        }
        tree.setCurrentNodeId(id);
        Set<TreeNodeClickListener> listeners = new LinkedHashSet<>(((TreeView) view.getControl("treeview")).getTreeNodeClickListeners());
        view.fireList(AbstractTreeListPlugin.class, listeners::add);
        TreeNodeEvent e = new TreeNodeEvent(view.getControl("treeview"), id);
        listeners.forEach(l -> l.treeNodeClick(e));
        listRows();
    }

    private void listRows() {
        BillList list = view.getControl(AbstractListPlugin.LIST_KEY);
        list.refresh();
        printRows(list);
    }

    private void printRows(BillList list) {
        JSONArray spec = view.controlSpec(list.getKey()).getJSONArray("columns");
        List<String> columns = new ArrayList<>();
        if (spec != null) {
            columns.addAll(spec.toJavaList(String.class));
        } else {
            for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(list.getEntityId()).getProperties()) {
                if (!(p instanceof EntryProp)) {
                    columns.add(p.getName());
                }
            }
        }
        Screen.println(list.getKey() + ": " + list.getRows().size() + " rows");
        for (int i = 0; i < list.getRows().size(); i++) {
            DynamicObject row = list.getRows().get(i);
            List<String> cells = new ArrayList<>();
            for (String col : columns) {
                cells.add(col + "=" + Screen.text(list.format(row, col, Screen.cell(row.get(col)))));
            }
            Screen.println("  row " + i + ": " + String.join(", ", cells));
        }
    }

    private static void printTree(TreeNode node, String indent) {
        Screen.println(indent + (indent.isEmpty() ? "tree: " : "- ") + node.getText() + " [" + node.getId() + "]");
        for (TreeNode c : node.getChildren()) {
            printTree(c, indent + "  ");
        }
    }

    private void data(String file) {
        JSONObject all = json(file, JSONObject.class);
        for (Map.Entry<String, Object> e : all.entrySet()) {
            int n = 0;
            for (Object row : (JSONArray) e.getValue()) {
                DynamicObject o = BusinessDataServiceHelper.newDynamicObject(e.getKey());
                fill(o, (JSONObject) row);
                SaveServiceHelper.save(new DynamicObject[] {o});
                n++;
            }
            Screen.println("loaded " + n + " " + e.getKey());
        }
    }

    private static void fill(DynamicObject o, JSONObject row) {
        for (Map.Entry<String, Object> f : row.entrySet()) {
            IDataEntityProperty p = o.getDynamicObjectType().getProperty(f.getKey());
            if (p instanceof EntryProp && f.getValue() instanceof JSONArray) {
                for (Object r : (JSONArray) f.getValue()) {
                    fill(o.getDynamicObjectCollection(p.getName()).addNew(), (JSONObject) r);
                }
            } else {
                o.set(f.getKey(), f.getValue());
            }
        }
    }

    private void importFile(String formId, String file) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        FormView importView = new FormView(p, null);
        JSONArray names = EntityMetadataCache.getDataEntityType(formId).getMetadataJson().getJSONArray("importPlugins");
        BatchImportPlugin plugin = new BatchImportPlugin();
        if (names != null && !names.isEmpty()) {
            try {
                plugin = (BatchImportPlugin) Class.forName(names.getString(0)).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new ScriptError("import plug-in " + names.getString(0) + ": " + e);
            }
        }
        plugin.setView(importView);
        List<ImportBillData> bills = new ArrayList<>();
        JSONArray rows = json(file, JSONArray.class);
        for (int i = 0; i < rows.size(); i++) {
            bills.add(new ImportBillData(rows.getJSONObject(i), i + 1));
        }
        ImportLogger logger = new ImportLogger();
        try {
            Method before = BatchImportPlugin.class.getDeclaredMethod("beforeSave", List.class, ImportLogger.class);
            Method save = BatchImportPlugin.class.getDeclaredMethod("save", List.class, ImportLogger.class);
            before.setAccessible(true);
            save.setAccessible(true);
            before.invoke(plugin, bills, logger);
            save.invoke(plugin, bills, logger);
        } catch (InvocationTargetException e) {
            throw new UndeclaredCause(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            logger.getLines().forEach(Screen::println);
        }
        Screen.println("imported " + bills.size() + " of " + rows.size() + " bills into " + formId);
    }

    private void call(String target, List<String> args) {
        int dot = target.lastIndexOf('.');
        Class<?> type;
        try {
            type = Class.forName(target.substring(0, dot));
        } catch (ClassNotFoundException | StringIndexOutOfBoundsException e) {
            throw new ScriptError("no class in " + target);
        }
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(target.substring(dot + 1)) || m.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                String a = args.get(i);
                // JSON numbers of an argument are longs, as ids are on the host
                Object v = a.startsWith("{") || a.startsWith("[") ? com.alibaba.fastjson2.JSON.parse(a, JSONReader.Feature.UseLongForInts) : value(a);
                values[i] = "@view".equals(a) ? view : "@last".equals(a) ? last : a.startsWith("@") ? stored(a, m.getParameterTypes()[i]) : TypeUtils.cast(v, m.getGenericParameterTypes()[i], ParserConfig.getGlobalInstance());
            }
            try {
                Object target0 = Modifier.isStatic(m.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
                Object result = m.invoke(target0, values);
                last = result;
                Screen.println(m.getReturnType() == void.class ? "done" : "returned " + Screen.text(result));
            } catch (InvocationTargetException e) {
                throw new UndeclaredCause(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new ScriptError("cannot call " + target + ": " + e);
            }
            return;
        }
        throw new ScriptError("no public method " + target + " with " + args.size() + " arguments");
    }

    /** A stored record, or for a collection parameter the records of @ENTITY:ID,ID…. */
    private static Object stored(String ref, Class<?> type) {
        String[] parts = ref.substring(1).split(":");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (String id : parts[1].split(",")) {
            DynamicObject o = BusinessDataServiceHelper.loadSingle(Long.parseLong(id), parts[0]);
            if (o == null) {
                throw new ScriptError("no stored record @" + parts[0] + ":" + id);
            }
            rows.add(o);
        }
        return DynamicObjectCollection.class.isAssignableFrom(type) ? rows : rows.get(0);
    }

    private <T> T json(String file, Class<T> type) {
        try {
            return JSON.parseObject(read(file), type);
        } catch (com.alibaba.fastjson.JSONException e) {
            throw new ScriptError(file + ": " + e.getMessage());
        }
    }

    private String read(String file) {
        Path p = baseDir.resolve(file);
        try {
            if (Files.exists(p)) {
                return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
            }
            URL resource = Runner.class.getClassLoader().getResource(file);
            if (resource == null) {
                throw new ScriptError("no file " + file);
            }
            return Resources.toString(resource, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ScriptError(file + ": " + e.getMessage());
        }
    }

    private static Map<String, String> flat(DynamicObject o) {
        Map<String, String> values = new LinkedHashMap<>();
        flat(o, "", values);
        return values;
    }

    private static void flat(DynamicObject o, String prefix, Map<String, String> values) {
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                List<DynamicObject> rows = o.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    flat(rows.get(i), prefix + p.getName() + "[" + i + "].", values);
                }
            } else if (!"seq".equals(p.getName()) && !(prefix.length() > 0 && "id".equals(p.getName()))) {
                values.put(prefix + p.getName(), Screen.cell(o.get(p.getName())));
            }
        }
    }

    private static void diff(Map<String, String> before, Map<String, String> after) {
        Set<String> keys = new LinkedHashSet<>(before.keySet());
        keys.addAll(after.keySet());
        Set<String> rows = new LinkedHashSet<>();
        for (String k : keys) {
            String a = before.get(k);
            String b = after.get(k);
            String row = k.contains("].") ? k.substring(0, k.lastIndexOf("].") + 1) : "";
            if (b == null || a == null) {
                if (rows.add(row)) {
                    Screen.println("  " + row + (b == null ? ": row removed" : ": new row"));
                }
                if (b == null || Arrays.asList("", "null", "0", "false").contains(b)) {
                    continue;
                }
            }
            if (!b.equals(a)) {
                Screen.println("  " + k + ": " + (a == null ? "" : a + " -> ") + b);
            }
        }
    }

    private static MessageBoxResult answer(String a) {
        for (MessageBoxResult r : MessageBoxResult.values()) {
            if (r.name().equalsIgnoreCase(a)) {
                return r;
            }
        }
        throw new ScriptError("answer " + a + " is not yes, no, ok or cancel");
    }

    private static String arg(List<String> t, int i) {
        if (t.size() <= i) {
            throw new ScriptError(t.get(0) + " needs more arguments");
        }
        return t.get(i);
    }

    private static long number(Object v) {
        if (v == null) {
            return 0L;
        }
        try {
            return new BigDecimal(v.toString()).longValue();
        } catch (NumberFormatException e) {
            throw new ScriptError("not a number: " + v);
        }
    }

    private static Map<String, Object> params(List<String> t, int from) {
        Map<String, Object> kv = new LinkedHashMap<>();
        for (String s : t.subList(Math.min(from, t.size()), t.size())) {
            int eq = s.indexOf('=');
            if (eq <= 0) {
                throw new ScriptError("expected key=value, got " + s);
            }
            kv.put(s.substring(0, eq), value(s.substring(eq + 1)));
        }
        return kv;
    }

    /** A script value: null, 'text', a date yyyy-MM-dd, a number, true/false, JSON, else the word itself. */
    static Object value(String s) {
        if ("null".equals(s)) {
            return null;
        }
        if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
            return s.substring(1, s.length() - 1);
        }
        if (s.matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException e) {
                throw new ScriptError("bad date " + s);
            }
        }
        if (s.matches("-?\\d+")) {
            return Long.parseLong(s);
        }
        if (s.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(s);
        }
        if ("true".equals(s) || "false".equals(s)) {
            return Boolean.valueOf(s);
        }
        if (s.startsWith("{") || s.startsWith("[")) {
            return JSON.parse(s);
        }
        return s;
    }

    /** Splits a line on blanks outside 'quotes' and JSON brackets; # starts a comment. */
    static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        int depth = 0;
        for (char c : line.toCharArray()) {
            if (c == '\'' && depth == 0) {
                quoted = !quoted;
            } else if (!quoted && (c == '{' || c == '[')) {
                depth++;
            } else if (!quoted && (c == '}' || c == ']')) {
                depth--;
            } else if (c == '#' && !quoted && depth == 0) {
                break;
            }
            if (Character.isWhitespace(c) && !quoted && depth == 0) {
                if (cur.length() > 0) {
                    out.add(cur.toString());
                    cur.setLength(0);
                }
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) {
            out.add(cur.toString());
        }
        return out;
    }
}

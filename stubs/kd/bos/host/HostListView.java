// Part of the stand-in host: the view of a list form (and of a tree list when the form has a tree field).
// It raises the list events in the platform's order (filter panel, columns, tree, setFilter, cell
// packaging), lists the rows the filters select and records selections and what the plug-ins do.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

public class HostListView extends HostView implements IListView, ITreeListView {
    /** The id of the default root the platform gives a tree list's tree (the plug-ins compare against it). */
    public static final String DEFAULT_ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private final String billFormId;
    private final TreeListModel treeModel = new TreeListModel();
    public final List<IListColumn> columns = new ArrayList<>();
    private final ListOperationColumnDesc operationColumn;
    /** The rows listed: flat rows named by the list's columns, basedata as objects. */
    public final List<DynamicObject> rows = new ArrayList<>();
    /** Per row: the formatted values the plug-ins set, and the operation items left visible. */
    public final List<Map<String, Object>> formatted = new ArrayList<>();
    public final List<List<String>> visibleOperations = new ArrayList<>();
    /** Per row: the keys of the hyperlink cells the plug-ins showed as plain text. */
    public final List<List<String>> noLinks = new ArrayList<>();
    public final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    public final List<FilterColumn> schemeFilterColumns = new ArrayList<>();
    /** The filters the last load used. */
    public final List<QFilter> filters = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListSelectedRow current;

    public HostListView(ListShowParameter param, HostView parent) {
        super(param, parent);
        this.billFormId = param.getBillFormId();
        JSONArray ops = Schema.list(param.getBillFormId()).getJSONArray("operations");
        this.operationColumn = ops == null ? null : new ListOperationColumnDesc(ops.toJavaList(String.class));
    }

    @Override
    protected AbstractFormDataModel createModel() {
        return new BaseModel(billFormId, this);
    }

    private String treeField() {
        return Schema.list(billFormId).getString("treefield");
    }

    @Override
    protected Control createControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList();
        }
        if ("toolbarap".equals(key)) {
            return Controls.create("toolbar");
        }
        if (treeField() != null && "treeview".equals(key)) {
            return new TreeView();
        }
        return super.createControl(key);
    }

    @Override
    protected void loadData() {
        model.createNewData();
        fire(IFormPlugin::afterCreateNewData);
        // Each column key becomes a common filter column, a scheme filter column and a list column
        // alike. The platform builds these from the list's metadata.
        for (String field : columnKeys()) {
            commonFilterColumns.add(new FilterColumn(field));
            schemeFilterColumns.add(new FilterColumn(field));
            columns.add(new ListColumn(field));
        }
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(this, commonFilterColumns, schemeFilterColumns);
        listPlugins().forEach(p -> p.filterContainerInit(filterArgs));
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, columns);
        listPlugins().forEach(p -> p.beforeCreateListColumns(columnArgs));
        loadTree();
        refresh();
    }

    /**
     * Builds the tree of a tree list: the default tree with its root focused, then initializeTree, initTreeToolbar,
     * refreshNode.
     */
    public void loadTree() {
        if (treeField() == null) {
            return;
        }
        treeModel.setRoot(defaultTree());
        ((TreeView) getControl("treeview")).getTreeState().setFocusNodeId(DEFAULT_ROOT_ID);
        EventObject e = new EventObject(this);
        treePlugins().forEach(p -> p.initializeTree(e));
        treePlugins().forEach(p -> p.initTreeToolbar(e));
        RefreshNodeEvent refresh = new RefreshNodeEvent(this, treeModel.getRoot() == null ? null : treeModel.getRoot().getId());
        treePlugins().forEach(p -> p.refreshNode(refresh));
    }

    /** The default tree: a root "全部" over the records of the entity the tree field refers to. */
    private TreeNode defaultTree() {
        // The tree here has one level: every record of the referred entity sits directly under the
        // root, with no parent and child nesting among the groups.
        TreeNode root = new TreeNode("", DEFAULT_ROOT_ID, "全部");
        String groupEntity = Schema.get(billFormId).getProperty(treeField()).getRefEntity();
        for (DynamicObject g : Query.query(groupEntity, "id,name", null, "id", -1)) {
            root.addChild(new TreeNode(DEFAULT_ROOT_ID, g.getString("id"), g.getString("name")));
        }
        return root;
    }

    private List<String> columnKeys() {
        JSONArray list = Schema.list(billFormId).getJSONArray("list");
        if (list != null) {
            return list.toJavaList(String.class);
        }
        List<String> keys = new ArrayList<>();
        for (DynamicProperty p : Schema.get(billFormId).getDynamicProperties()) {
            if (!p.isCollection() && !"id".equals(p.getName())) {
                keys.add(p.getName());
            }
        }
        return keys;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) p);
            }
        }
        return list;
    }

    private List<AbstractTreeListPlugin> treePlugins() {
        List<AbstractTreeListPlugin> list = new ArrayList<>();
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractTreeListPlugin) {
                list.add((AbstractTreeListPlugin) p);
            }
        }
        return list;
    }

    /** Lists the rows again: setFilter, the tree node's filter, the query, then each cell's packaging. */
    @Override
    public void refresh() {
        List<QFilter> qFilters = new ArrayList<>(((ListShowParameter) param).getListFilterParameter().all());
        SetFilterEvent e = new SetFilterEvent(this, qFilters);
        listPlugins().forEach(p -> p.setFilter(e));
        Object node = treeModel.getCurrentNodeId();
        if (treeField() != null && node != null && treeModel.getRoot() != null && !node.equals(treeModel.getRoot().getId())) {
            qFilters.add(new QFilter(treeField(), "in", subtree(String.valueOf(node))));
        }
        filters.clear();
        filters.addAll(qFilters);
        String orderBy = e.getOrderBy() != null ? e.getOrderBy() : (String) treeModel.getQueryParas().get("order");
        rows.clear();
        // Rows come from the host's Query over its own records, not from a database as in the
        // platform.
        rows.addAll(Query.listRows(billFormId, columnKeys(), qFilters.toArray(new QFilter[0]), orderBy));
        formatted.clear();
        visibleOperations.clear();
        noLinks.clear();
        for (DynamicObject row : rows) {
            Map<String, Object> values = new HashMap<>();
            List<String> rowNoLinks = new ArrayList<>();
            for (IListColumn c : columns) {
                PackageDataEvent pe = new PackageDataEvent(c, row, c.getListFieldKey(), row.get(c.getListFieldKey()));
                listPlugins().forEach(p -> p.packageData(pe));
                values.put(c.getListFieldKey(), pe.getFormatValue());
                pe.getNoLinkKey().stream().filter(k -> !rowNoLinks.contains(k)).forEach(rowNoLinks::add);
            }
            formatted.add(values);
            noLinks.add(rowNoLinks);
            List<String> visibleOps = new ArrayList<>();
            if (operationColumn != null) {
                List<OperationColItem> items = new ArrayList<>();
                operationColumn.getOperationKeys().forEach(k -> items.add(new OperationColItem(k)));
                PackageDataEvent pe = new PackageDataEvent(operationColumn, row, "operation", items);
                listPlugins().forEach(p -> p.packageData(pe));
                items.stream().filter(OperationColItem::isVisible).forEach(i -> visibleOps.add(i.getOperationKey()));
            }
            visibleOperations.add(visibleOps);
        }
    }

    /** Updating the list control ("billlistap") lists the rows again; other keys as on any view. */
    @Override
    public void updateView(String key) {
        if ("billlistap".equalsIgnoreCase(key)) {
            refresh();
            return;
        }
        super.updateView(key);
    }

    private List<Object> subtree(String nodeId) {
        List<Object> ids = new ArrayList<>();
        TreeNode node = treeModel.getRoot() == null ? null : treeModel.getRoot().getTreeNode(nodeId);
        collect(node, ids);
        if (ids.isEmpty()) {
            ids.add(nodeId);
        }
        return ids;
    }

    private static void collect(TreeNode node, List<Object> ids) {
        if (node != null) {
            ids.add(node.getId());
            if (node.getChildren() != null) {
                node.getChildren().forEach(c -> collect(c, ids));
            }
        }
    }

    // ---- IListView ----

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return getSelectedRows();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return current;
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public ITreeListView getTreeListView() {
        return this;
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    private ListSelectedRow selectedRow(int index) {
        DynamicObject row = rows.get(index);
        ListSelectedRow r = new ListSelectedRow(row.get("id"));
        r.setRowKey(index);
        for (String numberKey : new String[] {"number", "billno"}) {
            if (r.getNumber() == null && row.getDataEntityType().getProperty(numberKey) != null) {
                r.setNumber(row.getString(numberKey));
            }
        }
        for (String key : columnKeys()) {
            int dot = key.indexOf('.');
            if (dot > 0 && row.getDataEntityType().getProperty(key.substring(0, dot) + ".id") != null) {
                r.setEntryPrimaryKeyValue(row.get(key.substring(0, dot) + ".id"));
            }
        }
        return r;
    }

    // ---- standard list operations ----

    @Override
    protected OperationResult doOperation(String opKey, OperateOption option) {
        switch (opKey) {
            case "refresh":
                refresh();
                return new OperationResult();
            case "new":
                showBill(null, OperationStatus.ADDNEW);
                return new OperationResult();
            case "modify":
                // With no row selected, "modify" and "copy" do nothing and show no message. With
                // several selected, only the first is opened.
                if (!selected.isEmpty()) {
                    showBill(selected.get(0).getPrimaryKeyValue(), OperationStatus.EDIT);
                }
                return new OperationResult();
            case "copy":
                if (!selected.isEmpty()) {
                    showBill(selected.get(0).getPrimaryKeyValue(), OperationStatus.ADDNEW);
                }
                return new OperationResult();
            case "close":
                close();
                return new OperationResult();
            default:
                if (Operations.isStandard(opKey)) {
                    List<DynamicObject> objs = new ArrayList<>();
                    for (Object pk : distinctPks()) {
                        DynamicObject o = Store.load(billFormId, pk);
                        if (o != null) {
                            objs.add(o);
                        }
                    }
                    OperationResult r = Operations.execute(opKey, objs.toArray(new DynamicObject[0]));
                    refresh();
                    return r;
                }
                // Any other non-standard key runs nothing in this stub. The result only lists each
                // distinct selected pk as a success, where the platform would run the operation.
                OperationResult r = new OperationResult();
                r.getSuccessPkIds().addAll(distinctPks());
                return r;
        }
    }

    private List<Object> distinctPks() {
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow r : selected) {
            if (!pks.contains(r.getPrimaryKeyValue())) {
                pks.add(r.getPrimaryKeyValue());
            }
        }
        return pks;
    }

    /** Shows a bill of the list: beforeShowBill may change or cancel it. */
    private void showBill(Object pk, OperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(billFormId);
        p.setPkId(pk);
        p.setStatus(status);
        p.setBillStatus(status == OperationStatus.ADDNEW ? BillOperationStatus.ADDNEW
            : status == OperationStatus.VIEW ? BillOperationStatus.VIEW : BillOperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        listPlugins().forEach(pl -> pl.beforeShowBill(e));
        if (!e.isCancel()) {
            showForm(p);
        }
    }

    // ---- acts of the user ----

    /** Ticks rows of the list (indexes into rows). */
    public HostListView select(int... indexes) {
        selected.clear();
        for (int i : indexes) {
            selected.add(selectedRow(i));
        }
        current = selected.isEmpty() ? null : selected.get(selected.size() - 1);
        return this;
    }

    /** The index of the first listed row with this id. */
    public int indexOf(Object pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (DynamicObject.toLong(rows.get(i).get("id")) == DynamicObject.toLong(pk)) {
                return i;
            }
        }
        return -1;
    }

    /** Clicks a row of the list: the row is selected, as the platform's list does. */
    public HostListView clickRow(int index) {
        select(index);
        ListRowClickEvent e = new ListRowClickEvent(getControl("billlistap"), current);
        listPlugins().forEach(p -> p.listRowClick(e));
        return this;
    }

    /** Clicks a hyperlink cell of the list; uncancelled, the row's bill opens for viewing. */
    public HostListView clickLink(String fieldKey, int index) {
        current = selectedRow(index);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), fieldKey, index));
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(current.getPrimaryKeyValue(), OperationStatus.VIEW);
        }
        return this;
    }

    /** Opens the selection list of a filter field of the filter panel. */
    public BeforeFilterF7SelectEvent openFilterF7(String fieldName, String refEntityId) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName, refEntityId);
        listPlugins().forEach(p -> p.filterContainerBeforeF7Select(e));
        if (!e.isCancel()) {
            ListShowParameter list = new ListShowParameter();
            list.setFormId("bos_listf7");
            list.setBillFormId(refEntityId);
            list.setLookUp(true);
            showForm(list);
        }
        return e;
    }

    /** Clicks a node of the tree: the node gets the focus and the list shows the node's rows. */
    public HostListView clickNode(String nodeId) {
        TreeView tree = getControl("treeview");
        tree.getTreeState().setFocusNodeId(nodeId);
        treeModel.setCurrentNodeId(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(tree, nodeId);
        treePlugins().forEach(p -> p.treeNodeClick(e));
        for (TreeNodeClickListener l : new ArrayList<>(tree.getTreeNodeClickListeners())) {
            l.treeNodeClick(e);
        }
        refresh();
        return this;
    }

    /** Enters text in a search box. */
    public HostListView search(String searchKey, String text) {
        Control c = getControl(searchKey);
        SearchEnterEvent e = new SearchEnterEvent(c, text);
        treePlugins().forEach(p -> p.search(e));
        if (c instanceof Search) {
            for (SearchEnterListener l : new ArrayList<>(((Search) c).getEnterListeners())) {
                if (!treePlugins().contains(l)) {
                    l.search(e);
                }
            }
        }
        return this;
    }
}

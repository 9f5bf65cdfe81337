// Part of the stand-in host: the view of an open form (dynamic form or bill). It runs the plug-ins' events
// in the platform's order and records what they do: notifications, messages, confirms, forms shown, data
// returned, visibility and enablement, closing.
package kd.bos.host;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeService;

/**
 * Opens a form by creating a bill or base model, handing each plug-in this view, then running
 * initialize, registerListener and preOpenForm. A cancelled preOpenForm stops the open before any
 * data is loaded. Otherwise the data is loaded, copied or created and then bound, and each entry
 * grid that has bind-data listeners keeps its output in gridData. The public act methods, such as
 * setValue, clickItem, openF7 and importRow, play the user's part by calling the controls'
 * listeners directly. Forms shown, notices, confirms and visibility changes are only recorded in
 * the public lists and maps, and closing a child reaches its parent through fireClosed.
 */
public class HostView implements IFormView {
    /** A notification: type tip, error or success. */
    public static final class Notice {
        public final String type;
        public final String text;

        Notice(String type, String text) {
            this.type = type;
            this.text = text;
        }

        @Override
        public String toString() {
            return type + ": " + text;
        }
    }

    /** A message box or confirm shown to the user. */
    public static final class Confirm {
        public final String text;
        public final String detail;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener callBack;

        Confirm(String text, String detail, MessageBoxOptions options, ConfirmCallBackListener callBack) {
            this.text = text;
            this.detail = detail;
            this.options = options;
            this.callBack = callBack;
        }

        @Override
        public String toString() {
            return text + (detail == null ? "" : " / " + detail);
        }
    }

    private static final AtomicInteger PAGES = new AtomicInteger();

    protected final String formId;
    protected final FormShowParameter param;
    protected final HostView parent;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected AbstractFormDataModel model;
    private final String pageId;
    private final Map<String, Control> controls = new HashMap<>();

    public final List<Notice> notices = new ArrayList<>();
    public final List<Confirm> messages = new ArrayList<>();
    public final List<Confirm> confirms = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<String> clientCallBacks = new ArrayList<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final Map<String, Boolean> enable = new HashMap<>();
    /** What each entry grid that binds its own rows showed at its last binding (rows, rowcount, pagecount, datacount). */
    public final Map<String, Map<String, Object>> gridData = new HashMap<>();
    public final List<String> customControls = new ArrayList<>();
    public Object returnData;
    public boolean closed;
    /** Set before open when the form is created by an import. */
    public boolean importing;
    public boolean openCancelled;
    /** The event of the last imported row: whether it was cancelled and why. */
    public BeforeImportDataEventArgs lastImport;
    public String cancelMessage;

    public HostView(FormShowParameter param, HostView parent) {
        this.param = param;
        this.formId = param.getFormId();
        this.parent = parent;
        this.pageId = param.getPageId() != null ? param.getPageId() : "page" + PAGES.incrementAndGet();
        param.setPageId(pageId);
        if (parent != null) {
            param.setParentPageId(parent.getPageId());
        }
    }

    protected AbstractFormDataModel createModel() {
        return param instanceof BillShowParameter ? new BillModel(formId, this) : new BaseModel(formId, this);
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** Opens the form with its plug-ins: setView, initialize, registerListener, preOpenForm, data, binding. */
    public HostView open(IFormPlugin... formPlugins) {
        model = createModel();
        model.setFromImport(importing);
        for (IFormPlugin p : formPlugins) {
            p.setView(this);
            plugins.add(p);
        }
        plugins.forEach(IFormPlugin::initialize);
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, param);
        plugins.forEach(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            openCancelled = true;
            cancelMessage = pre.getCancelMessage();
            return this;
        }
        loadData();
        bindData();
        return this;
    }

    protected void loadData() {
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (pk != null && DynamicObject.toLong(pk) != 0L && param.getStatus() == OperationStatus.ADDNEW) {
            // a new bill with the pk of another: the copy a list shows
            model.setDataEntity(Store.copy(Store.load(formId, pk)));
            fire(IFormPlugin::afterCopyData);
            return;
        }
        if (pk != null && DynamicObject.toLong(pk) != 0L) {
            model.load(pk);
            fire(IFormPlugin::afterLoadData);
        } else {
            model.createNewData();
            fire(IFormPlugin::afterCreateNewData);
        }
    }

    protected void bindData() {
        fire(IFormPlugin::beforeBindData);
        bindGrids();
        fire(IFormPlugin::afterBindData);
    }

    /** Binds the entry grids whose rows their listeners supply (entryGridBindData), as the platform does when it binds the view. */
    protected void bindGrids() {
        for (Map.Entry<String, Control> c : new ArrayList<>(controls.entrySet())) {
            bindGrid(c.getValue());
        }
    }

    private void bindGrid(Control c) {
        if (!(c instanceof EntryGrid) || ((EntryGrid) c).getDataBindListeners().isEmpty()) {
            return;
        }
        EntryGridBindDataEvent evt = new EntryGridBindDataEvent(c);
        for (EntryGridBindDataListener l : new ArrayList<>(((EntryGrid) c).getDataBindListeners())) {
            l.entryGridBindData(evt);
        }
        gridData.put(c.getKey(), evt.getData());
    }

    protected void fire(BiConsumer<IFormPlugin, EventObject> event) {
        EventObject e = new EventObject(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p, e);
        }
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return formId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        String k = key.toLowerCase();
        Control c = controls.get(k);
        if (c == null) {
            c = createControl(k);
            if (c == null) {
                return null;
            }
            c.setKey(k);
            c.setView(this);
            controls.put(k, c);
        }
        return (T) c;
    }

    /** The control of a key: a field editor for a field, else a control the form's schema lists. */
    protected Control createControl(String key) {
        String kind = Schema.controls(formId).get(key);
        if (kind == null && ("tbmain".equals(key) && param instanceof BillShowParameter)) {
            kind = "toolbar";
        }
        if (kind != null) {
            return Controls.create(kind);
        }
        DynamicProperty p = (DynamicProperty) model.getProperty(key);
        if (p == null) {
            return null;
        }
        if (p.isEntry()) {
            return Controls.create("entrygrid");
        }
        if (p.isBasedata() || "mulbasedata".equals(p.getKind())) {
            return new BasedataEdit();
        }
        return Controls.create(p.getKind());
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k.toLowerCase(), value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enable.put(k.toLowerCase(), value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            enable.put(k.toLowerCase() + "#" + row, value);
        }
    }

    /** Whether the key was hidden (false), shown (true) or never set (null). */
    public Boolean isVisible(String key) {
        return visible.get(key.toLowerCase());
    }

    public Boolean isEnabled(String key) {
        return enable.get(key.toLowerCase());
    }

    public Boolean isEnabled(String key, int row) {
        return enable.get(key.toLowerCase() + "#" + row);
    }

    @Override
    public void updateView() {
        bindGrids();
    }

    @Override
    public void updateView(String key) {
        Control c = controls.get(key.toLowerCase());
        if (c != null) {
            bindGrid(c);
        }
    }

    /**
     * An empty body: where the platform refreshes that row's cells on the client, nothing here is
     * rebound or recorded, so gridData keeps what the last whole binding gave.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void showForm(FormShowParameter p) {
        p.setParentPageId(pageId);
        if (p.getPageId() == null) {
            p.setPageId("page" + PAGES.incrementAndGet());
        }
        shownForms.add(p);
    }

    @Override
    public OperationResult invokeOperation(String opKey) {
        return invokeOperation(opKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String opKey, OperateOption option) {
        FormOperate op = new FormOperate(opKey, this, option);
        ListSelectedRowCollection selected = selectedRows();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            cancelled.setMessage(before.getCancelMessage());
            return cancelled;
        }
        OperationResult result = doOperation(opKey, option);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, opKey, result, selected);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }

    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    /** The standard work of an operation on this view's data. */
    protected OperationResult doOperation(String opKey, OperateOption option) {
        DynamicObject data = model.getDataEntity(true);
        String[] entryOp = Schema.entryOperation(formId, opKey);
        switch (entryOp != null ? entryOp[0] : opKey) {
            case "refresh":
                if (data.getLong("id") != 0L) {
                    model.load(data.getPkValue());
                    fire(IFormPlugin::afterLoadData);
                    bindData();
                }
                return new OperationResult();
            case "new":
                model.createNewData();
                fire(IFormPlugin::afterCreateNewData);
                bindData();
                return new OperationResult();
            case "copy":
                model.setDataEntity(Store.copy(data));
                fire(IFormPlugin::afterCopyData);
                bindData();
                return new OperationResult();
            case "close":
                close();
                return new OperationResult();
            case "deleteentry":
                for (Map.Entry<String, Control> c : new ArrayList<>(controls.entrySet())) {
                    if (c.getValue() instanceof EntryGrid && (entryOp == null || entryOp[1].equals(c.getKey()))
                        && ((EntryGrid) c.getValue()).getSelectRows().length > 0) {
                        model.deleteEntryRows(c.getKey(), ((EntryGrid) c.getValue()).getSelectRows());
                    }
                }
                return new OperationResult();
            case "newentry":
                // adds a row to the operation's entry, else to the form's entry
                String entry = entryOp != null ? entryOp[1] : "entryentity";
                if (model.getProperty(entry) != null) {
                    model.createNewEntryRow(entry);
                }
                return new OperationResult();
            default:
                if (Operations.isStandard(opKey) && param instanceof BillShowParameter) {
                    OperationResult r = Operations.execute(opKey, new DynamicObject[] {data});
                    model.setDataChanged(false);
                    return r;
                }
                if ("create".equals(opKey) && "ent_prodinfochange".equals(formId)) {
                    MalProdInfoChangeService.create(data);
                }
                return new OperationResult();
        }
    }

    @Override
    public void showTipNotification(String text) {
        notices.add(new Notice("tip", text));
    }

    @Override
    public void showErrorNotification(String text) {
        notices.add(new Notice("error", text));
    }

    @Override
    public void showSuccessNotification(String text) {
        notices.add(new Notice("success", text));
    }

    @Override
    public void showMessage(String text) {
        messages.add(new Confirm(text, null, MessageBoxOptions.OK, null));
    }

    /**
     * The message type is ignored: every such message is recorded as a plain box with OK options,
     * whatever kind the platform would show.
     */
    @Override
    public void showMessage(String text, String detail, MessageTypes type) {
        messages.add(new Confirm(text, detail, MessageBoxOptions.OK, null));
    }

    @Override
    public void showConfirm(String text, MessageBoxOptions options) {
        confirms.add(new Confirm(text, null, options, null));
    }

    @Override
    public void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        confirms.add(new Confirm(text, null, options, callBack));
    }

    /**
     * The confirm type is dropped, so only the text, options and callback can be checked
     * afterwards.
     */
    @Override
    public void showConfirm(String text, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack) {
        confirms.add(new Confirm(text, null, options, callBack));
    }

    /**
     * The custom button captions are dropped as well as the type; the platform would show them on
     * the confirm's buttons.
     */
    @Override
    public void showConfirm(String text, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack, Map<Integer, String> buttons) {
        confirms.add(new Confirm(text, null, options, callBack));
    }

    @Override
    public void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack) {
        confirms.add(new Confirm(text, detail, options, callBack));
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(e);
        }
        if (e.isCancel()) {
            return;
        }
        if (e.isCheckDataChange() && param instanceof BillShowParameter && model.getDataChanged()) {
            // This confirm carries no callback, so answer() passes over it and the form stays open
            // with closed still false; on the platform, a Yes to this prompt goes on to close the
            // form.
            confirms.add(new Confirm("The data has changed. Close without saving?", null, MessageBoxOptions.YesNo, null));
            return;
        }
        closed = true;
        if (parent != null && param.getCloseCallBack() != null) {
            parent.fireClosed(param.getCloseCallBack(), returnData);
        }
    }

    /**
     * An empty body: the platform pushes the given view's pending actions to the client, while
     * here nothing is sent and nothing is recorded.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void addCustomControls(String... keys) {
        for (String k : keys) {
            customControls.add(k.toLowerCase());
        }
    }

    /** The host offers no view services (form rules and the like). */
    @Override
    public <T> T getService(Class<T> serviceType) {
        return null;
    }

    /**
     * Only the id is kept: the delay is ignored and no plug-in's clientCallBack event is ever
     * raised, whereas the platform raises it once the given milliseconds have passed.
     */
    @Override
    public void addClientCallBack(String id, int milliseconds) {
        clientCallBacks.add(id);
    }

    // ---- acts of the user ----

    void fireClosed(CloseCallBack cb, Object data) {
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, cb.getActionId(), data);
        if (cb.getController() instanceof IFormPlugin) {
            ((IFormPlugin) cb.getController()).closedCallBack(evt);
        } else {
            new ArrayList<>(plugins).forEach(p -> p.closedCallBack(evt));
        }
    }

    /** The last form shown. */
    public FormShowParameter lastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    /** Closes the last child form that has a close callback, handing back the data it returns. */
    public void closeChild(Object data) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            CloseCallBack cb = shownForms.get(i).getCloseCallBack();
            if (cb != null) {
                fireClosed(cb, data);
                return;
            }
        }
        throw new IllegalStateException("No child form with a close callback is open");
    }

    /** Answers the last confirm that has a callback. */
    public void answer(MessageBoxResult result) {
        for (int i = confirms.size() - 1; i >= 0; i--) {
            ConfirmCallBackListener cb = confirms.get(i).callBack;
            if (cb != null) {
                MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, cb.getCallBackId(), result);
                if (cb.getPlugin() != null) {
                    cb.getPlugin().confirmCallBack(evt);
                } else {
                    new ArrayList<>(plugins).forEach(p -> p.confirmCallBack(evt));
                }
                return;
            }
        }
        throw new IllegalStateException("No confirm with a callback is shown");
    }

    /** Sets a value as the user would type it (raises propertyChanged). */
    public HostView setValue(String key, Object value) {
        model.setValue(key, value);
        return this;
    }

    public HostView setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        model.setValue(key, value, row);
        return this;
    }

    private String entryOf(String key) {
        for (Map.Entry<String, EntityType> e : model.getDataEntityType().getAllEntities().entrySet()) {
            if (e.getValue().getProperty(key) != null && model.getDataEntityType().getProperty(key) == null) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Selects rows of an entry grid, as the user ticks them. */
    public HostView selectRows(String entryKey, int... rows) {
        ((EntryGrid) getControl(entryKey)).selectRows(rows);
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entryKey, rows[rows.length - 1]);
        }
        return this;
    }

    /** Clicks a row of an entry grid: the row is selected, as the platform's grids do. */
    public HostView clickRow(String entryKey, int row) {
        EntryGrid grid = getControl(entryKey);
        grid.selectRows(row);
        model.setEntryCurrentRowIndex(entryKey, row);
        RowClickEvent evt = new RowClickEvent(grid, row);
        for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
            l.entryRowClick(evt);
        }
        return this;
    }

    /** Clicks a hyperlink cell of an entry grid. */
    public HostView clickLink(String entryKey, String fieldKey, int row) {
        EntryGrid grid = getControl(entryKey);
        HyperLinkClickEvent evt = new HyperLinkClickEvent(grid, fieldKey, row);
        for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperLinkListeners())) {
            l.hyperLinkClick(evt);
        }
        return this;
    }

    /** Shows another page of an entry grid that binds its own rows (page index from 1). */
    public HostView showPage(String entryKey, int pageIndex) {
        EntryGrid grid = getControl(entryKey);
        grid.getEntryState().setCurrentPageIndex(pageIndex);
        bindGrid(grid);
        return this;
    }

    /** Presses enter in a search box with the text and the fields searched ({"fieldName": [...], "value": [...]}). */
    public HostView searchEnter(String searchKey, String text, List<Map<String, Object>> searchFields) {
        Search search = getControl(searchKey);
        SearchEnterEvent evt = new SearchEnterEvent(search, text, searchFields);
        for (SearchEnterListener l : new ArrayList<>(search.getEnterListeners())) {
            l.search(evt);
        }
        return this;
    }

    /** Clicks a node of a tree view of the form: the node gets the focus and the tree's click listeners run. */
    public HostView clickTreeNode(String treeKey, String nodeId) {
        TreeView tree = getControl(treeKey);
        tree.getTreeState().setFocusNodeId(nodeId);
        TreeNodeEvent evt = new TreeNodeEvent(tree, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(tree.getTreeNodeClickListeners())) {
            l.treeNodeClick(evt);
        }
        return this;
    }

    /** Uploads a file through a toolbar: its bytes go to the temporary file cache and the toolbar's upload listeners get the URL. */
    public HostView upload(String toolbarKey, String fileName, byte[] content) {
        Toolbar bar = getControl(toolbarKey);
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, content, 7200);
        UploadEvent evt = new UploadEvent(bar, new Object[] {url});
        for (UploadListener l : new ArrayList<>(bar.getUploadListeners())) {
            l.upload(evt);
        }
        return this;
    }

    /** Clicks a cell of an entry grid. */
    public HostView clickCell(String entryKey, String fieldKey, int row) {
        EntryGrid grid = getControl(entryKey);
        model.setEntryCurrentRowIndex(entryKey, row);
        CellClickEvent evt = new CellClickEvent(grid, fieldKey, row);
        for (CellClickListener l : new ArrayList<>(grid.getCellClickListeners())) {
            l.cellClick(evt);
        }
        return this;
    }

    /** Picks rows in the selection list of a basedata field (afterF7Select with the rows picked). */
    public HostView pickF7(String fieldKey, int row, ListSelectedRowCollection picked) {
        BasedataEdit edit = getControl(fieldKey);
        String entry = entryOf(fieldKey);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        AfterF7SelectEvent evt = new AfterF7SelectEvent(edit, picked, null);
        for (AfterF7SelectListener l : new ArrayList<>(edit.getAfterF7SelectListeners())) {
            l.afterF7Select(evt);
        }
        return this;
    }

    /** Types into a rich text editor. */
    public HostView typeText(String editorKey, String text) {
        ((RichTextEditor) getControl(editorKey)).setText(text);
        return this;
    }

    /** Clicks a toolbar item; runs the item's operation afterwards when one is bound to it. */
    public HostView clickItem(String toolbarKey, String itemKey, String opKey) {
        Toolbar bar = getControl(toolbarKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(bar, itemKey, opKey);
        for (ItemClickListener l : new ArrayList<>(bar.getItemClickListeners())) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return this;
        }
        ItemClickEvent click = new ItemClickEvent(bar, itemKey, opKey);
        for (ItemClickListener l : new ArrayList<>(bar.getItemClickListeners())) {
            l.itemClick(click);
        }
        if (opKey != null) {
            invokeOperation(opKey);
        }
        return this;
    }

    /** Clicks a button or other control. */
    public HostView click(String key) {
        Control c = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.beforeClick(before);
        }
        if (!before.isCancel()) {
            for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
                l.click(new EventObject(c));
            }
        }
        return this;
    }

    /** Opens the selection list of a basedata field by click, as the platform would show it. */
    public BeforeF7SelectEvent openF7(String fieldKey, int row) {
        return openF7(fieldKey, row, "click");
    }

    public BeforeF7SelectEvent openF7(String fieldKey, int row, String sourceMethod) {
        FieldEdit edit = getControl(fieldKey);
        DynamicProperty p = (DynamicProperty) model.getProperty(fieldKey);
        String entry = entryOf(fieldKey);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(p.getRefEntity());
        list.setLookUp(true);
        list.setMultiSelect("mulbasedata".equals(p.getKind()));
        list.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, row, p, list, sourceMethod);
        for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) edit).getBeforeF7SelectListeners())) {
            l.beforeF7Select(evt);
        }
        if (!evt.isCancel()) {
            showForm(list);
        }
        return evt;
    }

    /**
     * Types text into a basedata field's fuzzy search: the field's selection filters (beforeF7Select and the
     * editor's own filter) with number or name like the text; the rows found (maps of id, number, name) go
     * through the fuzzy search listeners and are returned as shown. A cancelled selection finds nothing.
     */
    public List<Object> fuzzySearch(String fieldKey, int row, String text) {
        BeforeF7SelectEvent evt = openF7Silently(fieldKey, row);
        List<Object> found = new ArrayList<>();
        if (evt.isCancel()) {
            return found;
        }
        ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        BasedataEdit edit = getControl(fieldKey);
        if (edit.getQFilter() != null) {
            filters.add(edit.getQFilter());
        }
        filters.add(new QFilter("number", "like", "%" + text + "%").or("name", "like", "%" + text + "%"));
        for (DynamicObject o : Query.load(list.getBillFormId(), filters.toArray(new QFilter[0]), "number", -1)) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", o.getPkValue());
            r.put("number", o.getString("number"));
            r.put("name", o.getString("name"));
            found.add(r);
        }
        BasedataFuzzySearchEvent fe = new BasedataFuzzySearchEvent(edit, found);
        for (BasedataFuzzySearchListener l : new ArrayList<>(edit.getBasedataFuzzySearchListeners())) {
            l.handleData(fe);
        }
        return found;
    }

    private BeforeF7SelectEvent openF7Silently(String fieldKey, int row) {
        int shown = shownForms.size();
        BeforeF7SelectEvent evt = openF7(fieldKey, row, "getLookUpList");
        while (shownForms.size() > shown) {
            shownForms.remove(shownForms.size() - 1);
        }
        return evt;
    }

    /** Imports one row into this new form: beforeImportData, the values written, afterImportData. */
    public HostView importRow(Map<String, Object> source) {
        BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(this, source);
        lastImport = before;
        plugins.forEach(p -> p.beforeImportData(before));
        if (!before.isCancel()) {
            model.beginInit();
            for (Map.Entry<String, Object> e : source.entrySet()) {
                if (model.getProperty(e.getKey()) != null) {
                    model.setValue(e.getKey(), importValue((DynamicProperty) model.getProperty(e.getKey()), e.getValue()));
                }
            }
            model.endInit();
            ImportDataEventArgs after = new ImportDataEventArgs(this, source);
            plugins.forEach(p -> p.afterImportData(after));
        }
        return this;
    }

    /**
     * A value as the import gives it: basedata as a map of its number or billno (looked up), an entry as a list of row
     * maps, a date as yyyy-MM-dd text.
     */
    @SuppressWarnings("unchecked")
    private static Object importValue(DynamicProperty p, Object value) {
        if (p.isBasedata() && value instanceof Map) {
            Map<String, Object> ref = (Map<String, Object>) value;
            String key = ref.containsKey("number") ? "number" : "billno";
            List<DynamicObject> found = Query.load(p.getRefEntity(), new QFilter[] {new QFilter(key, "=", ref.get(key))}, null, 1);
            return found.isEmpty() ? null : found.get(0);
        }
        if (p.isEntry() && value instanceof List) {
            List<DynamicObject> rows = new ArrayList<>();
            for (Map<String, Object> source : (List<Map<String, Object>>) value) {
                DynamicObject row = new DynamicObject(p.getItemType());
                for (Map.Entry<String, Object> e : source.entrySet()) {
                    DynamicProperty rp = p.getItemType().getProperty(e.getKey());
                    if (rp != null) {
                        row.set(e.getKey(), importValue(rp, e.getValue()));
                    }
                }
                rows.add(row);
            }
            return rows;
        }
        if ("date".equals(p.getKind()) && value instanceof String) {
            return Date.from(LocalDate.parse((String) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        return value;
    }
}

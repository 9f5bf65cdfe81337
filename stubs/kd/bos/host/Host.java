// The stand-in host's entry: does the platform's part for the plug-ins. It signs a user in, records
// permission grants and apps, opens forms with their plug-ins (a new or stored bill, a dynamic form, a
// child form shown by another), imports rows, and shows which rows a list or F7 would list.
package kd.bos.host;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;

public final class Host {
    private Host() {
    }

    /** Empties the store, grants, caches and the signed-in user. */
    public static void reset() {
        Store.clear();
        Grants.clear();
        PageCache.clearAll();
        RequestContext.set(new RequestContext());
    }

    public static void signIn(long userId, String userName, long orgId) {
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(userId);
        ctx.setUserName(userName);
        ctx.setOrgId(orgId);
        RequestContext.set(ctx);
    }

    /** Grants a permission item on an entity of an app; orgId null for every org. */
    public static void grant(long userId, Long orgId, String appId, String entity, String permItem) {
        Grants.add(userId, orgId, appId, entity, permItem);
    }

    public static void registerApp(String number, String id) {
        AppMetadataCache.register(number, id);
    }

    /** Opens a bill: a stored one by pk (null or 0 for a new one) with its custom parameters. */
    public static HostView openBill(String formId, Object pk, Map<String, Object> customParams, IFormPlugin... plugins) {
        return openBill(null, formId, pk, customParams, plugins);
    }

    /** Opens a bill from a parent view (a list or another form), as the parent would show it. */
    public static HostView openBill(HostView parent, String formId, Object pk, Map<String, Object> customParams, IFormPlugin... plugins) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        boolean stored = pk != null && DynamicObject.toLong(pk) != 0L;
        p.setStatus(stored ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        p.setBillStatus(stored ? BillOperationStatus.EDIT : BillOperationStatus.ADDNEW);
        p.setCustomParams(customParams);
        return open(p, parent, plugins);
    }

    /** Opens a dynamic form with its custom parameters. */
    public static HostView openForm(String formId, Map<String, Object> customParams, IFormPlugin... plugins) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(customParams);
        return open(p, null, plugins);
    }

    /** Opens the list of an entity with its plug-ins (a tree list when the entity's list has a tree field). */
    public static HostListView openList(String entity, Map<String, Object> customParams, IFormPlugin... plugins) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(entity);
        p.setBillFormId(entity);
        p.setCustomParams(customParams);
        return (HostListView) open(p, null, plugins);
    }

    /** Opens a form as shown by a parent view (its show parameter, close callback and parent link). */
    public static HostView open(FormShowParameter p, HostView parent, IFormPlugin... plugins) {
        if (p instanceof ListShowParameter && !((ListShowParameter) p).isLookUp()) {
            ListShowParameter list = (ListShowParameter) p;
            if (list.getFormId() == null || !list.getFormId().equals(list.getBillFormId())) {
                list.setFormId(list.getBillFormId());
            }
            return new HostListView(list, parent).open(plugins);
        }
        return new HostView(p, parent).open(plugins);
    }

    /** Creates a new bill by import: the form opens flagged as an import, then the row is written. */
    public static HostView importData(String formId, Map<String, Object> row, IFormPlugin... plugins) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        HostView v = new HostView(p, null);
        v.importing = true;
        v.open(plugins);
        return v.importRow(row);
    }

    /** The rows a list or F7 shown with this parameter would list. */
    public static List<DynamicObject> listRows(ListShowParameter p) {
        return Query.load(p.getBillFormId(), p.getListFilterParameter().all().toArray(new QFilter[0]), null, -1);
    }
}

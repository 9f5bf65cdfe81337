/*
 * Drives the product-pool list plugin over products that each have one pool entry. product() saves
 * a product and its pool, and can also link a protocol on both the pool and the entry row. The
 * tests then open the list, select a row and invoke upload, download, adjprice or relateprotocol,
 * checking the request forms that open and the messages shown. Behaviour follows the mall version:
 * while the newmalversion system parameter exists the new branch applies, and oldMall() deletes it
 * so that later opens in the same test take the old branch. assertRequest holds the shape shared
 * by every request form.
 */
package kd.scm.ent.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.ent.TestData;

class EntProdManageProdPoolListTest {
    private TestData d;
    /** An effective, audited protocol of the supplier. */
    private DynamicObject protocol;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        // The protocol is effective (protocolstatus B) and audited, and both parties are set. This
        // is what makes the download test ask first and the relate test find an overlap.
        protocol = TestData.save("ent_protocol", "billno", "XY1", "protocolname", "Stationery", "protocolstatus", "B", "billstatus", "C",
            "org", d.purOrg.getPkValue(), "partyb", d.supplier.getPkValue());
    }

    /** A product of the supplier (status) with one pool entry: the pool's mall status and protocol (or null). */
    private DynamicObject product(String number, String status, String mallStatus, DynamicObject protocol) {
        DynamicObject prod = TestData.save("ent_prodmanage", "number", number, "name", number, "status", status, "supplier", d.supplier.getPkValue());
        // The pool must be saved before the entry row can point at its id. Its audit org is the
        // purchasing org.
        DynamicObject pool = TestData.save("ent_prodpool", "goods", prod.getPkValue(), "mallstatus", mallStatus, "auditorg", d.purOrg.getPkValue());
        DynamicObject row = prod.getDynamicObjectCollection("protocolentry").addNew();
        row.set("prodpool", pool.getPkValue());
        // When a protocol is given, the pool is saved a second time so that both the pool and the
        // entry row carry it.
        if (protocol != null) {
            pool.set("protocol", protocol.getPkValue());
            TestData.save(pool);
            row.set("protocol", protocol.getPkValue());
        }
        // The product is saved last so that its new entry row and links are stored.
        return TestData.save(prod);
    }

    private static long poolOf(DynamicObject prod) {
        // Reads the raw prodpool_id column of the first protocol entry; product() always gives
        // each product exactly one entry.
        return prod.getDynamicObjectCollection("protocolentry").get(0).getLong("prodpool_id");
    }

    private HostListView open(Map<String, Object> params) {
        return Host.openList("ent_prodmanage", params, new EntProdManageProdPoolList());
    }

    private HostListView openSelecting(DynamicObject prod) {
        HostListView v = open(null);
        // select returns the view itself, which lets callers chain the next call.
        return v.select(v.indexOf(prod.getPkValue()));
    }

    private static ListColumn column(HostListView v, String key) {
        for (IListColumn c : v.columns) {
            if (key.equals(c.getListFieldKey())) {
                return (ListColumn) c;
            }
        }
        // A missing key fails the test here rather than giving a null column to the caller.
        throw new AssertionError("no column " + key);
    }

    private static List<String> names(List<FilterColumn> filters) {
        return filters.stream().map(FilterColumn::getFieldName).collect(Collectors.toList());
    }

    private static void oldMall() {
        // Nothing restores the parameter, so the old branch holds for every view opened later in
        // the same test.
        DeleteServiceHelper.delete("bos_sysctrlparam", new QFilter("key", "=", "newmalversion").toArray());
    }

    private static void assertRequest(FormShowParameter shown, String formId) {
        assertEquals(formId, shown.getFormId());
        assertEquals(OperationStatus.ADDNEW, ((BillShowParameter) shown).getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }

    @Test
    void ppl1ColumnsFiltersAndToolbarFollowTheMallVersion() {
        // hideFields is a JSON array of list field keys.
        HostListView v = open(Map.of("hideFields", "[\"name\"]"));
        // In the new mall, name is hidden as asked, barcode is shown and number is pinned.
        // mallstatus is offered in neither filter list, and the relate-protocol button is left
        // untouched, so its visibility reads null.
        assertEquals(0, column(v, "name").getVisible());
        assertEquals(1, column(v, "barcode").getVisible());
        assertTrue(column(v, "number").isFixed());
        assertFalse(names(v.commonFilterColumns).contains("mallstatus"));
        assertFalse(names(v.schemeFilterColumns).contains("mallstatus"));
        assertNull(v.isVisible("tblrelateprotocol"));

        oldMall();
        v = open(Map.of("hideFields", "[\"name\"]"));
        // In the old mall the same hideFields leaves name visible. Barcode is hidden and number
        // unpinned, mallstatus becomes a common filter, and three toolbar items are hidden.
        assertEquals(1, column(v, "name").getVisible());
        assertEquals(0, column(v, "barcode").getVisible());
        assertFalse(column(v, "number").isFixed());
        assertTrue(names(v.commonFilterColumns).contains("mallstatus"));
        assertFalse(names(v.schemeFilterColumns).contains("barcode"));
        assertEquals(Boolean.FALSE, v.isVisible("tblrelateprotocol"));
        assertEquals(Boolean.FALSE, v.isVisible("tblimportimage"));
        assertEquals(Boolean.FALSE, v.isVisible("bar_infochange"));
    }

    @Test
    void ppl2OrgFilterOpensThePurchaseOrgPicker() {
        HostListView v = open(null);
        // As in the change list, the default F7 is cancelled and the plugin's own modal
        // purchase-org picker is shown.
        assertTrue(v.openFilterF7("org", "bos_org").isCancel());
        FormShowParameter picker = v.lastShownForm();
        assertEquals("ent_orgselect", picker.getFormId());
        assertEquals("purorg", picker.getCustomParam("orgType"));
        assertEquals("orgclose", picker.getCloseCallBack().getActionId());
        assertEquals(ShowType.Modal, picker.getOpenStyle().getShowType());
    }

    @Test
    void ppl3UploadOpensTheListingRequestForAuditedProducts() {
        DynamicObject draft = product("P0", "A", "C", null);
        HostListView v = openSelecting(draft);
        // Product status A blocks the upload with a notice, and no form opens.
        assertFalse(v.invokeOperation("upload").isSuccess());
        assertEquals("商品还未审核，不允许上架。", v.notices.get(0).text);
        assertTrue(v.shownForms.isEmpty());

        DynamicObject prod = product("P1", "C", "C", null);
        v = openSelecting(prod);
        assertTrue(v.invokeOperation("upload").isSuccess());
        FormShowParameter shown = v.lastShownForm();
        assertRequest(shown, "ent_prodrequest");
        // allProd and prodPoolIds are passed as strings of the ids, while supplier is passed as
        // the pk value itself.
        assertEquals(prod.getString("id"), shown.getCustomParam("allProd"));
        assertEquals(String.valueOf(poolOf(prod)), shown.getCustomParam("prodPoolIds"));
        assertEquals(d.supplier.getPkValue(), shown.getCustomParam("supplier"));
    }

    @Test
    void ppl4DownloadUnderAnEffectiveProtocolAsksFirst() {
        DynamicObject prod = product("P2", "C", "A", protocol);
        HostListView v = openSelecting(prod);
        // The operation reports failure while the question is pending; the request form opens only
        // after the answer Yes.
        assertFalse(v.invokeOperation("download").isSuccess());
        assertEquals("部分商品关联的协议生效中，下架后无法搜到商品，确定要下架商品吗？", v.confirms.get(0).text);
        v.answer(MessageBoxResult.Yes);
        FormShowParameter shown = v.lastShownForm();
        assertRequest(shown, "ent_prodrequest");
        // biztype "download" marks the request as a delisting.
        assertEquals("download", shown.getCustomParam("biztype"));
        assertEquals(prod.getString("id"), shown.getCustomParam("allProd"));
        assertEquals(String.valueOf(poolOf(prod)), shown.getCustomParam("prodPoolIds"));
        assertEquals(d.supplier.getPkValue(), shown.getCustomParam("supplier"));

        oldMall();
        // After oldMall, the same Yes answer opens no new form, so the count stays at 1, and a
        // success notice is shown instead.
        v.answer(MessageBoxResult.Yes);
        assertEquals(1, v.shownForms.size());
        assertEquals("下架成功", v.notices.get(0).text);
    }

    @Test
    void ppl5AdjustPriceOpensThePriceRequestUnlessOneIsPending() {
        DynamicObject prod = product("P3", "C", "A", null);
        HostListView v = openSelecting(prod);
        // With no pending price request, the form opens with prodPoolIdSet written as a bracketed
        // list, for example "[id]".
        v.invokeOperation("adjprice");
        FormShowParameter shown = v.lastShownForm();
        assertRequest(shown, "ent_pricerequest");
        assertEquals("[" + poolOf(prod) + "]", shown.getCustomParam("prodPoolIdSet"));
        assertEquals(d.supplier.getPkValue(), shown.getCustomParam("supplier"));

        DynamicObject pending = BusinessDataServiceHelper.newDynamicObject("ent_pricerequest");
        // A price request with cfmstatus A, pointing at this pool and product, counts as pending.
        pending.set("cfmstatus", "A");
        pending.getDynamicObjectCollection("entryentity").addNew().set("prodpool", poolOf(prod));
        pending.getDynamicObjectCollection("entryentity").get(0).set("goods", prod.getPkValue());
        TestData.save(pending);
        assertFalse(v.invokeOperation("adjprice").isSuccess());
        assertEquals("所选商品不符合规则。", v.messages.get(0).text);
        // The detail names each blocked product by number followed by a newline. The shown form
        // count stays at 1 from the earlier call.
        assertEquals("商品“P3”有待审批的调价申请，不能再次提起调价申请。\n", v.messages.get(0).detail);
        assertEquals(1, v.shownForms.size());
    }

    @Test
    void ppl6RelateProtocolPicksAListFreeProtocolThenOpensTheRequest() {
        // XY2 has no material rows. Its org row is added through pmm_protocol on the same id,
        // giving it the purchasing org.
        DynamicObject listFree = TestData.save("ent_priceprotocol_bd", "billno", "XY2", "protocolstatus", "A", "billstatus", "C",
            "confirmstatus", "C", "partyb", d.supplier.getPkValue());
        DynamicObject orgs = BusinessDataServiceHelper.loadSingle(listFree.getPkValue(), "pmm_protocol");
        orgs.getDynamicObjectCollection("entryentity").addNew().set("orgname", d.purOrg.getPkValue());
        TestData.save(orgs);
        // XY3 carries a material row, and the picker below must leave it out.
        DynamicObject withList = BusinessDataServiceHelper.newDynamicObject("ent_priceprotocol_bd");
        withList.set("billno", "XY3");
        withList.set("protocolstatus", "A");
        withList.set("billstatus", "C");
        withList.set("confirmstatus", "C");
        withList.set("partyb", d.supplier.getPkValue());
        withList.getDynamicObjectCollection("entryentity").addNew().set("materialname", "Ink");
        TestData.save(withList);
        DynamicObject prod = product("P4", "C", "B", null);
        // P6 is linked to the effective protocol, and its pool is given the purchasing org, so
        // relating it later reports overlapping validity.
        DynamicObject bound = product("P6", "C", "B", protocol);
        DynamicObject pool = BusinessDataServiceHelper.loadSingle(poolOf(bound), "ent_prodpool");
        pool.getDynamicObjectCollection("entryentity").addNew().set("orgname", d.purOrg.getPkValue());
        TestData.save(pool);
        HostListView v = openSelecting(prod);
        v.invokeOperation("relateprotocol");
        // Without query permission on ent_protocol, the operation stops with a notice and no
        // question.
        assertEquals("无“协议查询”的“查询”权限，请联系管理员。", v.notices.get(0).text);

        // Grants the permission item, passed as given, on ent_protocol in the app with no org, so
        // the next call gets past the check.
        Host.grant(d.user.getLong("id"), null, TestData.ENT_APP, "ent_protocol", "47150e89000000ac");
        v.invokeOperation("relateprotocol");
        // Mall status B leads to the question about a product set as non-protocol before the
        // picker opens.
        assertEquals("该商品已设置为非协议商品，关联协议则更新价格及适用组织范围，确认要关联吗？", v.confirms.get(0).text);
        v.answer(MessageBoxResult.Yes);
        ListShowParameter f7 = (ListShowParameter) v.lastShownForm();
        assertEquals("ent_priceprotocol_bd", f7.getBillFormId());
        assertFalse(f7.isMultiSelect());
        assertEquals("openProtocolF7CallBack", f7.getCloseCallBack().getActionId());
        // Only XY2 is offered; XY3, which has a material row, is not listed.
        assertEquals(Arrays.asList(listFree.getPkValue()),
            Host.listRows(f7).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));

        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(listFree.getPkValue()));
        // Closing the single-select picker with one row opens the listing request carrying the
        // picked protocol id.
        v.closeChild(picked);
        FormShowParameter shown = v.lastShownForm();
        assertRequest(shown, "ent_prodrequest");
        assertEquals(prod.getString("id"), shown.getCustomParam("allProd"));
        assertEquals(d.supplier.getPkValue(), shown.getCustomParam("supplier"));
        assertEquals(listFree.getPkValue(), shown.getCustomParam("protocolId"));

        // For the product bound to the effective protocol, picking XY2 ends in the overlap message
        // rather than a request form.
        v.select(v.indexOf(bound.getPkValue())).invokeOperation("relateprotocol");
        v.closeChild(picked);
        assertEquals("部分商品的协议有效期存在交叉，无法提交，请查看详情。", v.messages.get(0).text);
    }

    @Test
    void ppl7ProtocolNameOpensTheProtocol() {
        DynamicObject prod = product("P5", "C", "A", protocol);
        HostListView v = open(null);
        // Clicking the protocol name link opens exactly one form, the protocol bill in view
        // status.
        v.clickLink("protocol_protocolname", v.indexOf(prod.getPkValue()));
        BillShowParameter shown = (BillShowParameter) v.lastShownForm();
        assertEquals(1, v.shownForms.size());
        assertEquals("ent_protocol", shown.getFormId());
        assertEquals(protocol.getPkValue(), shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }
}

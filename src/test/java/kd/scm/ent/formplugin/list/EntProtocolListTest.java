/*
 * Tests the protocol list plug-in as a supplier user sees it. It covers which protocols are
 * listed, the checks the protocolgood and unconfirm operations run, and that the rejectreason
 * close and the confirm operation reload the list. setUp saves three protocols and opens the list
 * once into v, so each test starts with only XY1 showing; XY2 (bill status "A") and XY3 (another
 * partner) must be filtered out. The request helper saves a listing request tied to XY1 with a
 * chosen confirm status, which the operation checks read when they run.
 */
package kd.scm.ent.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.ent.TestData;

class EntProtocolListTest {
    private TestData d;
    private DynamicObject protocol;
    private DynamicObject pen;
    private DynamicObject ink;
    private HostListView v;

    /** A confirmed protocol of the user's partner with the pen twice and the ink on one plan, plus a draft and a foreign one. */
    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        DynamicObject plan = TestData.save("pmm_purchaseplan", "number", "PL1");
        pen = TestData.save("bd_material", "number", "M1", "name", "Pen");
        ink = TestData.save("bd_material", "number", "M2", "name", "Ink");
        protocol = BusinessDataServiceHelper.newDynamicObject("ent_protocol");
        protocol.set("billno", "XY1");
        protocol.set("billstatus", "C");
        protocol.set("issrm", "1");
        protocol.set("protocolstatus", "B");
        protocol.set("confirmstatus", "C");
        protocol.set("bizpartner", d.bizPartner.getPkValue());
        protocol.set("partyb", d.supplier.getPkValue());
        // The pen is added twice and the ink once, all on one plan. This lets ptl3 check that
        // three entries yield only two material ids and two mapping keys.
        for (DynamicObject m : new DynamicObject[] {pen, pen, ink}) {
            DynamicObject r = protocol.getDynamicObjectCollection("entryentity").addNew();
            r.set("material", m.getPkValue());
            r.set("materialname", m.getString("name"));
            r.set("purplanid", plan.getPkValue());
        }
        TestData.save(protocol);
        TestData.save("ent_protocol", "billno", "XY2", "billstatus", "A", "issrm", "1", "bizpartner", d.bizPartner.getPkValue());
        DynamicObject other = TestData.save("bd_bizpartner", "number", "bp2", "name", "Other");
        TestData.save("ent_protocol", "billno", "XY3", "billstatus", "C", "issrm", "1", "bizpartner", other.getPkValue());
        // The list is opened after every save, so its first load holds the fixture. Rows saved
        // later show up only after an operation or a child close reloads the list, which ptl5 and
        // ptl6 rely on.
        v = Host.openList("ent_protocol", null, new EntProtocolList());
    }

    /**
     * Saves an ent_prodrequest for XY1 with business type "1". The cfmstatus passed in decides
     * whether protocolgood and unconfirm are refused in ptl3 and ptl4.
     */
    private DynamicObject request(String cfmstatus) {
        return TestData.save("ent_prodrequest", "protocolid", protocol.getPkValue(), "cfmstatus", cfmstatus, "biztype", "1");
    }

    @Test
    void ptl1ListsTheUsersConfirmedSrmProtocols() {
        assertEquals(1, v.rows.size());
        assertEquals("XY1", v.rows.get(0).getString("billno"));
    }

    @Test
    void ptl2OneProtocolAtATime() {
        // No row is selected, so protocolgood must fail with the tip to pick exactly one bill, and
        // no form may open.
        assertFalse(v.invokeOperation("protocolgood").isSuccess());
        assertEquals("tip: 有且只能选择一张单据操作。", v.notices.get(0).toString());
        assertTrue(v.shownForms.isEmpty());
    }

    @Test
    void ptl3ProtocolGoodsOpenTheListingRequest() {
        v.select(0);
        // A request in status "E" blocks protocolgood with the already-in-listing error. Saving
        // the same request as "C" lets the operation pass, so of these two values only "E" blocks.
        DynamicObject req = request("E");
        assertFalse(v.invokeOperation("protocolgood").isSuccess());
        assertEquals("error: 该协议关联的商品正在上架申请中，不支持重复关联商品。", v.notices.get(0).toString());

        req.set("cfmstatus", "C");
        TestData.save(req);
        assertTrue(v.invokeOperation("protocolgood").isSuccess());
        BillShowParameter p = (BillShowParameter) v.lastShownForm();
        assertEquals("ent_prodrequest", p.getFormId());
        assertEquals(OperationStatus.ADDNEW, p.getStatus());
        assertEquals(protocol.getPkValue(), p.getCustomParam("protocolId"));
        // The expected value joins the ids with commas in entry order with the repeat dropped:
        // entries pen, pen, ink give the pen's id, then the ink's.
        assertEquals(pen.getString("id") + "," + ink.getString("id"), p.getCustomParam("materialIds"));
        assertEquals(d.supplier.getPkValue(), p.getCustomParam("supplier"));
        Map<?, ?> mapping = JSON.parseObject((String) p.getCustomParam("entrymapping"));
        // entrymapping is a JSON object with two keys for the three entries, the same count as the
        // distinct materials.
        assertEquals(2, mapping.size());
    }

    @Test
    void ptl4UnconfirmRefusedOnceUsed() {
        v.select(0);
        // A request in status "B" blocks unconfirm. After it is deleted, a product pool record
        // pointing at XY1 blocks it with a different error, so each link is checked on its own.
        DynamicObject req = request("B");
        assertFalse(v.invokeOperation("unconfirm").isSuccess());
        assertEquals("error: 协议已关联上架申请，不允许撤销确认。", v.notices.get(0).toString());

        DeleteServiceHelper.delete(req.getDataEntityType(), new Object[] {req.getPkValue()});
        TestData.save("ent_prodpool", "protocol", protocol.getPkValue());
        assertFalse(v.invokeOperation("unconfirm").isSuccess());
        // notices keeps every notice the view has shown, so the second error sits at index 1.
        assertEquals("error: 已有商品关联该协议，不允许撤销确认。", v.notices.get(1).toString());
    }

    @Test
    void ptl5ReturnReasonFormRefreshesTheList() {
        // select returns the view, so the operation runs on the selected XY1 row.
        v.select(0).invokeOperation("rejectreason");
        BillShowParameter p = (BillShowParameter) v.lastShownForm();
        assertEquals("ent_reject", p.getFormId());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertEquals(OperationStatus.ADDNEW, p.getStatus());
        assertEquals(protocol.getPkValue(), p.getCustomParam("priceproid"));
        assertEquals("rejectresaon", p.getCloseCallBack().getActionId());

        // XY1 is moved to bill status "A" before the child closes. An empty list after closeChild
        // therefore shows that the close reloaded the rows from the store instead of keeping the
        // old ones.
        protocol.set("billstatus", "A");
        TestData.save(protocol);
        v.closeChild(null);
        assertTrue(v.rows.isEmpty());
    }

    @Test
    void ptl6ConfirmRefreshesTheList() {
        // XY4 is saved after the list was opened, so it appears only if confirming XY1 reloads the
        // list; the expected order is XY1, then XY4.
        TestData.save("ent_protocol", "billno", "XY4", "billstatus", "C", "issrm", "1", "bizpartner", d.bizPartner.getPkValue());
        assertTrue(v.select(0).invokeOperation("confirm").isSuccess());
        assertEquals(List.of("XY1", "XY4"), v.rows.stream().map(r -> r.getString("billno")).toList());
    }
}

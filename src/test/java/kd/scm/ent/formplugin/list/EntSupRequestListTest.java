/*
 * Tests the supplier entry request list plug-in. It lists only the requests of the user's partner
 * and refuses submit and new under several conditions, each with its own tip. A toolbar item
 * upgrades invoice type references on requests and mall orders, and the supplier link opens the
 * mall supplier form. setUp opens the list once into v, over one request of the user's partner and
 * one of another partner.
 */
package kd.scm.ent.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.ent.TestData;

class EntSupRequestListTest {
    private TestData d;
    private DynamicObject supplier;
    private DynamicObject draft;
    private HostListView v;

    /** A second supplier of the user's partner, not yet in the mall, with a draft request; a foreign request. */
    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        supplier = TestData.save("bd_supplier", "number", "s2", "name", "Supplier Two", "bizpartner", d.bizPartner.getPkValue(), "mallstatus", "A");
        // invoicetype "2" on this request is the input srl3 expects the upgrade to turn into the
        // asserted invoiceid reference.
        draft = TestData.save("ent_suprequest", "supplier", supplier.getPkValue(), "bizpartner", d.bizPartner.getPkValue(), "invoicetype", "2");
        DynamicObject other = TestData.save("bd_bizpartner", "number", "bp2", "name", "Other");
        TestData.save("ent_suprequest", "bizpartner", other.getPkValue(), "invoicetype", "4");
        v = Host.openList("ent_suprequest", null, new EntSupRequestList());
    }

    @Test
    void srl1ListsTheUsersRequests() {
        assertEquals(1, v.rows.size());
        assertEquals(draft.getPkValue(), v.rows.get(0).get("id"));
    }

    @Test
    void srl2OperationGates() {
        // With nothing selected, submit fails with the select-a-row tip.
        assertFalse(v.invokeOperation("submit").isSuccess());
        assertEquals("tip: 请选择一行数据再提交。", v.notices.get(0).toString());

        // A second request for the same supplier, with cfmstatus "A", is saved after the list
        // loaded. It blocks submit of the selected draft and also blocks new, each with a
        // different tip, at notice indexes 1 and 2.
        DynamicObject pending = TestData.save("ent_suprequest", "supplier", supplier.getPkValue(), "cfmstatus", "A");
        assertFalse(v.select(0).invokeOperation("submit").isSuccess());
        assertEquals("tip: 商家已发起过入驻申请。", v.notices.get(1).toString());
        assertFalse(v.invokeOperation("new").isSuccess());
        assertEquals("tip: 已有待审批或已同意的入驻申请，不允许再发起“入驻申请”。", v.notices.get(2).toString());

        // Once the pending request is deleted and the second supplier is at mall status "B", new
        // is still refused, now with the tip about managed suppliers.
        DeleteServiceHelper.delete(pending.getDataEntityType(), new Object[] {pending.getPkValue()});
        supplier.set("mallstatus", "B");
        TestData.save(supplier);
        assertFalse(v.invokeOperation("new").isSuccess());
        assertEquals("tip: 您管理的所有商家，均已入驻。/冻结/终止，不允许再提交“入驻申请”。", v.notices.get(3).toString());
        assertTrue(v.invokeOperation("modify").isSuccess());
        // A total of four notices means modify succeeded without adding one.
        assertEquals(4, v.notices.size());
    }

    @Test
    void srl3InvoiceDataUpgrade() {
        // The order is saved with invtype "3". One click of isinvoice must set the draft's
        // invoiceid and the order's malinvtype to the asserted ids and report success.
        DynamicObject order = TestData.save("mal_order", "billno", "O1", "invtype", "3");
        v.clickItem("toolbarap", "isinvoice", null);
        assertEquals(961639304377984000L, Store.load("ent_suprequest", draft.getPkValue()).get("invoiceid_id"));
        assertEquals(961634333825754112L, Store.load("mal_order", order.getPkValue()).get("malinvtype_id"));
        assertEquals("success: 数据已完成升级。", v.notices.get(0).toString());

        // After the order is changed to invtype "1" and isinvoice is clicked again, malinvtype_id
        // must still hold the id from the first click. Each click adds one success notice.
        order.set("invtype", "1");
        TestData.save(order);
        v.clickItem("toolbarap", "isinvoice", null);
        assertEquals(961634333825754112L, Store.load("mal_order", order.getPkValue()).get("malinvtype_id"));
        assertEquals(List.of("success: 数据已完成升级。", "success: 数据已完成升级。"), v.notices.stream().map(Object::toString).toList());
    }

    @Test
    void srl4SupplierLinkOpensTheMallSupplier() {
        // Clicking the link on row 0 of supplier_name must open adm_supplier for the request's
        // supplier in VIEW status, and no other form.
        v.clickLink("supplier_name", 0);
        BillShowParameter p = (BillShowParameter) v.lastShownForm();
        assertEquals("adm_supplier", p.getFormId());
        assertEquals(supplier.getPkValue(), p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        assertEquals(1, v.shownForms.size());
    }
}

/*
 * Tests EntPriceRequestList on ent_pricerequest bills. setUp saves one goods of the user's
 * supplier and a pool with mall status A, and links that pool through the goods' protocolentry.
 * The request helpers save a bill with one entry row for that goods and pool. Each test opens a
 * fresh list to check scope and the card filter, the protocol column against newmalversion, the
 * submit and resubmit guards, and the goods link.
 */
package kd.scm.ent.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxOptions;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.ent.TestData;

class EntPriceRequestListTest {
    private TestData d;
    private DynamicObject goods;
    /**
     * Pool with mall status A that every request row refers to. Resubmit fails once its status
     * changes, and submit fails once the goods' entry points at another pool.
     */
    private DynamicObject pool;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        goods = TestData.save("ent_prodmanage", "number", "P001", "name", "Pen", "supplier", d.supplier.getPkValue());
        pool = TestData.save("ent_prodpool", "goods", goods.getPkValue(), "mallstatus", "A");
        goods.getDynamicObjectCollection("protocolentry").addNew().set("prodpool", pool.getPkValue());
        TestData.save(goods);
    }

    /**
     * Saves the header first, then adds one entry row for the shared goods and pool and saves
     * again, returning the result of the second save.
     */
    private DynamicObject request(String billno, Object supplier, Object bizPartner, String cfmstatus) {
        DynamicObject r = TestData.save("ent_pricerequest", "billno", billno, "supplier", supplier, "bizpartner", bizPartner, "cfmstatus", cfmstatus);
        DynamicObject row = r.getDynamicObjectCollection("entryentity").addNew();
        row.set("goods", goods.getPkValue());
        row.set("prodpool", pool.getPkValue());
        return TestData.save(r);
    }

    /**
     * Shorthand for bill Q1 of the user's supplier and business partner.
     */
    private DynamicObject request(String cfmstatus) {
        return request("Q1", d.supplier.getPkValue(), d.bizPartner.getPkValue(), cfmstatus);
    }

    private HostListView open() {
        return Host.openList("ent_pricerequest", null, new EntPriceRequestList());
    }

    /**
     * Finds the column by its list field key and returns its visible flag, 1 or 0 in these tests.
     * A missing key fails the test.
     */
    private static int visibility(HostListView v, String key) {
        for (IListColumn c : v.columns) {
            if (key.equals(c.getListFieldKey())) {
                return ((ListColumn) c).getVisible();
            }
        }
        throw new AssertionError("no column " + key);
    }

    @Test
    void pql1ScopeAndCardFilter() {
        DynamicObject mine = request("A");
        DynamicObject otherPartner = TestData.save("bd_bizpartner", "number", "bp2", "name", "Other");
        DynamicObject other = TestData.save("bd_supplier", "number", "s2", "name", "Other", "bizpartner", otherPartner.getPkValue());
        // Q2 has another supplier but the user's partner, and Q3 has neither. Only Q1 is listed.
        request("Q2", other.getPkValue(), d.bizPartner.getPkValue(), "A");
        request("Q3", other.getPkValue(), otherPartner.getPkValue(), "A");
        EntPriceRequestList plugin = new EntPriceRequestList();
        HostListView v = Host.openList("ent_pricerequest", null, plugin);
        assertEquals(1, v.rows.size());
        assertEquals(mine.getPkValue(), v.rows.get(0).get("id"));
        List<Object> carded = new ArrayList<>();
        // Runs the plugin's custom filter alone as a query; it admits Q1 and Q2, so it is looser
        // than the list's row scope.
        QueryServiceHelper.query("ent_pricerequest", "billno", plugin.getCustomFilter().toArray()).forEach(r -> carded.add(r.getString("billno")));
        assertEquals(List.of("Q1", "Q2"), carded);
    }

    @Test
    void pql2OldMallHidesProtocolColumn() {
        assertEquals(1, visibility(open(), "prodpool.protocol.billno"));
        // Deleting the newmalversion parameter row hides the protocol column on the next open.
        DeleteServiceHelper.delete("bos_sysctrlparam", new QFilter("key", "=", "newmalversion").toArray());
        assertEquals(0, visibility(open(), "prodpool.protocol.billno"));
    }

    @Test
    void pql3SubmitGuard() {
        DynamicObject r = request("A");
        HostListView v = open();
        v.select(v.indexOf(r.getPkValue()));
        // The first submit passes with no confirm, because the goods' entry still points at the
        // request's pool.
        assertTrue(v.invokeOperation("submit").isSuccess());
        assertTrue(v.confirms.isEmpty());

        DynamicObject protocol = TestData.save("ent_protocol", "billno", "XY1");
        DynamicObject newPool = TestData.save("ent_prodpool", "goods", goods.getPkValue(), "mallstatus", "A", "protocol", protocol.getPkValue());
        DynamicObject entry = goods.getDynamicObjectCollection("protocolentry").get(0);
        // Pointing the goods' entry at a new pool with a protocol leaves the request's pool stale.
        // Submit then stops with an OK box whose detail lists P001 on its own line.
        entry.set("prodpool", newPool.getPkValue());
        entry.set("protocol", protocol.getPkValue());
        TestData.save(goods);
        assertFalse(v.invokeOperation("submit").isSuccess());
        assertEquals("部分商品已关联协议，数据已改变，请重新发起调价申请。", v.confirms.get(0).text);
        assertEquals("P001\n", v.confirms.get(0).detail);
        assertEquals(MessageBoxOptions.OK, v.confirms.get(0).options);
    }

    @Test
    void pql4ResubmitGuard() {
        DynamicObject r = request("A");
        HostListView v = open();
        // With no selection, resubmit gives a notice. A selected request in status A is also
        // refused; only status D passes below.
        assertFalse(v.invokeOperation("resubmit").isSuccess());
        assertEquals("请先选择一行数据。", v.notices.get(0).text);
        v.select(v.indexOf(r.getPkValue()));
        assertFalse(v.invokeOperation("resubmit").isSuccess());
        assertEquals("仅支持选择一条不同意的申请单重新提交申请。", v.notices.get(1).text);

        r.set("cfmstatus", "D");
        TestData.save(r);
        assertTrue(v.invokeOperation("resubmit").isSuccess());
        // Changing the pool's mall status to C blocks resubmit, and the message detail lists the
        // goods number.
        pool.set("mallstatus", "C");
        TestData.save(pool);
        assertFalse(v.invokeOperation("resubmit").isSuccess());
        assertEquals("商品明细中部分商品上架状态已变更/已关联协议，不支持重新申请，请手工新增调价申请单。", v.messages.get(0).text);
        assertEquals("P001\n", v.messages.get(0).detail);
    }

    @Test
    void pql5GoodsLinkOpensTheGoods() {
        DynamicObject r = request("A");
        HostListView v = open();
        // The goods_name link on the request row opens the goods in view status.
        v.clickLink("goods_name", v.indexOf(r.getPkValue()));
        assertEquals(1, v.shownForms.size());
        BillShowParameter shown = (BillShowParameter) v.lastShownForm();
        assertEquals("ent_prodmanage", shown.getFormId());
        assertEquals(goods.getPkValue(), shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
    }
}

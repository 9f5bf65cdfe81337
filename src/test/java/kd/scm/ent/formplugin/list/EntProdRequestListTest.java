/*
 * Tests the listing-request list plugin: its caption and protocol column under both mall versions,
 * row scoping and the card filter, the goods link, and resubmit. request() saves a request with
 * biztype "1" and then adds one goods entry and saves it again. oldMall() removes the
 * newmalversion parameter, so lists opened afterwards take the old branch. The resubmit test adds
 * a plugin that logs afterDoOperation keys, and opens the resulting copy with EntProdRequestEdit
 * to check that the page-cache flag is used up.
 */
package kd.scm.ent.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.bos.host.HostView;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.ent.TestData;
import kd.scm.ent.formplugin.edit.EntProdRequestEdit;

class EntProdRequestListTest {
    private TestData d;
    private DynamicObject goods;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        goods = TestData.save("ent_prodmanage", "number", "P001", "name", "Pen", "supplier", d.supplier.getPkValue());
    }

    private DynamicObject request(String billno, Object supplier, Object bizPartner, String platform, String cfmstatus) {
        DynamicObject r = TestData.save("ent_prodrequest", "billno", billno, "biztype", "1", "supplier", supplier,
            "bizpartner", bizPartner, "platform", platform, "cfmstatus", cfmstatus);
        // The entry is added after the first save and stored by the second one.
        r.getDynamicObjectCollection("entryentity").addNew().set("goods", goods.getPkValue());
        return TestData.save(r);
    }

    private HostListView open() {
        return Host.openList("ent_prodrequest", null, new EntProdRequestList());
    }

    private static void oldMall() {
        DeleteServiceHelper.delete("bos_sysctrlparam", new QFilter("key", "=", "newmalversion").toArray());
    }

    private static int visibility(HostListView v, String key) {
        for (IListColumn c : v.columns) {
            if (key.equals(c.getListFieldKey())) {
                return ((ListColumn) c).getVisible();
            }
        }
        throw new AssertionError("no column " + key);
    }

    @Test
    void prl1OldMallCaption() {
        // In the new mall the plugin leaves the caption unset.
        assertNull(open().getFormShowParameter().getCaption());
        oldMall();
        assertEquals("上架申请", open().getFormShowParameter().getCaption());
    }

    @Test
    void prl2OldMallHidesProtocolColumn() {
        // The protocol billno column is visible in the new mall and hidden in the old one.
        assertEquals(1, visibility(open(), "protocolid.billno"));
        oldMall();
        assertEquals(0, visibility(open(), "protocolid.billno"));
    }

    @Test
    void prl3ScopeAndCardFilter() {
        DynamicObject mine = request("R1", d.supplier.getPkValue(), d.bizPartner.getPkValue(), "self", "A");
        request("R2", d.supplier.getPkValue(), d.bizPartner.getPkValue(), "jd", "A");
        DynamicObject otherPartner = TestData.save("bd_bizpartner", "number", "bp2", "name", "Other");
        DynamicObject other = TestData.save("bd_supplier", "number", "s2", "name", "Other", "bizpartner", otherPartner.getPkValue());
        request("R3", other.getPkValue(), otherPartner.getPkValue(), "self", "A");
        EntProdRequestList plugin = new EntProdRequestList();
        HostListView v = Host.openList("ent_prodrequest", null, plugin);
        // Only R1 is listed: R2 belongs to the same supplier but has platform "jd", and R3 belongs
        // to another supplier.
        assertEquals(1, v.rows.size());
        assertEquals(mine.getPkValue(), v.rows.get(0).get("id"));
        List<Object> carded = new ArrayList<>();
        // The card filter from getCustomFilter keeps both of the supplier's requests whatever
        // their platform, and leaves out R3.
        QueryServiceHelper.query("ent_prodrequest", "billno", plugin.getCustomFilter().toArray()).forEach(r -> carded.add(r.getString("billno")));
        assertEquals(List.of("R1", "R2"), carded);
    }

    @Test
    void prl4GoodsLinkOpensTheGoods() {
        DynamicObject r = request("R1", d.supplier.getPkValue(), d.bizPartner.getPkValue(), "self", "A");
        HostListView v = open();
        v.clickLink("goods_name", v.indexOf(r.getPkValue()));
        assertEquals(1, v.shownForms.size());
        BillShowParameter shown = (BillShowParameter) v.lastShownForm();
        assertEquals("ent_prodmanage", shown.getFormId());
        assertEquals(goods.getPkValue(), shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
    }

    @Test
    void prl5Resubmit() {
        DynamicObject r = request("R1", d.supplier.getPkValue(), d.bizPartner.getPkValue(), "self", "D");
        List<String> ops = new ArrayList<>();
        HostListView v = Host.openList("ent_prodrequest", null, new EntProdRequestList(), new AbstractListPlugin() {
            @Override
            public void afterDoOperation(AfterDoOperationEventArgs e) {
                ops.add(e.getOperateKey());
            }
        });
        assertFalse(v.invokeOperation("resubmit").isSuccess());
        // With no row selected, the one-bill rule fires before any check on the goods.
        assertEquals("有且只能选择一张单据操作。", v.notices.get(0).text);

        // A pool of this goods with mallstatus A blocks the resubmit, and the detail lists the
        // goods number followed by a newline.
        DynamicObject pool = TestData.save("ent_prodpool", "goods", goods.getPkValue(), "mallstatus", "A");
        v.select(v.indexOf(r.getPkValue()));
        assertFalse(v.invokeOperation("resubmit").isSuccess());
        assertEquals("商品明细中部分商品已上架/已关联协议，不支持重新申请，请手工新增上架申请单。", v.messages.get(0).text);
        assertEquals("P001\n", v.messages.get(0).detail);
        // A blocked resubmit runs no operation, so the logging plugin records nothing.
        assertTrue(ops.isEmpty());

        pool.set("mallstatus", "C");
        TestData.save(pool);
        // The first row is marked with entryresult "1" and a second row for the same goods is
        // added, so the copy can be seen to keep only one row.
        r.getDynamicObjectCollection("entryentity").get(0).set("entryresult", "1");
        r.getDynamicObjectCollection("entryentity").addNew().set("goods", goods.getPkValue());
        TestData.save(r);
        assertTrue(v.invokeOperation("resubmit").isSuccess());
        // A successful resubmit leaves "true" under the key resubmit in the page cache for the
        // copy form.
        assertEquals("true", AppCache.get(v.getPageId()).get("resubmit", String.class));
        // The copy operation runs before resubmit completes, as the log order shows.
        assertEquals(List.of("copy", "resubmit"), ops);
        HostView copy = Host.open(v.lastShownForm(), v, new EntProdRequestEdit());
        // The copy is a new bill (id 0), and only one of the two entry rows is carried over.
        assertEquals(0L, copy.getModel().getDataEntity().getLong("id"));
        assertEquals(1, copy.getModel().getEntryRowCount("entryentity"));
        // Opening the copy with the edit plugin clears the cache flag.
        assertNull(AppCache.get(v.getPageId()).get("resubmit", String.class));
    }
}

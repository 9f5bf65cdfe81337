/*
 * Checks the EntInstockList plugin on ent_instock bills for a supplier user. setUp saves two goods
 * of the user's supplier and one bill of the user's business partner, with one entry row per
 * goods. It also saves a bill for another partner, then opens the list through Host. The tests
 * read the filters, rows and shown forms that the host view collects.
 */
package kd.scm.ent.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.scm.ent.TestData;

class EntInstockListTest {
    private DynamicObject ink;
    private HostListView v;

    @BeforeEach
    void setUp() {
        TestData d = TestData.supplierUser();
        DynamicObject pen = TestData.save("ent_prodmanage", "number", "P1", "name", "Pen", "supplier", d.supplier.getPkValue());
        // The link test expects this key because Ink sits on the second entry row.
        ink = TestData.save("ent_prodmanage", "number", "P2", "name", "Ink", "supplier", d.supplier.getPkValue());
        DynamicObject bill = TestData.save("ent_instock", "bizpartner", d.bizPartner.getPkValue());
        // Entry order matters: row 0 holds Pen and row 1 holds Ink, and the link click at index 1
        // relies on that.
        bill.getDynamicObjectCollection("entryentity").addNew().set("goods", pen.getPkValue());
        bill.getDynamicObjectCollection("entryentity").addNew().set("goods", ink.getPkValue());
        TestData.save(bill);
        DynamicObject other = TestData.save("bd_bizpartner", "number", "bp2", "name", "Other");
        // This bill belongs to another partner, so it must stay out of the list.
        TestData.save("ent_instock", "bizpartner", other.getPkValue());
        v = Host.openList("ent_instock", null, new EntInstockList());
    }

    @Test
    void isl1ListsThePartnersBillsOnly() {
        // The partner's single bill yields two rows, one per entry, so the list is entry-level and
        // the other partner's bill is dropped.
        assertEquals(1, v.filters.size());
        assertEquals(2, v.rows.size());
    }

    @Test
    void isl2GoodsLinkOpensTheRowsGoods() {
        v.clickLink("goods_name", 1);
        BillShowParameter p = (BillShowParameter) v.lastShownForm();
        assertEquals(1, v.shownForms.size());
        assertEquals("ent_prodmanage", p.getFormId());
        assertEquals(ink.getPkValue(), p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
    }
}

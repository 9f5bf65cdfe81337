/*
 * Tests the EntPriceManageEdit plugin on a stored goods record priced at 100 before tax and 113
 * with tax, at rate 13 and tax type "1". pce1 edits the tax price, rate, price and tax type and
 * checks how the other price follows each edit. pce2 stores price-audit bills through audit() and
 * checks which of them become history rows on the opened bill, and in what order.
 */
package kd.scm.ent.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.ent.TestData;

class EntPriceManageEditTest {
    private TestData d;
    private DynamicObject goods;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        goods = TestData.save("ent_prodmanage", "number", "G1", "name", "Pen", "supplier", d.supplier.getPkValue(), "curr", d.currency.getPkValue(),
            "taxtype", "1", "taxrate", new BigDecimal("13"), "price", new BigDecimal("100"), "taxprice", new BigDecimal("113"));
    }

    private static BigDecimal value(HostView v, String key) {
        return (BigDecimal) v.getModel().getValue(key);
    }

    @Test
    void pce1PriceAndTaxPriceFollowEachOther() {
        HostView v = Host.openBill("ent_pricemanage", goods.getPkValue(), null, new EntPriceManageEdit());
        // 226 with tax at rate 13 gives 226 / 1.13 = 200.00 as the price, while the entered tax
        // price stays 226.
        v.setValue("taxprice", new BigDecimal("226"));
        assertEquals(new BigDecimal("200.00"), value(v, "price"));
        assertEquals(0, new BigDecimal("226").compareTo(value(v, "taxprice")));
        // a rate that leaves the computed price as it is must not swallow the next edit
        v.setValue("taxrate", new BigDecimal("13.002"));
        // Price 50 at rate 13.002 gives 50 × 1.13002 = 56.501, shown as 56.50.
        v.setValue("price", new BigDecimal("50"));
        assertEquals(new BigDecimal("56.50"), value(v, "taxprice"));
        // Under tax type "0" the rate of 6 is not applied: the price takes the tax price 56.50.
        v.setValue("taxtype", "0");
        v.setValue("taxrate", new BigDecimal("6"));
        assertEquals(new BigDecimal("56.50"), value(v, "price"));
    }

    @Test
    void pce2HistoryOfConfirmedAdjustmentsNewestFirst() {
        DynamicObject other = TestData.save("ent_prodmanage", "number", "G2", "supplier", d.supplier.getPkValue());
        // Four audits are stored: two confirmed ("B") for this goods, one still "A" and one
        // confirmed for other goods. Only the first two are expected as rows.
        audit("B", 1000L, goods, "100", "110", "first");
        audit("B", 2000L, goods, "110", "120", "second");
        audit("A", 3000L, goods, "120", "130", "pending");
        audit("B", 4000L, other, "1", "2", "other goods");
        HostView v = Host.openBill("ent_pricemanage", goods.getPkValue(), null, new EntPriceManageEdit());
        List<DynamicObject> rows = v.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        DynamicObject newest = rows.get(0);
        // Rows run newest confirm date first and are renumbered from seq 1, so the audit confirmed
        // at 2000 ms leads.
        assertEquals(1, newest.getInt("seq"));
        assertEquals("second", newest.getString("note"));
        assertEquals(0, new BigDecimal("110").compareTo(newest.getBigDecimal("taxprice_old")));
        assertEquals(0, new BigDecimal("120").compareTo(newest.getBigDecimal("taxprice_new")));
        // The new tax and shop prices come from the audit row's taxprice and shopprice. The date
        // comes from cfmdate and the auditing org from the bill's org.
        assertEquals(0, new BigDecimal("120").compareTo(newest.getBigDecimal("shopprice_new")));
        assertEquals(new Date(2000L), newest.getDate("adjustdate"));
        assertEquals(d.purOrg.getPkValue(), newest.getDynamicObject("auditorg").getPkValue());
        assertEquals("first", rows.get(1).getString("note"));
    }

    /**
     * Saves a pmm_priceaudit bill with one entry for the goods. The old and new prices each fill
     * both the tax-price and shop-price columns.
     */
    private void audit(String cfmstatus, long cfmdate, DynamicObject prod, String oldPrice, String newPrice, String note) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pmm_priceaudit");
        bill.set("cfmstatus", cfmstatus);
        bill.set("cfmdate", new Date(cfmdate));
        bill.set("org", d.purOrg.getPkValue());
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("goods", prod.getPkValue());
        row.set("taxprice_old", new BigDecimal(oldPrice));
        row.set("shopprice_old", new BigDecimal(oldPrice));
        row.set("taxprice", new BigDecimal(newPrice));
        row.set("shopprice", new BigDecimal(newPrice));
        row.set("note", note);
        TestData.save(bill);
    }
}

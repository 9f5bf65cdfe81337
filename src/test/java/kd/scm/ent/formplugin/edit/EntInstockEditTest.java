/*
 * Tests the stock-in bill edit plugin. It covers building rows from goods ids passed as allProd,
 * filling each row's stock figures, the goods picker, the link between added quantity and new
 * quantity, duplicate-goods checks, submit and the goods link. setUp gives Pen an inventory record
 * with 10 on hand, 2 locked and 8 available. Ink gets no inventory record but has a status B order
 * line for 3. Helpers open the bill with optional extra plugins placed ahead of EntInstockEdit and
 * compare decimals by value.
 */
package kd.scm.ent.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.ent.TestData;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EntInstockEditTest {
    private TestData d;
    private DynamicObject unit;
    private DynamicObject pen;
    private DynamicObject ink;
    private DynamicObject stock;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        unit = TestData.save("bd_measureunits", "number", "pcs", "name", "Piece");
        pen = TestData.save("ent_prodmanage", "number", "P1", "name", "Pen", "unit", unit.getPkValue(), "supplier", d.supplier.getPkValue());
        ink = TestData.save("ent_prodmanage", "number", "P2", "name", "Ink", "unit", unit.getPkValue(), "supplier", d.supplier.getPkValue());
        stock = TestData.save("ent_inventory", "goods", pen.getPkValue(), "unit", unit.getPkValue(), "supplier", d.supplier.getPkValue(),
            "qty", new BigDecimal("10"), "lockedqty", new BigDecimal("2"), "availableqty", new BigDecimal("8"));
        DynamicObject order = TestData.save("mal_order", "billno", "O1", "billstatus", "B");
        DynamicObject line = order.getDynamicObjectCollection("entryentity").addNew();
        line.set("goods", ink.getPkValue());
        line.set("qty", new BigDecimal("3"));
        TestData.save(order);
    }

    /**
     * The given plugins are placed before EntInstockEdit in the array. allProd is a
     * comma-separated list of goods ids; when it is null, no parameter is passed.
     */
    private HostView open(String allProd, AbstractFormPlugin... before) {
        AbstractFormPlugin[] plugins = Arrays.copyOf(before, before.length + 1);
        plugins[before.length] = new EntInstockEdit();
        return Host.openBill("ent_instock", null, allProd == null ? null : Collections.singletonMap("allProd", allProd), plugins);
    }

    private static BigDecimal num(HostView v, String key, int row) {
        return (BigDecimal) v.getModel().getValue(key, row);
    }

    private static void assertNum(String expected, BigDecimal actual) {
        // compareTo ignores scale, so 10 and 10.00 compare equal where equals would not.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " != " + actual);
    }

    /**
     * Opens an empty bill and picks Pen in a new first row, which runs the goods change handling.
     */
    private HostView withPen() {
        HostView v = open(null);
        v.getModel().createNewEntryRow("entryentity");
        v.setValue("goods", pen.getPkValue(), 0);
        return v;
    }

    @Test
    void ise1BuildFromGoods() {
        // The two ids give one row each, in the given order, and supplier, partner and purchase
        // org are defaulted from the user.
        HostView v = open(pen.getString("id") + "," + ink.getString("id"));
        assertEquals(d.supplier.getPkValue(), ((DynamicObject) v.getModel().getValue("supplier")).getPkValue());
        assertEquals(d.bizPartner.getPkValue(), ((DynamicObject) v.getModel().getValue("bizpartner")).getPkValue());
        assertEquals(d.purOrg.getPkValue(), ((DynamicObject) v.getModel().getValue("org")).getPkValue());
        List<DynamicObject> rows = v.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(pen.getPkValue(), rows.get(0).getDynamicObject("goods").getPkValue());
        assertEquals(unit.getPkValue(), rows.get(0).getDynamicObject("unit").getPkValue());
        // Pen's row copies on-hand 10 as both current and new quantity, since nothing has been
        // added yet, plus available 8 and locked 2 from inventory.
        assertNum("10", num(v, "currentqty", 0));
        assertNum("10", num(v, "newqty", 0));
        assertNum("8", num(v, "availableqty", 0));
        assertNum("2", num(v, "lockedqty", 0));
        assertEquals(ink.getPkValue(), rows.get(1).getDynamicObject("goods").getPkValue());
        // Ink has no inventory record; its locked 3 equals the quantity on the status B order
        // line.
        assertNum("3", num(v, "lockedqty", 1));
    }

    @Test
    void ise2RefusedSubmitShowsTheLiveStock() {
        // A plugin that marks every operation result as failed in afterDoOperation, so submit is
        // seen as refused.
        AbstractFormPlugin refusing = new AbstractFormPlugin() {
            @Override
            public void afterDoOperation(AfterDoOperationEventArgs e) {
                e.getOperationResult().setSuccess(false);
            }
        };
        HostView v = open(pen.getString("id"), refusing);
        v.setValue("qty", new BigDecimal("4"), 0);
        // Inventory drops to 6 after the bill was built. After the refused submit, the row shows
        // current 6, qty and new quantity 0, available 6 and locked 0.
        stock.set("qty", new BigDecimal("6"));
        TestData.save(stock);
        assertFalse(v.invokeOperation("submit").isSuccess());
        assertNum("6", num(v, "currentqty", 0));
        assertNum("0", num(v, "qty", 0));
        assertNum("0", num(v, "newqty", 0));
        assertNum("6", num(v, "availableqty", 0));
        assertNum("0", num(v, "lockedqty", 0));
    }

    @Test
    void ise3GoodsPicker() {
        TestData.save("ent_prodmanage", "number", "P1", "name", "Pen (copy)", "supplier", d.supplier.getPkValue());
        DynamicObject other = TestData.save("bd_supplier", "number", "x", "name", "Other");
        TestData.save("ent_prodmanage", "number", "P9", "name", "Foreign", "supplier", other.getPkValue());
        HostView v = open(null);
        v.getModel().createNewEntryRow("entryentity");
        ListShowParameter list = (ListShowParameter) v.openF7("goods", 0).getFormShowParameter();
        // The picker asks for merged rows and lists 3 products: both setUp goods and the copy of
        // P1, all for the user's supplier, while P9 is left out.
        assertEquals(Boolean.TRUE, list.getCustomParam("ismergerows"));
        assertEquals(3, Host.listRows(list).size());
        // Fuzzy search for P returns 2 entries, with P1 first.
        List<Object> found = v.fuzzySearch("goods", 0, "P");
        assertEquals(2, found.size());
        assertEquals("P1", ((Map<?, ?>) found.get(0)).get("number"));

        // With no supplier set, opening the goods picker is cancelled.
        v.setValue("supplier", null);
        assertTrue(v.openF7("goods", 0).isCancel());
    }

    @Test
    void ise4GoodsChange() {
        HostView v = withPen();
        assertEquals(unit.getPkValue(), ((DynamicObject) v.getModel().getValue("unit", 0)).getPkValue());
        assertNum("10", num(v, "currentqty", 0));
        assertNum("10", num(v, "newqty", 0));
        assertNum("2", num(v, "lockedqty", 0));

        v.getModel().createNewEntryRow("entryentity");
        v.setValue("goods", pen.getPkValue(), 1);
        // Picking Pen again in row 1 raises a confirm message naming P1 and clears that row's
        // goods.
        assertEquals("不允许录入重复的商品“P1”，请修改。", v.confirms.get(0).text);
        assertNull(v.getModel().getValue("goods", 1));

        v.setValue("goods", ink.getPkValue(), 1);
        // Ink has no inventory, so current quantity is 0 while locked still counts its order line.
        assertNum("0", num(v, "currentqty", 1));
        assertNum("3", num(v, "lockedqty", 1));
    }

    @Test
    void ise5QuantityMirror() {
        HostView v = withPen();
        // New quantity is current plus added: 10 + 5 = 15.
        v.setValue("qty", new BigDecimal("5"), 0);
        assertNum("15", num(v, "newqty", 0));
        // Adding -12 would bring new quantity to -2, so both fields are reset to 0.
        v.setValue("qty", new BigDecimal("-12"), 0);
        assertNum("0", num(v, "qty", 0));
        assertNum("0", num(v, "newqty", 0));
        // Editing new quantity sets qty to new minus current: 7 - 10 = -3.
        v.setValue("newqty", new BigDecimal("7"), 0);
        assertNum("-3", num(v, "qty", 0));
    }

    @Test
    void ise6DuplicateGoodsBlockSave() {
        HostView v = open(pen.getString("id"));
        v.getModel().createNewEntryRow("entryentity");
        // Setting the goods between beginInit and endInit puts the duplicate in without the
        // change-time check seen in ise4, so the save click has to catch it; it raises one notice
        // and nothing is stored.
        v.getModel().beginInit();
        v.getModel().setValue("goods", pen.getPkValue(), 1);
        v.getModel().endInit();
        v.clickItem("tbmain", "bar_save", "save");
        assertEquals(1, v.notices.size());
        assertTrue(QueryServiceHelper.query("ent_instock", "id", null).isEmpty());
    }

    @Test
    void ise7SubmitReloadsTheBill() {
        HostView v = open(pen.getString("id"));
        DynamicObject before = v.getModel().getDataEntity();
        assertTrue(v.invokeOperation("submit").isSuccess());
        // A successful submit replaces the model's data entity with a new object, and the bill
        // status reads B.
        assertNotSame(before, v.getModel().getDataEntity());
        assertEquals("B", v.getModel().getValue("billstatus"));
    }

    @Test
    void ise8GoodsLinkOpensTheProduct() {
        HostView v = withPen();
        // Clicking the goods name link opens the product bill for that id in view mode in a new
        // main tab.
        v.clickLink("entryentity", "goodsname", 0);
        BillShowParameter shown = (BillShowParameter) v.lastShownForm();
        assertEquals("ent_prodmanage", shown.getFormId());
        assertEquals(pen.getLong("id"), ((Number) shown.getPkId()).longValue());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }
}

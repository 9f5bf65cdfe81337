/*
 * Tests the EntPackageSelectionEdit bill plugin against stored fixtures. setUp grants the supplier
 * user a permission on its purchasing org and stores a control strategy of "5" for
 * pmm_packageselection. It also saves a unit and two products of the user's supplier: pen with
 * status "C" and ink with status "A". Each test opens an ent_packageselection bill, with or
 * without custom parameters, and drives field changes, F7 pickers, prompts and operations through
 * HostView. It then asserts on the model or on the list rows that Host.listRows produces from a
 * picker's filters.
 */
package kd.scm.ent.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.scm.ent.TestData;

class EntPackageSelectionEditTest {
    private TestData d;
    private DynamicObject unit;
    private DynamicObject pen;
    private DynamicObject ink;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        Host.grant(d.user.getLong("id"), d.purOrg.getLong("id"), TestData.ENT_APP, "ent_packageselection", "47156aff000000ac");
        // pse2 expects this stored value "5" to appear in the bill's ctrlstrategy field.
        TestData.save("bos_ctrlstrategy", "entity", "pmm_packageselection", "ctrlstrategy", "5");
        unit = TestData.save("bd_measureunits", "number", "pcs", "name", "Piece");
        // Only pen has status "C", and pse3 expects it to be the only goods the picker offers.
        pen = TestData.save("pmm_prodmanage", "number", "P1", "name", "Pen", "unit", unit.getPkValue(), "supplier", d.supplier.getPkValue(), "source", "1", "status", "C");
        ink = TestData.save("pmm_prodmanage", "number", "P2", "name", "Ink", "unit", unit.getPkValue(), "supplier", d.supplier.getPkValue(), "source", "1", "status", "A");
    }

    private HostView open() {
        return Host.openBill("ent_packageselection", null, null, new EntPackageSelectionEdit());
    }

    /**
     * Unwraps a base-data field value to its primary key. A null value stays null, so empty fields
     * can be compared without a cast failure.
     */
    private static Object id(Object value) {
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    @Test
    void pse1NewFromProducts() {
        Map<String, Object> params = new HashMap<>();
        params.put("cur_supplier", d.supplier.getString("id"));
        params.put("cur_suppliername", "Supplier One");
        // allprodids is a comma-joined list of product ids. One entry row is expected per id, here
        // two.
        params.put("allprodids", pen.getString("id") + "," + ink.getString("id"));
        HostView v = Host.openBill("ent_packageselection", null, params, new EntPackageSelectionEdit());
        assertEquals(d.supplier.getPkValue(), id(v.getModel().getValue("headsupplier")));
        List<DynamicObject> rows = v.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        for (DynamicObject row : rows) {
            assertEquals(unit.getPkValue(), row.getDynamicObject("unit").getPkValue());
            assertFalse(row.getBoolean("isprimary"));
            assertEquals("pmm_prodmanage", row.getString("source"));
            // Rows built from the product ids carry the product's unit, are not primary, record
            // pmm_prodmanage as their source and take the merchant name from cur_suppliername.
            assertEquals("Supplier One", row.getString("goodssupplier"));
        }

        // Without parameters the bill still defaults the merchant to the user's supplier and
        // starts with one row that is marked primary.
        HostView plain = open();
        assertEquals(d.supplier.getPkValue(), id(plain.getModel().getValue("headsupplier")));
        assertEquals(Boolean.TRUE, plain.getModel().getValue("isprimary", 0));
    }

    @Test
    void pse2ApprovingOrgNeedsTheGrantAndAPurchasingOrg() {
        HostView v = open();
        assertEquals(d.purOrg.getPkValue(), id(v.getModel().getValue("createorg")));
        assertEquals("5", v.getModel().getValue("ctrlstrategy"));

        // Once the supplier's createorg points at an org whose fispurchase is false, a new bill
        // leaves createorg empty instead of using that org.
        DynamicObject salesOrg = TestData.save("bos_org", "number", "s1", "fispurchase", false);
        d.supplier.set("createorg", salesOrg.getPkValue());
        TestData.save(d.supplier);
        assertNull(open().getModel().getValue("createorg"));
    }

    @Test
    void pse3GoodsPickerListsApprovedSpecialGoodsOfTheMerchant() {
        HostView v = open();
        // openF7 returns the before-select event, and its show parameter is the list the user
        // would see.
        BeforeF7SelectEvent evt = v.openF7("goods", 0);
        ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
        assertTrue(list.isMultiSelect());
        assertEquals("1152px", list.getOpenStyle().getInlineStyleCss().getWidth());
        assertEquals(Boolean.TRUE, list.getCustomParam("ismergerows"));
        // Host.listRows evaluates the list's filters: ink is not returned, so only pen is listed.
        List<DynamicObject> goods = Host.listRows(list);
        assertEquals(1, goods.size());
        assertEquals(pen.getPkValue(), goods.get(0).getPkValue());

        // With no approving unit the goods F7 is cancelled and a notice is raised instead.
        v.getModel().setValue("createorg", null);
        assertTrue(v.openF7("goods", 0).isCancel());
        assertEquals("请先选择审批单位。", v.notices.get(0).text);
    }

    @Test
    void pse4MerchantPickerListsTheUsersSuppliers() {
        // A supplier with no partner or org is added so the check proves that the merchant picker
        // filters, listing only the user's supplier.
        TestData.save("bd_supplier", "number", "x", "name", "Other");
        HostView v = open();
        List<DynamicObject> suppliers = Host.listRows((ListShowParameter) v.openF7("headsupplier", 0).getFormShowParameter());
        assertEquals(1, suppliers.size());
        assertEquals(d.supplier.getPkValue(), suppliers.get(0).getPkValue());
    }

    @Test
    void pse5GoodsRowDefaults() {
        HostView v = open();
        v.setValue("goods", pen.getPkValue(), 0);
        // compareTo is used because the defaulted quantity's scale is not fixed. Only its value of
        // one is checked.
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) v.getModel().getValue("qty", 0)));
        assertEquals("Supplier One", v.getModel().getValue("goodssupplier", 0));

        // Row 0 is the clicked row while goods is set on row 1, and row 1 still gets the merchant
        // name.
        v.getModel().createNewEntryRow("entryentity");
        v.clickRow("entryentity", 0);
        v.getModel().setValue("goods", ink.getPkValue(), 1);
        assertEquals("Supplier One", v.getModel().getValue("goodssupplier", 1));
    }

    @Test
    void pse6SwitchMerchantAsksFirst() {
        // The second supplier shares the user's business partner and org, so it is a valid
        // merchant to switch to.
        DynamicObject second = TestData.save("bd_supplier", "number", "s2", "name", "Two", "bizpartner", d.bizPartner.getPkValue(), "createorg", d.purOrg.getPkValue());
        HostView v = open();
        v.setValue("goods", pen.getPkValue(), 0);
        // Changing the merchant while goods rows exist only asks first. The answer decides whether
        // the change is kept.
        v.setValue("headsupplier", second.getPkValue());
        assertEquals("切换所属商家，将自动清空商品信息，是否继续？", v.confirms.get(0).text);
        // No restores the old merchant and keeps the row. Yes in the next step keeps the new
        // merchant and removes every row.
        v.answer(MessageBoxResult.No);
        assertEquals(d.supplier.getPkValue(), id(v.getModel().getValue("headsupplier")));
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));

        v.setValue("headsupplier", second.getPkValue());
        v.answer(MessageBoxResult.Yes);
        assertEquals(second.getPkValue(), id(v.getModel().getValue("headsupplier")));
        assertEquals(0, v.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void pse7OnlyOnePrimaryRow() {
        HostView v = open();
        v.getModel().createNewEntryRow("entryentity");
        v.setValue("isprimary", true, 0);
        // Marking row 1 primary clears the flag on row 0, so at most one row stays primary.
        v.setValue("isprimary", true, 1);
        assertEquals(Boolean.FALSE, v.getModel().getValue("isprimary", 0));
        assertEquals(Boolean.TRUE, v.getModel().getValue("isprimary", 1));
    }

    @Test
    void pse8WholeQuantities() {
        HostView v = open();
        // Quantities become whole numbers: 2.5 turns into 2 and 2.6 into 3, so an exact half does
        // not round up here.
        v.setValue("qty", new BigDecimal("2.5"), 0);
        assertEquals(new BigDecimal("2"), v.getModel().getValue("qty", 0));
        v.setValue("qty", new BigDecimal("2.6"), 0);
        assertEquals(new BigDecimal("3"), v.getModel().getValue("qty", 0));
    }

    @Test
    void pse9SaveReloadsTheBill() {
        HostView v = open();
        DynamicObject before = v.getModel().getDataEntity();
        assertTrue(v.invokeOperation("save").isSuccess());
        // After save the model holds a reloaded entity: it is a different object with the same
        // primary key and no pending changes.
        assertNotSame(before, v.getModel().getDataEntity());
        assertEquals(before.getPkValue(), v.getModel().getDataEntity().getPkValue());
        assertFalse(v.getModel().getDataChanged());
    }
}

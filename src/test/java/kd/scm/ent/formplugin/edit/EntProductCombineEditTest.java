/*
 * Tests the product-combination bill plugin by opening it in a host view, changing fields and
 * opening pickers, then checking defaults, picker filters and field states. Each test starts from
 * a fresh supplier user built in setUp and a shared "pcs" measuring unit. The product helper saves
 * products that differ only in type and audit org, so picker filters can be told apart. The listed
 * helper turns the last shown list form into an ordered list of numbers for exact comparison.
 */
package kd.scm.ent.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.ent.TestData;
import kd.scm.malcore.constant.ProdTypeConstant;

class EntProductCombineEditTest {
    private TestData d;
    private DynamicObject unit;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        unit = TestData.save("bd_measureunits", "number", "pcs", "name", "Piece");
    }

    /**
     * Saves an ent_prodmanage product for the setUp supplier with the shared unit and the user's
     * currency, linked through one protocolentry row to a new ent_prodpool whose auditorg is the
     * given org; cbe2 relies on this link because C1 and C2 differ only in that org.
     */
    private DynamicObject product(String number, long prodType, DynamicObject auditOrg) {
        DynamicObject pool = TestData.save("ent_prodpool", "auditorg", auditOrg.getPkValue());
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("ent_prodmanage");
        p.set("number", number);
        p.set("supplier", d.supplier.getPkValue());
        p.set("prodtype", prodType);
        p.set("unit", unit.getPkValue());
        p.set("curr", d.currency.getPkValue());
        p.getDynamicObjectCollection("protocolentry").addNew().set("prodpool", pool.getPkValue());
        return TestData.save(p);
    }

    /**
     * A null pk opens a new, unsaved bill, so every default the plugin fills in is visible.
     */
    private HostView open() {
        return Host.openBill("ent_productcombine", null, null, new EntProductCombineEdit());
    }

    /**
     * Maps each row Host.listRows gives for the last shown list form to its number; comparing with
     * List.of therefore also checks order and that no extra row appears.
     */
    private static List<String> listed(HostView v) {
        return Host.listRows((ListShowParameter) v.lastShownForm()).stream().map(o -> o.getString("number")).collect(Collectors.toList());
    }

    @Test
    void cbe1SupplierAndOrgDefaults() {
        HostView v = open();
        assertEquals(d.supplier.getPkValue(), ((DynamicObject) v.getModel().getValue("supplier")).getPkValue());
        assertEquals(d.purOrg.getPkValue(), ((DynamicObject) v.getModel().getValue("org")).getPkValue());

        // s2 shares the user's business partner but is created by org2, which is marked
        // fispurchase; switching the supplier to s2 must move org to org2.
        DynamicObject org2 = TestData.save("bos_org", "number", "p2", "name", "Purchasing 2", "fispurchase", true);
        DynamicObject s2 = TestData.save("bd_supplier", "number", "s2", "bizpartner", d.bizPartner.getPkValue(), "createorg", org2.getPkValue());
        v.setValue("supplier", s2.getPkValue());
        assertEquals(org2.getPkValue(), ((DynamicObject) v.getModel().getValue("org")).getPkValue());
    }

    @Test
    void cbe2PickersNeedOrgAndFilter() {
        DynamicObject org2 = TestData.save("bos_org", "number", "p2", "name", "Purchasing 2", "fispurchase", true);
        product("C1", ProdTypeConstant.PRODUCT_TYPE_COMBINE_ID, d.purOrg);
        product("C2", ProdTypeConstant.PRODUCT_TYPE_COMBINE_ID, org2);
        product("N1", ProdTypeConstant.PRODUCT_TYPE_NORMAL_ID, d.purOrg);
        product("G1", ProdTypeConstant.PRODUCT_TYPE_PRESENT_ID, d.purOrg);
        HostView v = open();
        // With org cleared, opening the combine picker must be cancelled and a message shown
        // instead.
        v.setValue("org", null);
        assertTrue(v.openF7("combines", 0).isCancel());
        assertEquals("请先选择一个审批单位。", v.messages.get(0).text);

        v.setValue("org", d.purOrg.getPkValue());
        BeforeF7SelectEvent e = v.openF7("combines", 0);
        // The combine picker is opened with the custom param ismergerows set to TRUE.
        assertEquals(Boolean.TRUE, e.getFormShowParameter().getCustomParam("ismergerows"));
        // Of the four products only C1 is a combine product under purOrg: C2 is ruled out by its
        // org, N1 and G1 by their types.
        assertEquals(List.of("C1"), listed(v));
        v.openF7("product", 0);
        // The component picker lists the normal and present products but not the combine ones.
        assertEquals(List.of("N1", "G1"), listed(v));
        // s9 has no business partner, so only the user's own supplier s1 may be listed.
        TestData.save("bd_supplier", "number", "s9", "name", "Foreign");
        v.openF7("supplier", 0);
        assertEquals(List.of("s1"), listed(v));
    }

    @Test
    void cbe3ComponentTakesUnitAndCurrency() {
        DynamicObject n1 = product("N1", ProdTypeConstant.PRODUCT_TYPE_NORMAL_ID, d.purOrg);
        HostView v = open();
        // Row 0 must exist before entry fields can be set by index.
        v.getModel().createNewEntryRow("entryentity");
        v.setValue("product", n1.getPkValue(), 0);
        assertEquals(unit.getPkValue(), ((DynamicObject) v.getModel().getValue("unit", 0)).getPkValue());
        assertEquals(d.currency.getPkValue(), ((DynamicObject) v.getModel().getValue("currency", 0)).getPkValue());
        // Clearing the product must also clear the unit and currency taken from it.
        v.setValue("product", null, 0);
        assertNull(v.getModel().getValue("unit", 0));
        assertNull(v.getModel().getValue("currency", 0));
    }

    @Test
    void cbe4DiscountTypeControlsDiscountFields() {
        HostView v = open();
        v.getModel().createNewEntryRow("entryentity");
        // Type A makes the header discount visible and required, and shows the entry discount
        // column but locks it.
        v.setValue("discounttype", "A");
        assertTrue(((DecimalEdit) v.getControl("discount")).isMustInput());
        assertTrue(v.isVisible("discount"));
        assertTrue(v.isVisible("entrydiscount"));
        assertFalse(v.isEnabled("entrydiscount", -1));
        // Type B hides the header discount and drops its must-input flag, and unlocks the entry
        // discount column.
        v.setValue("discounttype", "B");
        assertFalse(v.isVisible("discount"));
        assertFalse(((DecimalEdit) v.getControl("discount")).isMustInput());
        assertTrue(v.isEnabled("entrydiscount", -1));
        // Going through A first shows that C undoes A's settings: the entry discount column is
        // hidden and row 0's entrydiscount becomes 1, compared with compareTo so scale does not
        // matter.
        v.setValue("discounttype", "A");
        v.setValue("discounttype", "C");
        assertFalse(v.isVisible("entrydiscount"));
        assertFalse(((DecimalEdit) v.getControl("discount")).isMustInput());
        assertEquals(0, BigDecimal.ONE.compareTo(v.getModel().getEntryEntity("entryentity").get(0).getBigDecimal("entrydiscount")));
    }
}

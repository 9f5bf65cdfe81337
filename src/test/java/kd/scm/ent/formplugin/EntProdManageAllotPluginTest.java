/*
 * Checks the surcharge-allotment dialog opened for one product: which surcharges it lists for
 * allot and for unallot, and how confirm writes the id, name and formatted amount lists back onto
 * the product. setUp saves two surcharges for the user's supplier, one for another supplier, and
 * product P001 owned by the user's supplier. pma2 starts from the product edit form, opens the
 * dialog that form shows, and reads results from the stored product and from the notices on both
 * views.
 */
package kd.scm.ent.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.ent.TestData;
import kd.scm.ent.formplugin.edit.EntProdManageEdit;

class EntProdManageAllotPluginTest {
    private TestData d;
    private DynamicObject delivery;
    private DynamicObject install;
    private DynamicObject foreign;
    private DynamicObject product;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        DynamicObject other = TestData.save("bd_supplier", "number", "s2", "name", "Supplier Two");
        delivery = surcharge("F1", "Delivery", "5", d.supplier);
        install = surcharge("F2", "Install", "3.456", d.supplier);
        foreign = surcharge("F3", "Packing", "1", other);
        product = TestData.save("ent_prodmanage", "number", "P001", "name", "Pen", "supplier", d.supplier.getPkValue());
    }

    /**
     * Saves a surcharge project under the same number, then a surcharge that points to it with the
     * given cost and supplier; the project name is what ends up in surchargename.
     */
    private static DynamicObject surcharge(String number, String project, String cost, DynamicObject supplier) {
        DynamicObject p = TestData.save("ent_surchargeproject", "number", number, "name", project);
        return TestData.save("ent_surcharge", "number", number, "project", p.getPkValue(), "cost", new BigDecimal(cost), "supplier", supplier.getPkValue());
    }

    private static List<Object> listed(HostView v) {
        // Returns the primary keys that each grid row's number field points to, in grid order.
        return v.getModel().getEntryEntity("entryentity").stream().map(r -> r.getDynamicObject("number").getPkValue()).collect(Collectors.toList());
    }

    @Test
    void pma1ListsTheSupplierOrTheGoodsSurcharges() {
        Map<String, Object> params = new HashMap<>();
        params.put("operate", "allot");
        params.put("supplier", d.supplier.getLong("id"));
        params.put("goodid", product.getString("id"));
        // Allot lists the supplier's own surcharges, Delivery then Install, and leaves out the
        // other supplier's Packing.
        assertEquals(List.of(delivery.getPkValue(), install.getPkValue()), listed(Host.openForm("ent_prodmanageallot", params, new EntProdManageAllotPlugin())));

        // The product now carries Install and the foreign Packing as a comma-separated id list;
        // unallot then lists only Install.
        product.set("surchargeid", install.getString("id") + "," + foreign.getString("id"));
        TestData.save(product);
        params.put("operate", "unallot");
        assertEquals(List.of(install.getPkValue()), listed(Host.openForm("ent_prodmanageallot", params, new EntProdManageAllotPlugin())));
    }

    @Test
    void pma2ConfirmAllotsFromTheProductFormAndUnallots() {
        HostView v = Host.openBill("ent_prodmanage", product.getPkValue(), null, new EntProdManageEdit());
        v.invokeOperation("allot");
        HostView dialog = Host.open(v.lastShownForm(), v, new EntProdManageAllotPlugin());
        // Confirming with nothing selected adds a notice to the dialog and stores nothing.
        dialog.invokeOperation("confirm");
        assertEquals("至少选择一种附加费方案。", dialog.notices.get(0).text);

        // Selecting both rows stores ids, names and amounts as parallel comma-separated lists in
        // row order, with amounts currency-formatted to two places, so cost 3.456 becomes ￥3.46.
        dialog.selectRows("entryentity", 0, 1).invokeOperation("confirm");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(product.getPkValue(), "ent_prodmanage");
        assertEquals(delivery.getString("id") + "," + install.getString("id"), stored.getString("surchargeid"));
        assertEquals("Delivery,Install", stored.getString("surchargename"));
        assertEquals("￥5.00,￥3.46", stored.getString("surchargeamount"));
        assertTrue(dialog.closed);
        // The success notice goes to the parent product view, not to the closed dialog.
        assertEquals("分配成功。", v.notices.get(0).text);

        v.invokeOperation("unallot");
        // In unallot mode row 0 is Delivery; confirming removes it from all three lists and keeps
        // Install's entries aligned.
        Host.open(v.lastShownForm(), v, new EntProdManageAllotPlugin()).selectRows("entryentity", 0).invokeOperation("confirm");
        stored = BusinessDataServiceHelper.loadSingle(product.getPkValue(), "ent_prodmanage");
        assertEquals(install.getString("id"), stored.getString("surchargeid"));
        assertEquals("Install", stored.getString("surchargename"));
        assertEquals("￥3.46", stored.getString("surchargeamount"));
        assertEquals("取消分配成功。", v.notices.get(1).text);
    }
}

/*
 * Tests the dialog that adds one surcharge to many products or removes it from them. The dialog
 * shows a goods-class tree, the user's products in a grid, tree-click and search filters, and a
 * confirm action for each mode. setUp saves a class standard and registers it as the ecapi
 * standard_1 parameter. It then builds two three-level class branches under that standard, one
 * surcharge, two products for the user's supplier and one product for another supplier. The dialog
 * is opened either directly with surid and operate parameters or, in sca4, from the surcharge
 * list.
 */
package kd.scm.ent.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.bos.host.HostView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.ent.TestData;
import kd.scm.ent.formplugin.list.EntSurchargeList;

class EntSurchargeAllotPluginTest {
    private TestData d;
    private DynamicObject surcharge;
    private DynamicObject office;
    private DynamicObject pen;
    private DynamicObject ink;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        DynamicObject std = TestData.save("bd_goodsclassstandard", "number", "STD", "name", "Goods");
        // The class tree is built from this standard, so the classes below appear only because the
        // parameter points at std.
        TestData.param("ecapi", "standard_1", std.getPkValue());
        office = goodsClass("01", "Office", 1, null, std);
        DynamicObject writing = goodsClass("0101", "Writing", 2, office, std);
        DynamicObject pens = goodsClass("010101", "Pens", 3, writing, std);
        DynamicObject food = goodsClass("02", "Food", 1, null, std);
        DynamicObject snacks = goodsClass("0201", "Snacks", 2, food, std);
        DynamicObject inks = goodsClass("020101", "Inks", 3, snacks, std);
        DynamicObject project = TestData.save("ent_surchargeproject", "number", "F1", "name", "Delivery");
        // A cost of 5.005 rounds in the formatted amount to ￥5.01, as the later assertions expect.
        surcharge = TestData.save("ent_surcharge", "number", "F1", "project", project.getPkValue(), "cost", new BigDecimal("5.005"),
            "supplier", d.supplier.getPkValue(), "bizpartner", d.bizPartner.getPkValue());
        pen = product("P1", "Pen", pens, "2024-01-02");
        ink = product("P2", "Ink", inks, "2024-01-01");
        DynamicObject other = TestData.save("bd_supplier", "number", "s2", "name", "Other");
        // Pencil is in the Pens class but belongs to another supplier, and no grid in these tests
        // lists it.
        TestData.save("ent_prodmanage", "number", "P3", "name", "Pencil", "supplier", other.getPkValue(), "category", pens.getPkValue());
    }

    private static DynamicObject goodsClass(String number, String name, int level, DynamicObject parent, DynamicObject std) {
        // Saves a goods class at the given level under the standard; a top-level class gets a null
        // parent.
        return TestData.save("mdr_goodsclass", "number", number, "name", name, "level", level,
            "parent", parent == null ? null : parent.getPkValue(), "standard", std.getPkValue());
    }

    private DynamicObject product(String number, String name, DynamicObject category, String uploaded) {
        return TestData.save("ent_prodmanage", "number", number, "name", name, "supplier", d.supplier.getPkValue(),
            "category", category.getPkValue(), "uploaddate", java.sql.Date.valueOf(uploaded));
    }

    /**
     * Opens the dialog for the setUp surcharge in the given mode, passing its id as a string.
     */
    private HostView open(String operate) {
        Map<String, Object> params = new HashMap<>();
        params.put("surid", surcharge.getString("id"));
        params.put("operate", operate);
        return Host.openForm("ent_surchargeallot", params, new EntSurchargeAllotPlugin());
    }

    private static List<String> listed(HostView v) {
        // Returns the product numbers of the grid rows in order.
        return v.getModel().getEntryEntity("entryentity").stream().map(r -> r.getDynamicObject("number").getString("number")).collect(Collectors.toList());
    }

    private static DynamicObject stored(DynamicObject product) {
        return BusinessDataServiceHelper.loadSingle(product.getPkValue(), "ent_prodmanage");
    }

    /**
     * Writes the three parallel surcharge lists directly onto a product and saves it, to set up
     * what the product already carries.
     */
    private void carry(DynamicObject product, String ids, String names, String amounts) {
        product.set("surchargeid", ids);
        product.set("surchargename", names);
        product.set("surchargeamount", amounts);
        TestData.save(product);
    }

    @Test
    void sca1ShowsTheClassTreeAndTheUsersProducts() {
        HostView v = open("allot");
        TreeNode root = ((TreeView) v.getControl("treeviewap")).getNodes().get(0);
        // The tree has a synthetic root with id 0 and a fixed label; its children are the
        // level-one classes in saved order, and Pens sits three levels below the root.
        assertEquals("0", root.getId());
        assertEquals("商品分类", root.getText());
        assertEquals(List.of("Office", "Food"), root.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList()));
        assertEquals("Pens", root.getChildren().get(0).getChildren().get(0).getChildren().get(0).getText());
        // Ink is listed before Pen, and Ink has the earlier upload date.
        assertEquals(List.of("P2", "P1"), listed(v));

        carry(pen, surcharge.getString("id"), "Delivery", "￥5.01");
        // In unallot mode only Pen, which now carries the surcharge id, is listed.
        assertEquals(List.of("P1"), listed(open("unallot")));
    }

    @Test
    void sca2NodeClickLimitsRowsToTheNodesCategories() {
        // Clicking Office stores its id as focusNodeId in the page cache and narrows the grid to
        // products under that branch. Pen, two levels down in Pens, stays; Ink, under Food, goes.
        HostView v = open("allot").clickTreeNode("treeviewap", office.getString("id"));
        assertEquals(office.getString("id"), v.getPageCache().get("focusNodeId"));
        assertEquals(List.of("P1"), listed(v));
        // Clicking the root id 0 removes the class filter again.
        assertEquals(List.of("P2", "P1"), listed(v.clickTreeNode("treeviewap", "0")));
    }

    @Test
    void sca3SearchMatchesAnyFieldIgnoringCase() {
        HostView v = open("allot");
        // The text in matches no number and matches only the name Ink, and only when case is
        // ignored, because that name starts with a capital I.
        v.searchEnter("searchap", "in", List.of(Map.of("fieldName", List.of("number", "name"))));
        assertEquals(List.of("P2"), listed(v));
    }

    @Test
    void sca4AllotFromTheSurchargeList() {
        HostListView list = Host.openList("ent_surcharge", null, new EntSurchargeList());
        list.select(0).invokeOperation("allot");
        HostView dialog = Host.open(list.lastShownForm(), list, new EntSurchargeAllotPlugin());
        // Confirming with no product selected puts a notice on the dialog.
        dialog.invokeOperation("confirm");
        assertEquals("至少选择一个商品。", dialog.notices.get(0).text);

        // Ink already carries an unrelated surcharge with id 7, so allotting adds the new id, name
        // and amount after the existing entries.
        carry(ink, "7", "Packing", "￥1.00");
        dialog.selectRows("entryentity", 0, 1).invokeOperation("confirm");
        assertEquals("7," + surcharge.getString("id"), stored(ink).getString("surchargeid"));
        assertEquals("Packing,Delivery", stored(ink).getString("surchargename"));
        assertEquals("￥1.00,￥5.01", stored(ink).getString("surchargeamount"));
        // Pen had no surcharges before, so its amount list is only the new ￥5.01.
        assertEquals("￥5.01", stored(pen).getString("surchargeamount"));
        // On success the dialog returns success=true to its caller and closes, and the list view
        // shows the success notice.
        assertEquals(Collections.singletonMap("success", "true"), dialog.returnData);
        assertTrue(dialog.closed);
        assertEquals("分配成功。", list.notices.get(0).text);

        // Row 1 is Pen, which now carries the surcharge; allotting it again gives a notice naming
        // the product, and the dialog stays open.
        HostView again = open("allot").selectRows("entryentity", 1);
        again.invokeOperation("confirm");
        assertEquals("商品“Pen”已分配该附加费不能重复分配。", again.notices.get(0).text);
        assertFalse(again.closed);
    }

    @Test
    void sca5UnallotRemovesTheSurcharge() {
        String id = surcharge.getString("id");
        carry(pen, "7," + id, "Packing,Delivery", "￥1.00,￥5.01");
        // Ink's entry is the surcharge id with 9 appended, so it holds no exact entry for this
        // surcharge.
        carry(ink, id + "9", "Other", "￥2.00");
        HostView v = open("unallot");
        v.selectRows("entryentity", 0).invokeOperation("confirm");
        // Ink is row 0 here; confirming it gives the not-present notice and changes nothing.
        assertEquals("商品不存在选中的附加费。", v.notices.get(0).text);

        v.selectRows("entryentity", 1).invokeOperation("confirm");
        // Removing the surcharge from Pen leaves only the Packing entry in each of the three
        // lists.
        assertEquals("7", stored(pen).getString("surchargeid"));
        assertEquals("Packing", stored(pen).getString("surchargename"));
        assertEquals("￥1.00", stored(pen).getString("surchargeamount"));
        assertEquals(Collections.singletonMap("success", "true"), v.returnData);
        assertTrue(v.closed);
    }
}

/*
 * Exercises EntInventoryList on ent_inventory stock rows for a supplier user. setUp builds a
 * two-level goods-class tree under the standard STD, plus one class with no standard. It then
 * saves one stock row each for two goods of the user's supplier and a stock row held by another
 * partner. The tests check the row scope, the hidden buttons, the class tree and its filter, the
 * adjustinv operation that opens a new stock-in, and the goods link.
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
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.bos.orm.query.QFilter;
import kd.scm.ent.TestData;

class EntInventoryListTest {
    /**
     * Standard id shared by the saved classes and compared against the tree filter value.
     */
    private static final long STD = 944841720602823680L;
    private DynamicObject pen;
    private DynamicObject ink;
    private DynamicObject penStock;
    private DynamicObject inkStock;
    private HostListView v;

    @BeforeEach
    void setUp() {
        TestData d = TestData.supplierUser();
        DynamicObject office = TestData.save("mdr_goodsclass", "number", "01", "name", "Office", "standard", STD, "level", 1);
        TestData.save("mdr_goodsclass", "number", "0101", "name", "Pens", "standard", STD, "level", 2, "parent", office.getPkValue());
        // This class has no standard, so it must stay out of the tree, leaving Office as the
        // root's only child.
        TestData.save("mdr_goodsclass", "number", "09", "name", "Elsewhere", "level", 1);
        pen = TestData.save("ent_prodmanage", "number", "P1", "name", "Pen", "supplier", d.supplier.getPkValue());
        ink = TestData.save("ent_prodmanage", "number", "P2", "name", "Ink", "supplier", d.supplier.getPkValue());
        penStock = TestData.save("ent_inventory", "goods", pen.getPkValue(), "bizpartner", d.bizPartner.getPkValue());
        inkStock = TestData.save("ent_inventory", "goods", ink.getPkValue(), "bizpartner", d.bizPartner.getPkValue());
        DynamicObject other = TestData.save("bd_bizpartner", "number", "bp2", "name", "Other");
        // Pen stock of another partner; leaving it out is what keeps the list at two rows.
        TestData.save("ent_inventory", "goods", pen.getPkValue(), "bizpartner", other.getPkValue());
        v = Host.openList("ent_inventory", null, new EntInventoryList());
    }

    @Test
    void ivl1ListsThePartnersStock() {
        assertEquals(2, v.rows.size());
        // Row 0 is Pen's stock, so row 1 is Ink's; the adjust and link tests depend on that order.
        assertEquals(penStock.getPkValue(), v.rows.get(0).get("id"));
    }

    @Test
    void ivl2HidesNewEditAndDelete() {
        assertFalse(v.isVisible("btnnew"));
        assertFalse(v.isVisible("btnedit"));
        assertFalse(v.isVisible("btndel"));
    }

    @Test
    void ivl3BuildsTheClassTreeOfTheStandard() {
        TreeNode root = v.getTreeModel().getRoot();
        assertEquals("0", root.getId());
        // Only Office hangs under the root, and Pens sits one level below it.
        assertEquals(1, root.getChildren().size());
        assertEquals("Pens", root.getChildren().get(0).getChildren().get(0).getText());
        assertFalse(v.isVisible("flexpanel_treebtn"));
        List<QFilter> treeFilter = v.getTreeModel().getTreeFilter();
        // Exactly one tree filter, on standard equal to STD.
        assertEquals(1, treeFilter.size());
        assertEquals("standard", treeFilter.get(0).getProperty());
        assertEquals(STD, treeFilter.get(0).getValue());
    }

    @Test
    void ivl4AdjustOpensAStockInForTheSelectedGoods() {
        // With no rows selected, the operation adds an error notice and opens nothing.
        v.invokeOperation("adjustinv");
        assertEquals("error: 请至少选择一件商品。", v.notices.get(0).toString());
        assertTrue(v.shownForms.isEmpty());

        // Selecting rows 0 and 1 (Pen then Ink) yields comma-joined ids in that order: stock ids
        // go into allFID and goods ids into allProd.
        v.select(0, 1).invokeOperation("adjustinv");
        BillShowParameter p = (BillShowParameter) v.lastShownForm();
        assertEquals("ent_instock", p.getFormId());
        assertEquals(OperationStatus.ADDNEW, p.getStatus());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        assertEquals(penStock.getString("id") + "," + inkStock.getString("id"), p.getCustomParam("allFID"));
        assertEquals(pen.getString("id") + "," + ink.getString("id"), p.getCustomParam("allProd"));
    }

    @Test
    void ivl5GoodsLinkOpensTheGoods() {
        // Row 1 is Ink's stock, so the goods link must open Ink's goods bill.
        v.clickLink("goods_number", 1);
        BillShowParameter p = (BillShowParameter) v.lastShownForm();
        assertEquals(1, v.shownForms.size());
        assertEquals("ent_prodmanage", p.getFormId());
        assertEquals(ink.getPkValue(), p.getPkId());
    }
}

/*
 * Tests EntPriceManageList on ent_prodmanage goods for a supplier user. setUp saves a two-level
 * class tree under STD and five goods that differ in standard, status and supplier. Only P1 and P2
 * have STD, status C and the user's supplier together. The adjust test drives the tbladjprice item
 * through three cases: no selection, a selection fully blocked by a pending request, and a mixed
 * selection that needs a confirmation before a new price request opens.
 */
package kd.scm.ent.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.scm.ent.TestData;

/**
 * The price list of a supplier user: its goods-class tree and scope, and the start of a price adjustment.
 */
class EntPriceManageListTest {
    /**
     * Standard id used for the classes, for goods P1 to P3 and P5, and as the expected tree filter
     * value.
     */
    private static final long STD = 944841720602823680L;
    private TestData d;
    private DynamicObject p1;
    private DynamicObject p2;
    private HostListView v;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        DynamicObject top = TestData.save("mdr_goodsclass", "number", "01", "name", "Office", "standard", STD);
        TestData.save("mdr_goodsclass", "number", "0101", "name", "Pens", "standard", STD, "parent", top.getPkValue());
        p1 = goods("P1", STD, "C", d.supplier.getPkValue());
        p2 = goods("P2", STD, "C", d.supplier.getPkValue());
        // P3 has status A, P4 another standard and P5 another supplier, so each drops out of the
        // list.
        goods("P3", STD, "A", d.supplier.getPkValue());
        goods("P4", 1L, "C", d.supplier.getPkValue());
        goods("P5", STD, "C", TestData.save("bd_supplier", "number", "s2", "name", "Other").getPkValue());
        v = Host.openList("ent_pricemanage", null, new EntPriceManageList());
    }

    /**
     * Saves a goods row with number, standard, status and supplier only.
     */
    private static DynamicObject goods(String number, long standard, String status, Object supplier) {
        return TestData.save("ent_prodmanage", "number", number, "standard", standard, "status", status, "supplier", supplier);
    }

    @Test
    void pcl1ListsAuditedOwnGoodsOfTheStandardUnderTheClassTree() {
        assertEquals(Arrays.asList("P1", "P2"), Arrays.asList(v.rows.stream().map(r -> r.getString("number")).toArray()));
        TreeNode root = v.getTreeModel().getRoot();
        assertEquals("商品分类", root.getText());
        assertEquals("Pens", root.getChildren().get(0).getChildren().get(0).getText());
        assertEquals(1, v.getTreeModel().getTreeFilter().size());
        assertEquals(STD, v.getTreeModel().getTreeFilter().get(0).getValue());
        assertFalse(v.visible.get("flexpanel_treebtn"));
    }

    @Test
    void pcl2AdjustPriceSkipsGoodsWithPendingRequestsAndOpensARequest() {
        v.clickItem("toolbarap", "tbladjprice", "price");
        assertEquals("请至少选择一件商品。", v.notices.get(0).text);
        assertTrue(v.shownForms.isEmpty());

        // A request with cfmstatus A that holds P1 counts as pending and blocks a new adjustment
        // of P1.
        DynamicObject pending = TestData.save("ent_pricerequest", "cfmstatus", "A");
        pending.getDynamicObjectCollection("entryentity").addNew().set("goods", p1.getPkValue());
        TestData.save(pending);
        v.select(v.indexOf(p1.getPkValue()));
        v.clickItem("toolbarap", "tbladjprice", "price");
        // With only P1 selected, every goods is blocked, so a message names each blocked goods in
        // its detail, one per line.
        assertEquals("所选商品均不符合规则。", v.messages.get(0).text);
        assertEquals("商品编码 =P1有待审批的调价申请，不能再次提起调价申请。\n", v.messages.get(0).detail);

        v.select(v.indexOf(p1.getPkValue()), v.indexOf(p2.getPkValue()));
        v.clickItem("toolbarap", "tbladjprice", "price");
        // Mixing blocked P1 with free P2 asks for confirmation under callback id adjprice and
        // opens nothing until answered.
        assertEquals("以下商品不符合规则，请确认是否继续？", v.confirms.get(0).text);
        assertEquals("adjprice", v.confirms.get(0).callBack.getCallBackId());
        assertTrue(v.shownForms.isEmpty());
        // Answering Yes opens a new price request whose only custom param, allProd, holds P2's id;
        // P1 is dropped.
        v.answer(MessageBoxResult.Yes);
        BillShowParameter shown = (BillShowParameter) v.shownForms.get(0);
        assertEquals("ent_pricerequest", shown.getFormId());
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        assertEquals(Collections.singletonMap("allProd", p2.getString("id")), shown.getCustomParams());
    }
}

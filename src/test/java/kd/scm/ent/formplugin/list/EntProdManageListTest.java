/*
 * Runs the product list plugin against four products saved in setUp: P1 is audited, P2 and P3 are
 * drafts of origins 1 and 2, and P4 belongs to a second supplier. Because the open is cancelled,
 * the tests drive refresh, tree loading, row operations and toolbar clicks directly on the host.
 * This covers row scoping, the class tree, the operation column, the one-product rule and the
 * licence refusal of each operation.
 */
package kd.scm.ent.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.ent.TestData;

/**
 * The product list checks the PRO_PMAL licence, which cannot be had here: it does not open and every
 * operation is refused with the licence message. The callbacks the platform raises without that check
 * still run.
 */
class EntProdManageListTest {
    /**
     * The same standard is set on every product and goods class saved here, so they fall under one
     * class tree.
     */
    private static final long STD = 944841720602823680L;
    private TestData d;
    private DynamicObject audited;
    private HostListView v;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        // Only this product is kept in a field, because the operation-column test attaches a pool
        // to it.
        audited = TestData.save("ent_prodmanage", "number", "P1", "standard", STD, "status", "C", "supplier", d.supplier.getPkValue());
        TestData.save("ent_prodmanage", "number", "P2", "standard", STD, "status", "A", "origin", "1", "supplier", d.supplier.getPkValue());
        TestData.save("ent_prodmanage", "number", "P3", "standard", STD, "status", "A", "origin", "2", "supplier", d.supplier.getPkValue());
        DynamicObject other = TestData.save("bd_supplier", "number", "s2", "name", "Other");
        TestData.save("ent_prodmanage", "number", "P4", "standard", STD, "status", "C", "supplier", other.getPkValue());
        v = Host.openList("ent_prodmanage", null, new EntProdManageList());
    }

    @Test
    void pml1ListIsRefusedWithoutLicenceButScopesAndBuildsItsTree() {
        assertTrue(v.openCancelled);
        assertEquals(LicenseServiceHelper.checkPerformGroup("PRO_PMAL").getMsg(), v.cancelMessage);

        v.refresh();
        List<String> numbers = Arrays.asList(v.rows.stream().map(r -> r.getString("number")).toArray(String[]::new));
        // P1 is listed because it is audited, and P2 because it is a draft of origin 1. P3, a
        // draft of origin 2, and P4, which belongs to the other supplier, are excluded.
        assertEquals(Arrays.asList("P1", "P2"), numbers);

        DynamicObject top = TestData.save("mdr_goodsclass", "number", "01", "name", "Office", "standard", STD, "level", 1);
        TestData.save("mdr_goodsclass", "number", "0101", "name", "Pens", "standard", STD, "level", 2, "parent", top.getPkValue());
        v.loadTree();
        TreeNode root = v.getTreeModel().getRoot();
        // The root has id "0"; the level-1 class sits under it, and the level-2 class sits under
        // its parent through the parent link.
        assertEquals("0", root.getId());
        assertEquals("Office", root.getChildren().get(0).getText());
        assertEquals("Pens", root.getChildren().get(0).getChildren().get(0).getText());
        assertEquals(2, v.getTreeModel().getTreeFilter().size());
    }

    @Test
    void pml2OperationColumnShowsOnlyLadderPriceForLadderPools() {
        // A pool with pricetype B is the ladder kind that the operation column looks for.
        DynamicObject ladder = TestData.save("ent_prodpool", "pricetype", "B");
        audited.getDynamicObjectCollection("protocolentry").addNew().set("prodpool", ladder.getPkValue());
        TestData.save(audited);
        v.refresh();
        // The audited product reaches the ladder pool through its protocol entry, so only the
        // ladder-price operation stays visible on its row.
        assertEquals(Collections.singletonList("viewladdderprice"), v.visibleOperations.get(v.indexOf(audited.getPkValue())));
        // Row 1 is the other listed product, which has no pool entry, so no operation is shown on
        // it.
        assertTrue(v.visibleOperations.get(1).isEmpty());
    }

    @Test
    void pml5InfoChangeTakesOneProductAtATime() {
        v.refresh();
        // Selecting two rows trips the one-product rule, which is checked when the toolbar item is
        // clicked.
        v.select(0, 1);
        v.clickItem("toolbarap", "tblinfochange", null);
        assertEquals("仅支持同时对一个商品进行信息变更。", v.notices.get(0).text);
    }

    @Test
    void pml3To11OperationsAreRefusedWithoutLicence() {
        v.refresh();
        v.select(0);
        // Each operation is refused, including those that would otherwise open a form or ask a
        // question, and each gives the same message as the cancelled open.
        for (String op : new String[] {"new", "viewladdderprice", "infochange", "instock", "allot", "unallot", "addtopackege", "batchimportimage",
            "preview", "submit"}) {
            OperationResult r = v.invokeOperation(op);
            assertFalse(r.isSuccess(), op);
            assertEquals(v.cancelMessage, r.getMessage(), op);
        }
        // Refused operations leave no form and no confirm box behind.
        assertTrue(v.shownForms.isEmpty());
        assertTrue(v.confirms.isEmpty());
    }
}

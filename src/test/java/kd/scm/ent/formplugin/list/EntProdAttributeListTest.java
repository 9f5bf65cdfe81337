/*
 * Tests EntProdAttributeList on ent_prodattribute for a supplier user. setUp saves three enabled
 * class levels under STD, a disabled first-level class under STD, and an enabled class of another
 * standard. It also saves four attributes that differ in origin, enable and status. The tests
 * cover which attributes are listed, the class tree and its filter, new being allowed only under a
 * level-three node, and the copy flow through AppCache and EntProdAttributeEdit.
 */
package kd.scm.ent.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.bos.host.HostView;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;
import kd.scm.ent.TestData;
import kd.scm.ent.formplugin.edit.EntProdAttributeEdit;

class EntProdAttributeListTest {
    private static final long STD = 944841720602823680L;
    /**
     * Notice text expected whenever new is tried outside a level-three class.
     */
    private static final String LEVEL3_ONLY = "仅支持对三级分类维护商品属性。";
    private DynamicObject office;
    private DynamicObject pens;
    private DynamicObject ballpoint;
    private HostListView v;

    @BeforeEach
    void setUp() {
        TestData.supplierUser();
        office = TestData.save("mdr_goodsclass", "number", "01", "name", "Office", "standard", STD, "level", 1, "enable", "1");
        pens = TestData.save("mdr_goodsclass", "number", "0101", "name", "Pens", "standard", STD, "level", 2, "enable", "1",
            "parent", office.getPkValue());
        ballpoint = TestData.save("mdr_goodsclass", "number", "010101", "name", "Ballpoint", "standard", STD, "level", 3,
            "enable", "1", "parent", pens.getPkValue());
        // Disabled but under STD: it shows in the tree, yet the tree filter query leaves it out.
        TestData.save("mdr_goodsclass", "number", "02", "name", "Old", "standard", STD, "level", 1, "enable", "0");
        // Another standard, so it appears neither in the tree nor in the filter result.
        TestData.save("mdr_goodsclass", "number", "09", "name", "Other standard", "standard", 1L, "level", 1, "enable", "1");
        // A1 has origin 1 and is listed with no enable or status set. A2 to A4 have origin 2 and
        // need enable 1 and status C, so only A2 joins A1.
        TestData.save("ent_prodattribute", "number", "A1", "origin", "1");
        TestData.save("ent_prodattribute", "number", "A2", "origin", "2", "enable", "1", "status", "C");
        TestData.save("ent_prodattribute", "number", "A3", "origin", "2", "enable", "1", "status", "A");
        TestData.save("ent_prodattribute", "number", "A4", "origin", "2", "enable", "0", "status", "C");
        v = Host.openList("ent_prodattribute", null, new EntProdAttributeList());
    }

    @Test
    void atl1ListsOwnAndEnabledAuditedPlatformAttributes() {
        // Sorted, because only membership is checked here, not list order.
        List<String> numbers = v.rows.stream().map(r -> r.getString("number")).sorted().toList();
        assertEquals(Arrays.asList("A1", "A2"), numbers);
    }

    @Test
    void atl2TreeIsTheStandardsClassesWithoutTreeButtons() {
        TreeNode root = v.getTreeModel().getRoot();
        assertEquals("0", root.getId());
        // The tree view holds the single root node, whose id is 0.
        assertEquals(Collections.singletonList(root), ((TreeView) v.getControl("treeview")).getNodes());
        // The root's children include the disabled Old, while the filter query below admits only
        // enabled classes.
        assertEquals(Arrays.asList("Office", "Old"), root.getChildren().stream().map(TreeNode::getText).toList());
        assertEquals("Ballpoint", root.getChildren().get(0).getChildren().get(0).getChildren().get(0).getText());
        // Runs the tree filter as a query sorted by number to see which classes it admits.
        List<DynamicObject> nodeClasses = Query.load("mdr_goodsclass", v.getTreeModel().getTreeFilter().toArray(new QFilter[0]), "number", -1);
        assertEquals(Arrays.asList("Office", "Pens", "Ballpoint"), nodeClasses.stream().map(c -> c.getString("name")).toList());
        assertEquals(Boolean.FALSE, v.isVisible("btnnew"));
        assertEquals(Boolean.FALSE, v.isVisible("btnedit"));
        assertEquals(Boolean.FALSE, v.isVisible("btndel"));
    }

    @Test
    void atl3NewOnlyUnderALevelThreeClass() {
        // With no node, and then with level-two Pens selected, new is refused each time with the
        // same notice and opens nothing.
        v.invokeOperation("new");
        v.clickNode(pens.getString("id"));
        v.invokeOperation("new");
        assertEquals(Arrays.asList(LEVEL3_ONLY, LEVEL3_ONLY), v.notices.stream().map(n -> n.text).toList());
        assertTrue(v.shownForms.isEmpty());
        // Level-three Ballpoint lets new open an add-new form.
        v.clickNode(ballpoint.getString("id"));
        v.invokeOperation("new");
        assertEquals(OperationStatus.ADDNEW, ((BillShowParameter) v.lastShownForm()).getStatus());
    }

    @Test
    void atl4CopyItemMarksThePageAsCopy() {
        // Looks up A2's row index instead of assuming a position.
        v.select(v.rows.stream().map(r -> r.getString("number")).toList().indexOf("A2"));
        v.clickItem("toolbarap", "tblcopy", "copy");
        assertEquals("copy", AppCache.get(v.getPageId()).get("option", String.class));
        HostView copy = Host.open(v.lastShownForm(), v, new EntProdAttributeEdit());
        assertEquals("A2", copy.getModel().getValue("number"));
        // The copy gets origin 1 although A2 had origin 2, and the copy marker is cleared
        // afterwards.
        assertEquals("1", copy.getModel().getValue("origin"));
        assertNull(AppCache.get(v.getPageId()).get("option", String.class));
    }
}

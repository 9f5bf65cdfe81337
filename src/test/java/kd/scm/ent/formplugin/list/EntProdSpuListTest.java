/*
 * Tests the SPU list plugin: row scoping by supplier, permitted org, status and origin; the
 * goods-class tree; creating new only under a level-3 class; and submit and unsubmit acting on the
 * SPU-SKU map rows of the selected list rows. setUp grants ent_spu permission in the purchasing
 * org only, builds an enabled three-level class chain plus a disabled level-1 class, and saves a
 * goods. spu() takes each map row as {attribute value name, confirm status, goods id or null}; its
 * short form uses status C and origin 2.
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

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.ent.TestData;

class EntProdSpuListTest {
    private static final long STD = 944841720602823680L;
    private static final String LEVEL3_ONLY = "SPU只能在三级分类下创建。请先选择第3级分类，再新增SPU。";
    private TestData d;
    private DynamicObject pens;
    private DynamicObject ballpoint;
    private DynamicObject goods;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        // The permission is granted only in the purchasing org, so SPUs of the root org are scoped
        // out.
        Host.grant(d.user.getLong("id"), d.purOrg.getLong("id"), TestData.ENT_APP, "ent_spu", "47150e89000000ac");
        DynamicObject office = TestData.save("mdr_goodsclass", "number", "01", "name", "Office", "standard", STD, "level", 1, "enable", "1");
        pens = TestData.save("mdr_goodsclass", "number", "0101", "name", "Pens", "standard", STD, "level", 2, "enable", "1",
            "parent", office.getPkValue());
        ballpoint = TestData.save("mdr_goodsclass", "number", "010101", "name", "Ballpoint", "standard", STD, "level", 3,
            "enable", "1", "parent", pens.getPkValue());
        // This class is disabled: it still appears as a root child in the tree, but not in the
        // tree filter.
        TestData.save("mdr_goodsclass", "number", "02", "name", "Old", "standard", STD, "level", 1, "enable", "0");
        goods = TestData.save("ent_prodmanage", "number", "P1", "supplier", d.supplier.getPkValue());
    }

    /** An SPU of the user's supplier in the purchasing org, with one map row per confirm status (goods linked or not). */
    private DynamicObject spu(String number, String status, String origin, Object[]... mapRows) {
        DynamicObject spu = BusinessDataServiceHelper.newDynamicObject("ent_spu");
        spu.set("number", number);
        spu.set("status", status);
        spu.set("origin", origin);
        spu.set("supplier", d.supplier.getPkValue());
        spu.set("orgfield", d.purOrg.getPkValue());
        spu.set("group", ballpoint.getPkValue());
        // Each array adds one map row; m[2] is null when no SKU goods is linked.
        for (Object[] m : mapRows) {
            DynamicObject row = spu.getDynamicObjectCollection("spuskumapentry").addNew();
            row.set("atrvaluename", m[0]);
            row.set("confirmstatus", m[1]);
            row.set("goods", m[2]);
        }
        return TestData.save(spu);
    }

    private DynamicObject spu(String number, Object[]... mapRows) {
        return spu(number, "C", "2", mapRows);
    }

    private HostListView open() {
        return Host.openList("ent_spu", null, new EntProdSpuList());
    }

    private static String confirmStatus(DynamicObject spu, int row) {
        return BusinessDataServiceHelper.loadSingle(spu.getPkValue(), "ent_spu")
            .getDynamicObjectCollection("spuskumapentry").get(row).getString("confirmstatus");
    }

    @Test
    void spl1ListsOwnSpusOfPermittedOrgsByStatusAndOrigin() {
        spu("S1", "C", "2", new Object[] {"Red", "", null});
        spu("S2", "A", "1", new Object[] {"Red", "", null});
        spu("S3", "A", "2", new Object[] {"Red", "", null});
        DynamicObject otherOrg = spu("S4", new Object[] {"Red", "", null});
        otherOrg.set("orgfield", d.rootOrg.getPkValue());
        TestData.save(otherOrg);
        DynamicObject other = TestData.save("bd_supplier", "number", "s2", "name", "Other");
        DynamicObject otherSupplier = spu("S5", new Object[] {"Red", "", null});
        otherSupplier.set("supplier", other.getPkValue());
        TestData.save(otherSupplier);

        List<String> numbers = open().rows.stream().map(r -> r.getString("number")).sorted().toList();
        // S1 (audited, origin 2) and S2 (draft, origin 1) are listed. S3 is a draft of origin 2,
        // S4 is in the root org and S5 belongs to another supplier, so all three are left out.
        assertEquals(Arrays.asList("S1", "S2"), numbers);
    }

    @Test
    void spl2TreeIsTheStandardsClassesWithoutTreeButtons() {
        HostListView v = open();
        TreeNode root = v.getTreeModel().getRoot();
        assertEquals("0", root.getId());
        // The tree view holds the root as its only node, and the classes hang beneath it.
        assertEquals(Collections.singletonList(root), ((TreeView) v.getControl("treeview")).getNodes());
        assertEquals(Arrays.asList("Office", "Old"), root.getChildren().stream().map(TreeNode::getText).toList());
        List<DynamicObject> nodeClasses = Query.load("mdr_goodsclass", v.getTreeModel().getTreeFilter().toArray(new QFilter[0]), "number", -1);
        // The tree filter matches only the enabled classes, loaded here in number order, so "Old"
        // is missing.
        assertEquals(Arrays.asList("Office", "Pens", "Ballpoint"), nodeClasses.stream().map(c -> c.getString("name")).toList());
        // The tree's new, edit and delete buttons are hidden.
        assertEquals(Boolean.FALSE, v.isVisible("btnnew"));
        assertEquals(Boolean.FALSE, v.isVisible("btnedit"));
        assertEquals(Boolean.FALSE, v.isVisible("btndel"));
    }

    @Test
    void spl3NewOnlyUnderALevelThreeClass() {
        HostListView v = open();
        // With no node chosen, and then with a level-2 class chosen, new is refused with the same
        // notice and no form opens.
        v.invokeOperation("new");
        v.clickNode(pens.getString("id"));
        v.invokeOperation("new");
        assertEquals(Arrays.asList(LEVEL3_ONLY, LEVEL3_ONLY), v.notices.stream().map(n -> n.text).toList());
        assertTrue(v.shownForms.isEmpty());
        v.clickNode(ballpoint.getString("id"));
        v.invokeOperation("new");
        assertEquals(OperationStatus.ADDNEW, ((BillShowParameter) v.lastShownForm()).getStatus());
    }

    @Test
    void spl4SubmitSelectedMapRows() {
        DynamicObject spu = spu("S1", new Object[] {"Red", "", goods.getPkValue()}, new Object[] {"Blue", "", null},
            new Object[] {"Green", "", goods.getPkValue()});
        HostListView v = open();
        // List rows follow map rows, so rows 0 and 1 are Red and Blue; Green is not selected.
        v.select(0, 1);
        assertFalse(v.invokeOperation("submit").isSuccess());
        // Red has goods and moves to A, while Blue has none and fails, giving a count of one
        // success and one failure with the failing row named in the detail.
        assertEquals("提交成功1行，失败1行。", v.messages.get(0).text);
        assertEquals("第2行：未关联SKU，不允许提交。", v.messages.get(0).detail);
        assertEquals("A", confirmStatus(spu, 0));
        // Green was not selected, so its status stays empty.
        assertEquals("", confirmStatus(spu, 2));
        // The list shows the new status of row 0 after the operation.
        assertEquals("A", v.rows.get(0).getString("spuskumapentry.confirmstatus"));
    }

    @Test
    void spl5UnsubmitSelectedMapRows() {
        DynamicObject spu = spu("S1", new Object[] {"Red", "A", goods.getPkValue()}, new Object[] {"Blue", "A", goods.getPkValue()});
        HostListView v = open();
        v.select(0);
        // The result is not a success even though a notice reports the withdrawal; only the
        // selected row 0 returns to an empty status, and row 1 stays A.
        assertFalse(v.invokeOperation("unsubmit").isSuccess());
        assertEquals("撤回成功。", v.notices.get(0).text);
        assertEquals("", confirmStatus(spu, 0));
        assertEquals("A", confirmStatus(spu, 1));
        assertEquals("", v.rows.get(0).getString("spuskumapentry.confirmstatus"));
    }
}

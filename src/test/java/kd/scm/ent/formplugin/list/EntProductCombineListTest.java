/*
 * Tests the product combination list plug-in for a signed-in supplier user. The list must show
 * only combinations of the user's own supplier. While that supplier's mall status is "A", the
 * toolbar's new button is refused with a notice and opens no form, whereas the close button passes
 * silently. The setUp fixture saves one combination for the user's supplier and one for a second
 * supplier.
 */
package kd.scm.ent.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.scm.ent.TestData;

class EntProductCombineListTest {
    private TestData d;
    private DynamicObject own;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        // own is the combination the list must show; its id is checked against the single row.
        own = TestData.save("ent_productcombine", "supplier", d.supplier.getPkValue());
        DynamicObject other = TestData.save("bd_supplier", "number", "s2", "name", "Other");
        // The second supplier's combination gives the list a row it has to leave out; without it,
        // the one-row assertion would also pass for a list with no filter at all.
        TestData.save("ent_productcombine", "supplier", other.getPkValue());
    }

    @Test
    void cbl1ListsTheUsersSuppliersCombinations() {
        HostListView v = Host.openList("ent_productcombine", null, new EntProductCombineList());
        assertEquals(1, v.rows.size());
        assertEquals(own.getPkValue(), v.rows.get(0).get("id"));
    }

    @Test
    void cbl2ToolbarNeedsAMallEntry() {
        // Mall status "A" is saved before the list opens, so the plug-in reads it when the toolbar
        // items are clicked.
        d.supplier.set("mallstatus", "A");
        TestData.save(d.supplier);
        HostListView v = Host.openList("ent_productcombine", null, new EntProductCombineList());
        // bar_close is clicked first to show the mall check does not cover every toolbar item:
        // that click must add no notice.
        v.clickItem("toolbarap", "bar_close", null);
        assertTrue(v.notices.isEmpty());
        v.clickItem("toolbarap", "tblnew", "new");
        assertEquals("您尚未入驻商城，无法进行此操作，请先提交“入驻申请”。", v.notices.get(0).text);
        assertTrue(v.shownForms.isEmpty());
    }
}

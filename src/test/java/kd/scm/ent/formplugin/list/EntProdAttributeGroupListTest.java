/*
 * Checks the copy flow of EntProdAttributeGroupList. Clicking tblcopy on a selected group stores
 * option copy in the page's AppCache. Opening the shown form with EntProdAttributeGruopEdit then
 * carries the number over, sets origin to 1, and removes that cache entry.
 */
package kd.scm.ent.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.entity.cache.AppCache;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.bos.host.HostView;
import kd.scm.ent.TestData;
import kd.scm.ent.formplugin.edit.EntProdAttributeGruopEdit;

class EntProdAttributeGroupListTest {
    @Test
    void agl1CopyItemMarksThePageAsCopy() {
        TestData.supplierUser();
        // Origin 2 on the source lets the test see the edit plugin give the copy origin 1.
        TestData.save("ent_prodattributegroup", "number", "g1", "origin", "2");
        HostListView v = Host.openList("ent_prodattributegroup", null, new EntProdAttributeGroupList());
        v.select(0);
        v.clickItem("toolbarap", "tblcopy", "copy");
        assertEquals("copy", AppCache.get(v.getPageId()).get("option", String.class));
        HostView copy = Host.open(v.lastShownForm(), v, new EntProdAttributeGruopEdit());
        assertEquals("g1", copy.getModel().getValue("number"));
        assertEquals("1", copy.getModel().getValue("origin"));
        assertNull(AppCache.get(v.getPageId()).get("option", String.class));
    }
}

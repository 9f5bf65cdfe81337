package kd.scm.ent.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.entity.cache.AppCache;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.scm.ent.TestData;

class EntProdAttributeGroupListTest {
    @Test
    void agl1CopyItemMarksThePageAsCopy() {
        TestData.supplierUser();
        HostListView v = Host.openList("ent_prodattributegroup", null, new EntProdAttributeGroupList());
        v.clickItem("toolbarap", "tblcopy", null);
        assertEquals("copy", AppCache.get(v.getPageId()).get("option", String.class));
    }
}

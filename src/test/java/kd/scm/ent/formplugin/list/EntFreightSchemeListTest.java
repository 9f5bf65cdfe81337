/*
 * Tests the freight-scheme list plugin, opened once per test after setUp saves two schemes under
 * different business partners. The user's supplier also gets a request with cfmstatus B. The tests
 * check that the list shows only the partner's own scheme, and that a second scheme for the same
 * supplier is refused. They also check that deleting a scheme removes it and drops the supplier's
 * entry from the fee cache.
 */
package kd.scm.ent.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.MalFeeHandleHelper;
import kd.scm.ent.TestData;

class EntFreightSchemeListTest {
    private TestData d;
    private DynamicObject own;
    private HostListView v;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        TestData.save("ent_suprequest", "supplier", d.supplier.getPkValue(), "cfmstatus", "B");
        // This scheme belongs to the user's supplier and partner; the next one belongs to another
        // partner and must not be listed.
        own = TestData.save("ent_freightscheme", "supplier", d.supplier.getPkValue(), "bizpartner", d.bizPartner.getPkValue());
        DynamicObject other = TestData.save("bd_bizpartner", "number", "bp2", "name", "Other");
        TestData.save("ent_freightscheme", "bizpartner", other.getPkValue());
        v = Host.openList("ent_freightscheme", null, new EntFreightSchemeList());
    }

    @Test
    void fsl1ListsThePartnersSchemes() {
        assertEquals(1, v.rows.size());
        assertEquals(own.getPkValue(), v.rows.get(0).get("id"));
    }

    @Test
    void fsl2NewIsRefusedWhenTheSupplierHasAScheme() {
        v.invokeOperation("new");
        // Because the supplier already has a scheme, new shows a notice and opens no form.
        assertEquals("一个供应商只能维护一套运费方案。", v.notices.get(0).text);
        assertTrue(v.shownForms.isEmpty());
    }

    @Test
    void fsl3DeleteClearsTheSuppliersFeeCache() {
        // The supplier's fee cache key is "sup_" followed by its id as a string.
        String key = "sup_" + d.supplier.getString("id");
        MalFeeHandleHelper.cache().put(key, "fees");
        // Deleting the only row must remove both the cache entry and the stored scheme.
        v.select(0).invokeOperation("delete");
        assertFalse(MalFeeHandleHelper.cache().containsKey(key));
        assertNull(BusinessDataServiceHelper.loadSingle(own.getPkValue(), "ent_freightscheme"));
    }
}

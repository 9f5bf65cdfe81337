/*
 * Checks that EntPackageSelectionList lists only packages of the user's supplier with origin B. Of
 * three saved packages, one has origin A and one belongs to another supplier. Both drop out,
 * leaving the user's own B package as the single row.
 */
package kd.scm.ent.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.scm.ent.TestData;

class EntPackageSelectionListTest {
    @Test
    void psl1ListsTheUsersSuppliersMallPackages() {
        TestData d = TestData.supplierUser();
        DynamicObject own = TestData.save("ent_packageselection", "headsupplier", d.supplier.getPkValue(), "origin", "B");
        // Same supplier but origin A, so this package must be filtered out.
        TestData.save("ent_packageselection", "headsupplier", d.supplier.getPkValue(), "origin", "A");
        DynamicObject other = TestData.save("bd_supplier", "number", "s2", "name", "Other");
        // Another supplier with origin B; the supplier scope alone removes it.
        TestData.save("ent_packageselection", "headsupplier", other.getPkValue(), "origin", "B");
        HostListView v = Host.openList("ent_packageselection", null, new EntPackageSelectionList());
        assertEquals(1, v.rows.size());
        assertEquals(own.getPkValue(), v.rows.get(0).get("id"));
    }
}

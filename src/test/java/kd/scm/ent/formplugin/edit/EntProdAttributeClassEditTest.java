/*
 * Drives EntProdAttributeClassEdit through the test host to check that a supplier user's attribute
 * classes are tied to that user's supplier. Each test starts from TestData.supplierUser plus a
 * second supplier whose business partner is not the user's, so the two suppliers differ only in
 * who owns them.
 */
package kd.scm.ent.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.scm.ent.TestData;

class EntProdAttributeClassEditTest {
    private TestData d;
    private DynamicObject otherSupplier;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        DynamicObject otherPartner = TestData.save("bd_bizpartner", "number", "bp2", "name", "Other Partner");
        // The foreign supplier that the hiding and picker checks must exclude.
        otherSupplier = TestData.save("bd_supplier", "number", "s2", "name", "Supplier Two", "bizpartner", otherPartner.getPkValue());
    }

    private HostView open(Object pk) {
        return Host.openBill("ent_prodattributeclass", pk, null, new EntProdAttributeClassEdit());
    }

    @Test
    void ace1NewClassTakesTheUsersSupplier() {
        HostView v = open(null);
        assertEquals(d.supplier.getPkValue(), ((DynamicObject) v.getModel().getValue("supplier")).getPkValue());
    }

    @Test
    void ace2ForeignSupplierIsHidden() {
        DynamicObject foreign = TestData.save("ent_prodattributeclass", "number", "c1", "supplier", otherSupplier.getPkValue());
        // A class saved under the foreign supplier gets its supplier field hidden.
        assertEquals(Boolean.FALSE, open(foreign.getPkValue()).isVisible("supplier"));
        DynamicObject own = TestData.save("ent_prodattributeclass", "number", "c2", "supplier", d.supplier.getPkValue());
        // A class under the user's own supplier is expected to report null here, not FALSE, so no
        // hiding is applied to it.
        assertNull(open(own.getPkValue()).isVisible("supplier"));
    }

    @Test
    void ace3SupplierPickerListsTheUsersSuppliers() {
        List<DynamicObject> rows = Host.listRows((ListShowParameter) open(null).openF7("supplier", 0).getFormShowParameter());
        // Only the user's supplier may appear; s2 exists in storage but must not be listed.
        assertEquals(Collections.singletonList(d.supplier.getPkValue()), rows.stream().map(DynamicObject::getPkValue).toList());
    }
}

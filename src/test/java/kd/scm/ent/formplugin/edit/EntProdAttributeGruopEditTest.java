/*
 * Runs EntProdAttributeGruopEdit through the test host: supplier defaulting, the AppCache copy
 * marker read from the parent list page, the copy reset of origin and supplier, the supplier
 * picker filter and closing without a changes prompt. setUp creates the user's supplier through
 * TestData.supplierUser and a second supplier on another business partner for the foreign cases.
 */
package kd.scm.ent.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.scm.ent.TestData;

class EntProdAttributeGruopEditTest {
    private TestData d;
    private DynamicObject otherSupplier;
    private HostView list;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        DynamicObject otherPartner = TestData.save("bd_bizpartner", "number", "bp2", "name", "Other Partner");
        otherSupplier = TestData.save("bd_supplier", "number", "s2", "name", "Supplier Two", "bizpartner", otherPartner.getPkValue());
        list = Host.openList("ent_prodattributegroup", null);
    }

    private HostView open(Object pk) {
        return Host.openBill(list, "ent_prodattributegroup", pk, null, new EntProdAttributeGruopEdit());
    }

    @Test
    void age1NewGroupTakesTheUsersSupplier() {
        HostView v = open(null);
        assertEquals(d.supplier.getPkValue(), ((DynamicObject) v.getModel().getValue("supplier")).getPkValue());
        // The group form fills in the supplier but is expected not to disable it.
        assertNull(v.isEnabled("supplier"));
    }

    @Test
    void age2CopyMarkerIsClearedElseForeignSupplierHidden() {
        DynamicObject foreign = TestData.save("ent_prodattributegroup", "number", "g1", "supplier", otherSupplier.getPkValue());
        // The marker is placed under the parent list's page id before the open that should read
        // it.
        AppCache.get(list.getPageId()).put("option", "copy");
        assertNull(open(foreign.getPkValue()).isVisible("supplier"));
        assertNull(AppCache.get(list.getPageId()).get("option", String.class));
        // Once consumed, the marker is gone, so reopening the foreign group hides its supplier.
        assertEquals(Boolean.FALSE, open(foreign.getPkValue()).isVisible("supplier"));
    }

    @Test
    void age3CopyResetsOriginAndSupplier() {
        DynamicObject stored = TestData.save("ent_prodattributegroup", "number", "g1", "origin", "2", "supplier", otherSupplier.getPkValue());
        HostView v = open(stored.getPkValue());
        v.invokeOperation("copy");
        assertEquals("1", v.getModel().getValue("origin"));
        // Origin goes from 2 back to 1, and the foreign supplier is replaced by the user's.
        assertEquals(d.supplier.getPkValue(), ((DynamicObject) v.getModel().getValue("supplier")).getPkValue());
    }

    @Test
    void age4SupplierPickerListsTheUsersSuppliers() {
        List<DynamicObject> rows = Host.listRows((ListShowParameter) open(null).openF7("supplier", 0).getFormShowParameter());
        assertEquals(Collections.singletonList(d.supplier.getPkValue()), rows.stream().map(DynamicObject::getPkValue).toList());
    }

    @Test
    void age5ClosesWithoutAskingAboutChanges() {
        HostView v = open(null);
        // An edited name would normally raise a save prompt; here close must finish with no
        // confirm shown.
        v.setValue("name", "Colours");
        v.close();
        assertTrue(v.closed);
        assertTrue(v.confirms.isEmpty());
    }
}

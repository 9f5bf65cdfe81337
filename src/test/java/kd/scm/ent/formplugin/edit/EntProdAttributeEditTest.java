/*
 * Checks EntProdAttributeEdit, the attribute form, against a supplier user: supplier defaulting
 * and locking, the copy path, name syncing and the per-category duplicate-name rule. Bills are
 * opened as children of a list view because the plugin reads a copy marker from the AppCache of
 * that list's page id. A test sets the marker, opens a bill, then checks that the marker was
 * removed.
 */
package kd.scm.ent.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.ent.TestData;

class EntProdAttributeEditTest {
    private TestData d;
    private DynamicObject otherSupplier;
    private HostView list;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        DynamicObject otherPartner = TestData.save("bd_bizpartner", "number", "bp2", "name", "Other Partner");
        otherSupplier = TestData.save("bd_supplier", "number", "s2", "name", "Supplier Two", "bizpartner", otherPartner.getPkValue());
        // Parent list whose page id keys the AppCache entry that holds the option marker.
        list = Host.openList("ent_prodattribute", null);
    }

    private HostView open(Object pk) {
        return Host.openBill(list, "ent_prodattribute", pk, null, new EntProdAttributeEdit());
    }

    @Test
    void ate1NewAttributeTakesAndLocksTheOnlySupplier() {
        HostView v = open(null);
        assertEquals(d.supplier.getPkValue(), ((DynamicObject) v.getModel().getValue("supplier")).getPkValue());
        // Unlike the group form, the attribute form also disables the supplier field once it fills
        // it.
        assertEquals(Boolean.FALSE, v.isEnabled("supplier"));
    }

    @Test
    void ate2CopyMarkerIsClearedElseForeignSupplierHidden() {
        DynamicObject foreign = TestData.save("ent_prodattribute", "number", "a1", "supplier", otherSupplier.getPkValue());
        // With option=copy set before opening, the foreign supplier stays visible; that open
        // consumes the marker, so the second open of the same bill hides the supplier again.
        AppCache.get(list.getPageId()).put("option", "copy");
        HostView copied = open(foreign.getPkValue());
        assertNull(copied.isVisible("supplier"));
        assertNull(AppCache.get(list.getPageId()).get("option", String.class));
        assertEquals(Boolean.FALSE, open(foreign.getPkValue()).isVisible("supplier"));
    }

    @Test
    void ate3CopyResetsOriginAndSupplier() {
        DynamicObject stored = TestData.save("ent_prodattribute", "number", "a1", "origin", "2", "supplier", otherSupplier.getPkValue());
        HostView v = open(stored.getPkValue());
        // Copying a stored attribute whose origin is 2 and whose supplier is foreign must give
        // origin 1 and the user's supplier.
        v.invokeOperation("copy");
        assertEquals("1", v.getModel().getValue("origin"));
        assertEquals(d.supplier.getPkValue(), ((DynamicObject) v.getModel().getValue("supplier")).getPkValue());
    }

    @Test
    void ate4NameFollowsTheAttributeName() {
        DynamicObject color = TestData.save("ent_prodattributeclass", "number", "color", "name", "Color");
        HostView v = open(null);
        // Picking the class Color fills name with that class's name, Color.
        v.setValue("prodattributename", color.getPkValue());
        assertEquals("Color", v.getModel().getValue("name"));
    }

    @Test
    void ate5SameNameInOneClassIsRefused() {
        DynamicObject category = TestData.save("mdr_goodsclass", "number", "c1", "name", "Pens", "level", 3);
        DynamicObject color = TestData.save("ent_prodattributeclass", "number", "color", "name", "Color");
        TestData.save("ent_prodattribute", "number", "a1", "group", category.getPkValue(), "prodattributename", color.getPkValue());
        HostView v = open(null);
        // Same group and same attribute class as the stored a1, with only the number different, so
        // save must fail.
        v.setValue("number", "a2").setValue("group", category.getPkValue()).setValue("prodattributename", color.getPkValue());
        assertFalse(v.invokeOperation("save").isSuccess());
        assertEquals("同一个商品分类下属性名称不能重复。", v.notices.get(0).text);
        // Still one stored row: the refused save wrote nothing.
        assertEquals(1, QueryServiceHelper.query("ent_prodattribute", "id", null).size());
    }

    @Test
    void ate6SupplierPickerListsTheUsersSuppliers() {
        List<DynamicObject> rows = Host.listRows((ListShowParameter) open(null).openF7("supplier", 0).getFormShowParameter());
        assertEquals(Collections.singletonList(d.supplier.getPkValue()), rows.stream().map(DynamicObject::getPkValue).toList());
    }
}

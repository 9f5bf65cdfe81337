/*
 * Tests EntProdAttributeValueList on ent_prodattributevalue. setUp saves two attribute classes and
 * three values with create times of 1000, 3000 and 2000 ms, then opens the list. The tests check
 * newest-first order, batch add through a modal ent_prodattributecontent form that refreshes the
 * list on close, the tree new button allowed only at the root, and a copy flow that stamps the
 * user's supplier.
 */
package kd.scm.ent.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.bos.host.HostView;
import kd.scm.ent.TestData;
import kd.scm.ent.formplugin.EntProdAttributeContent;
import kd.scm.ent.formplugin.edit.EntProdAttributeValueEdit;

class EntProdAttributeValueListTest {
    private TestData d;
    private DynamicObject color;
    private HostListView v;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        color = TestData.save("ent_prodattributeclass", "number", "color", "name", "Color");
        DynamicObject size = TestData.save("ent_prodattributeclass", "number", "size", "name", "Size");
        // Create times are out of order, so newest-first sorting gives V2, V3, V1.
        TestData.save("ent_prodattributevalue", "number", "V1", "name", "Red", "group", color.getPkValue(), "createtime", new Date(1000L));
        TestData.save("ent_prodattributevalue", "number", "V2", "name", "Large", "group", size.getPkValue(), "createtime", new Date(3000L));
        TestData.save("ent_prodattributevalue", "number", "V3", "name", "Blue", "group", color.getPkValue(), "createtime", new Date(2000L));
        v = Host.openList("ent_prodattributevalue", null, new EntProdAttributeValueList());
    }

    @Test
    void avl1ListsNewestFirst() {
        assertEquals(Arrays.asList("V2", "V3", "V1"), v.rows.stream().map(r -> r.getString("number")).toList());
    }

    @Test
    void avl2BatchAddOpensTheContentFormForTheNodeAndRefreshesAfter() {
        // Without a selected node, batchnew shows a notice and opens no form.
        v.invokeOperation("batchnew");
        assertEquals("请选择一个属性定义属性值。", v.notices.get(0).text);
        assertTrue(v.shownForms.isEmpty());

        v.clickNode(color.getString("id"));
        v.invokeOperation("batchnew");
        FormShowParameter p = v.lastShownForm();
        assertEquals("ent_prodattributecontent", p.getFormId());
        // The clicked class's id is passed as prodAttributeClass.
        assertEquals(color.getString("id"), p.getCustomParam("prodAttributeClass"));
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertEquals("prodAttributeValueClose", p.getCloseCallBack().getActionId());
        // Saves one new value, Green, through the content form. Closing the child fires the close
        // callback, which reloads the list, and Green, saved last, sorts first.
        HostView content = Host.open(p, v, new EntProdAttributeContent());
        content.getModel().createNewEntryRow("entryentity");
        content.setValue("number", "V4", 0).setValue("name", "Green", 0);
        assertTrue(content.invokeOperation("save").isSuccess());
        // closeChild with null return data still refreshes the rows.
        v.closeChild(null);
        assertEquals(Arrays.asList("Green", "Blue", "Red"), v.rows.stream().map(r -> r.getString("name")).toList());
    }

    @Test
    void avl3TreeNewOnlyAtTheRoot() {
        // At the root, with no node clicked, btnnew raises no notice. After a class node is
        // clicked, it is refused.
        v.click("btnnew");
        assertTrue(v.notices.isEmpty());
        v.clickNode(color.getString("id"));
        v.click("btnnew");
        assertEquals(Collections.singletonList("仅支持维护一级属性。"), v.notices.stream().map(n -> n.text).toList());
    }

    @Test
    void avl4CopyItemMarksThePageAsCopy() {
        v.select(0);
        v.clickItem("toolbarap", "tblcopy", "copy");
        assertEquals("copy", AppCache.get(v.getPageId()).get("option", String.class));
        // The copy keeps V2's number and takes the user's supplier, and the copy marker is removed
        // afterwards.
        HostView copy = Host.open(v.lastShownForm(), v, new EntProdAttributeValueEdit());
        assertEquals("V2", copy.getModel().getValue("number"));
        assertEquals(d.supplier.getPkValue(), ((DynamicObject) copy.getModel().getValue("supplier")).getPkValue());
        assertNull(AppCache.get(v.getPageId()).get("option", String.class));
    }
}

/*
 * Tests the surcharge scheme list plug-in. It lists the schemes of the user's partner, and allot
 * and unallot each accept exactly one selected scheme. Each opens ent_surchargeallot with the
 * scheme id and the operation name, and a success notice follows when the child closes with
 * success "true". setUp saves two schemes of the user's partner and one of another partner, then
 * opens the list into v.
 */
package kd.scm.ent.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.scm.ent.TestData;

class EntSurchargeListTest {
    private DynamicObject own;
    private HostListView v;

    @BeforeEach
    void setUp() {
        TestData d = TestData.supplierUser();
        own = TestData.save("ent_surcharge", "number", "F1", "bizpartner", d.bizPartner.getPkValue());
        TestData.save("ent_surcharge", "number", "F2", "bizpartner", d.bizPartner.getPkValue());
        DynamicObject other = TestData.save("bd_bizpartner", "number", "bp2", "name", "Other");
        TestData.save("ent_surcharge", "number", "F3", "bizpartner", other.getPkValue());
        v = Host.openList("ent_surcharge", null, new EntSurchargeList());
    }

    @Test
    void scl1ListsThePartnersSchemes() {
        assertEquals(2, v.rows.size());
        // F1 is saved first and is expected on row 0, so the test also fixes the list order.
        assertEquals(own.getPkValue(), v.rows.get(0).get("id"));
    }

    @Test
    void scl2AllotAndUnallotOneScheme() {
        // With two rows selected, both operations answer with a message rather than a notice and
        // open no form; unallot runs on the same two-row selection.
        v.select(0, 1).invokeOperation("allot");
        assertEquals("只能选择一个方案分配。", v.messages.get(0).text);
        v.invokeOperation("unallot");
        assertEquals("只能选择一个方案取消分配。", v.messages.get(1).text);
        assertTrue(v.shownForms.isEmpty());

        v.select(0).invokeOperation("allot");
        FormShowParameter p = v.lastShownForm();
        assertEquals("ent_surchargeallot", p.getFormId());
        assertEquals(own.getString("id"), p.getCustomParam("surid"));
        assertEquals("allot", p.getCustomParam("operate"));
        assertEquals("allotcallback", p.getCloseCallBack().getActionId());
        // The child is closed with success "true", and the allot success notice must appear after
        // that close.
        v.closeChild(Collections.singletonMap("success", "true"));
        assertEquals("分配成功。", v.notices.get(0).text);

        // The selection still holds F1, so unallot opens the same form with operate "unallot", and
        // its close gives the second notice.
        v.invokeOperation("unallot");
        assertEquals("unallot", v.lastShownForm().getCustomParam("operate"));
        v.closeChild(Map.of("success", "true"));
        assertEquals("取消分配成功。", v.notices.get(1).text);
    }
}

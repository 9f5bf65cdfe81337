/*
 * Exercises the EntOrgSelectEdit org picker inside the test host. setUp takes the supplier-user
 * fixture, makes its root and purchasing orgs audited, enabled and of one org pattern, and adds
 * two purchasing orgs: orgA is enabled and orgB is not. It also grants the user a permission on
 * both new orgs. Each test opens the picker through open() and reads the rows the plugin binds
 * into the host's gridData. The tests cover the caption label, which orgs are listed and how they
 * page, searching from a later page, and confirming a row back into an opening product bill.
 */
package kd.scm.ent.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.scm.ent.TestData;

class EntOrgSelectEditTest {
    private TestData d;
    private DynamicObject orgA;
    private DynamicObject orgB;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        // The pattern's name "Company" is what ose2 expects in the orgpattern column of the first
        // row.
        DynamicObject pattern = TestData.save("bos_orgpattern", "number", "1", "name", "Company");
        // Status "C" and enable "1" are the values the listed orgs carry, so both fixture orgs are
        // set to them before they are saved again.
        for (DynamicObject org : new DynamicObject[] {d.rootOrg, d.purOrg}) {
            org.set("status", "C");
            org.set("enable", "1");
            org.set("orgpattern", pattern.getPkValue());
            TestData.save(org);
        }
        orgA = TestData.save("bos_org", "number", "p2", "name", "Buying A", "fispurchase", true, "status", "C", "enable", "1");
        // orgB differs from orgA only in number, name and enable "0". ose2 expects just two rows,
        // so orgB must stay out of the list.
        orgB = TestData.save("bos_org", "number", "p3", "name", "Buying B", "fispurchase", true, "status", "C", "enable", "0");
        for (DynamicObject org : new DynamicObject[] {orgA, orgB}) {
            // Both orgs get the same grant, so orgB's absence can only come from its disabled flag
            // and not from a missing permission.
            Host.grant(d.user.getLong("id"), org.getLong("id"), TestData.ENT_APP, "ent_prodmanage", "47150e89000000ac");
        }
    }

    /**
     * Every picker here opens with no parent view. The caption set below is what ose1 reads back
     * from the labelap label.
     */
    private HostView open(Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("ent_orgselect");
        p.setCaption("Choose a purchasing org");
        p.setCustomParams(params);
        return Host.open(p, null, new EntOrgSelectEdit());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(HostView v) {
        // The host keeps each grid's last binding as a map under the grid key. "rows" holds only
        // the rows of the page that is shown, and "datacount" holds the total.
        return (List<Map<String, Object>>) v.gridData.get("entryentity").get("rows");
    }

    @Test
    void ose1CaptionIsShownOnTheLabel() {
        HostView v = open(Collections.singletonMap("orgType", "purorg"));
        assertEquals("Choose a purchasing org", ((Label) v.getControl("labelap")).getText());
    }

    @Test
    void ose2ListsTheUsersAuditedEnabledPurchaseOrgsPageByPage() {
        HostView v = open(Collections.singletonMap("orgType", "purorg"));
        List<Map<String, Object>> rows = rows(v);
        assertEquals(2, rows.size());
        assertEquals("p1", rows.get(0).get("number"));
        assertEquals("Company", rows.get(0).get("orgpattern"));
        assertEquals(orgA.getPkValue(), rows.get(1).get("orgid"));

        ((EntryGrid) v.getControl("entryentity")).getEntryState().setPageRows(1);
        v.showPage("entryentity", 2);
        assertEquals(2, v.gridData.get("entryentity").get("datacount"));
        assertEquals("p2", rows(v).get(0).get("number"));
        assertEquals(1, rows(v).size());

        Map<String, Object> params = new HashMap<>();
        params.put("orgType", "purorg");
        // The orgIds parameter is a bracketed id list. With only the root org in it, the root org
        // comes first even though it is not among the default rows.
        params.put("orgIds", "[" + d.rootOrg.getPkValue() + "]");
        assertEquals("root", rows(open(params)).get(0).get("number"));
    }

    @Test
    void ose3SearchOnALaterPageRebindsWithTheTextFromTheFirstPage() {
        HostView v = open(Collections.singletonMap("orgType", "purorg"));
        ((EntryGrid) v.getControl("entryentity")).getEntryState().setPageRows(1);
        v.showPage("entryentity", 2);
        Map<String, Object> field = new HashMap<>();
        field.put("fieldName", Arrays.asList("number", "name"));
        field.put("value", Collections.singletonList("buying"));
        v.searchEnter("searchap", "buying", Collections.singletonList(field));
        assertEquals("buying", v.getPageCache().get("searchtext"));
        assertEquals(1, rows(v).size());
        assertEquals("Buying A", rows(v).get(0).get("name"));

        // A second search from page 2 with text that matches nothing leaves the grid empty.
        v.showPage("entryentity", 2);
        field.put("value", Collections.singletonList("none"));
        v.searchEnter("searchap", "none", Collections.singletonList(field));
        assertEquals(0, rows(v).size());
    }

    @Test
    void ose4ConfirmReturnsTheSelectedOrgToTheOpener() {
        // Opening the createorg F7 on the product bill makes its plugin show the picker.
        // lastShownForm hands that parameter to a picker whose parent is the product view, so the
        // returned data reaches the bill.
        HostView product = Host.openBill("ent_prodmanage", null, null, new EntProdManageEdit());
        product.openF7("createorg", 0);
        HostView picker = Host.open(product.lastShownForm(), product, new EntOrgSelectEdit());
        // Confirming with no row selected only raises a notice and leaves the picker open.
        picker.invokeOperation("confirm");
        assertEquals("请选择一行数据。", picker.notices.get(0).text);
        assertFalse(picker.closed);

        // Row index 1 is orgA, following the order asserted in ose2.
        picker.selectRows("entryentity", 1);
        picker.invokeOperation("confirm");
        assertTrue(picker.closed);
        // The picker returns a map whose orgIdList holds string ids, and the opener puts the
        // chosen org into createorg.
        assertEquals(Collections.singletonList(orgA.getString("id")), ((Map<?, ?>) picker.returnData).get("orgIdList"));
        assertEquals(orgA.getPkValue(), ((DynamicObject) product.getModel().getValue("createorg")).getPkValue());
    }
}

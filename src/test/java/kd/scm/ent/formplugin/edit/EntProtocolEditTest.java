/*
 * Tests the price-protocol bill plugin on one saved protocol with three entry rows, driving
 * clicks, row selection and toolbar operations through a host view. Row 0 is plan1/purOrg with
 * price type B, minimum quantity 10 and tax price 5. Row 1 is plan2/org2 with type A, and row 2 is
 * plan1/purOrg with type B and tax price 8. Tests pick rows by these indexes, so changing their
 * order in setUp changes what each test checks.
 */
package kd.scm.ent.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.ent.TestData;

class EntProtocolEditTest {
    private TestData d;
    private DynamicObject plan1;
    private DynamicObject plan2;
    private DynamicObject protocol;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        plan1 = TestData.save("pmm_purchaseplan", "number", "PL1");
        plan2 = TestData.save("pmm_purchaseplan", "number", "PL2");
        DynamicObject org2 = TestData.save("bos_org", "number", "p2", "name", "Purchasing 2", "fispurchase", true);
        protocol = BusinessDataServiceHelper.newDynamicObject("ent_protocol");
        protocol.set("billno", "XY001");
        protocol.set("org", d.purOrg.getPkValue());
        protocol.set("curr", d.currency.getPkValue());
        protocol.set("loccurr", d.currency.getPkValue());
        // Rows 0 and 2 share plan1 and purOrg, so pte5 can check that rows with the same plan are
        // grouped together in entry order.
        row(plan1, d.purOrg, "B", "10", "5");
        row(plan2, org2, "A", "0", "7");
        row(plan1, d.purOrg, "B", "0", "8");
        TestData.save(protocol);
    }

    /**
     * Appends an entry row to the unsaved protocol; amounts are passed as strings and built as
     * BigDecimal so the values are exact.
     */
    private void row(DynamicObject plan, DynamicObject org, String priceType, String minQty, String taxPrice) {
        DynamicObject r = protocol.getDynamicObjectCollection("entryentity").addNew();
        r.set("purplanid", plan.getPkValue());
        r.set("purorg", org.getPkValue());
        r.set("entrypricetype", priceType);
        r.set("minorderqty", new BigDecimal(minQty));
        r.set("taxprice", new BigDecimal(taxPrice));
    }

    private HostView open() {
        // Opens the saved protocol by pk, so the view loads the three rows saved in setUp.
        return Host.openBill("ent_protocol", protocol.getPkValue(), null, new EntProtocolEdit());
    }

    @Test
    void pte1LadderColumnsFollowTheParam() {
        HostView v = open();
        assertFalse(v.isVisible("entrypricetype"));
        assertFalse(v.isVisible("ladderprice"));
        // The view is reopened because the first one was opened before the latestladderprice
        // parameter was set.
        TestData.param("UUPIH+47DAK", "latestladderprice", "true");
        v = open();
        assertTrue(v.isVisible("entrypricetype"));
        assertTrue(v.isVisible("ladderprice"));
    }

    @Test
    void pte2PurchasePlanLinkOpensOrgShow() {
        // Row 1 refers to plan2, so the modal ent_purchaseorgshow form must carry plan2's id as
        // purplanId and return through the purplanid callback.
        HostView v = open().clickLink("entryentity", "purplanid", 1);
        FormShowParameter f = v.lastShownForm();
        assertEquals("ent_purchaseorgshow", f.getFormId());
        assertEquals(ShowType.Modal, f.getOpenStyle().getShowType());
        assertEquals(plan2.getLong("id"), (Long) f.getCustomParam("purplanId"));
        assertEquals("purplanid", f.getCloseCallBack().getActionId());
    }

    @Test
    void pte3RowClickIsRemembered() {
        HostView v = open().clickRow("entryentity", 2);
        // The clicked row index is kept in the page cache under "row" as a string.
        assertEquals("2", v.getPageCache().get("row"));
    }

    @Test
    void pte4LadderPriceFormForLadderRowsOnly() {
        HostView v = open().clickRow("entryentity", 1);
        // Row 1 has price type A, so the operation fails with an error notice and opens no form.
        assertFalse(v.invokeOperation("setladderprice").isSuccess());
        assertEquals("error: 只有价格类型为阶梯价才能设置阶梯价。", v.notices.get(0).toString());
        assertTrue(v.shownForms.isEmpty());

        v.clickRow("entryentity", 0);
        // Row 0 has type B, so pbd_ladderprice opens with status "1" and the tiers serialized as
        // JSON in ladderPrices.
        assertTrue(v.invokeOperation("setladderprice").isSuccess());
        FormShowParameter f = v.lastShownForm();
        assertEquals("pbd_ladderprice", f.getFormId());
        assertEquals("1", f.getCustomParam("status"));
        assertEquals("setladderprice", f.getCloseCallBack().getActionId());
        List<JSONObject> tiers = JSON.parseArray(f.getCustomParam("ladderPrices"), JSONObject.class);
        // With minorderqty 10 and taxprice 5, the first tier runs from 10 to 11 and the second
        // starts at 11 at price 5 in the bill currency.
        assertEquals(2, tiers.size());
        assertEquals(0, new BigDecimal("10").compareTo(tiers.get(0).getBigDecimal("qtyfrom")));
        assertEquals(0, new BigDecimal("11").compareTo(tiers.get(0).getBigDecimal("qtyto")));
        assertEquals(0, new BigDecimal("11").compareTo(tiers.get(1).getBigDecimal("qtyfrom")));
        assertEquals(0, new BigDecimal("5").compareTo(tiers.get(1).getBigDecimal("ladprice")));
        assertEquals(d.currency.getLong("id"), tiers.get(1).getLongValue("curr"));
    }

    @Test
    void pte4LadderPriceFollowsTheCurrentSelection() {
        HostView v = open();
        // With no row clicked or selected, the operation fails with a tip asking for a row.
        assertFalse(v.invokeOperation("setladderprice").isSuccess());
        assertEquals("tip: 请选择一行数据。", v.notices.get(0).toString());

        // Row 1 is clicked but row 2 is selected; the form shows row 2's price 8, so the selection
        // wins over the click.
        v.clickRow("entryentity", 1).selectRows("entryentity", 2);
        assertTrue(v.invokeOperation("setladderprice").isSuccess());
        assertEquals(0, new BigDecimal("8").compareTo(JSON.parseArray(v.lastShownForm().getCustomParam("ladderPrices"), JSONObject.class).get(0).getBigDecimal("ladprice")));

        // After row 2 is clicked and then deleted, selecting row 1 (type A) must be refused rather
        // than use the removed row.
        v.clickRow("entryentity", 2);
        v.getModel().deleteEntryRow("entryentity", 2);
        v.selectRows("entryentity", 1);
        assertFalse(v.invokeOperation("setladderprice").isSuccess());
        assertEquals("error: 只有价格类型为阶梯价才能设置阶梯价。", v.notices.get(1).toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    void pte5OrgEntrySetGroupsRowsByPlanAndOrg() {
        HostView v = open();
        // The ent_purorgentryset form gets the protocol id, both currencies, the header org as
        // orgId and lock set to TRUE.
        assertTrue(v.invokeOperation("orgentryset").isSuccess());
        FormShowParameter f = v.lastShownForm();
        assertEquals("ent_purorgentryset", f.getFormId());
        assertEquals("orgentryset", f.getCloseCallBack().getActionId());
        assertEquals(protocol.getPkValue(), f.getCustomParam("protocolId"));
        assertEquals(d.currency.getPkValue(), f.getCustomParam("curr"));
        assertEquals(d.currency.getPkValue(), f.getCustomParam("loccurr"));
        assertEquals(Boolean.TRUE, f.getCustomParam("lock"));
        assertEquals(d.purOrg.getLong("id"), (Long) f.getCustomParam("orgId"));
        // entrypros maps each plan id to the row maps of that plan, each carrying the row id:
        // plan1 gets rows 0 and 2 in entry order, and plan2 gets row 1.
        Map<Long, List<Map<String, Object>>> pros = f.getCustomParam("entrypros");
        assertEquals(2, pros.size());
        List<DynamicObject> rows = protocol.getDynamicObjectCollection("entryentity");
        List<Map<String, Object>> first = pros.get(plan1.getLong("id"));
        assertEquals(2, first.size());
        assertEquals(rows.get(0).getPkValue(), first.get(0).get("id"));
        assertEquals(rows.get(2).getPkValue(), first.get(1).get("id"));
        assertEquals(rows.get(1).getPkValue(), pros.get(plan2.getLong("id")).get(0).get("id"));
    }
}

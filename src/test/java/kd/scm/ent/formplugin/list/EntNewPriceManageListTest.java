/*
 * Runs EntNewPriceManageList on ent_newpricelog for a supplier user. setUp saves a price request
 * whose single goods row carries two ladder tiers in unsorted order. For the user's goods it logs
 * a type-B entry sourced from that request and a type-A entry sourced from a product request. It
 * also logs another supplier's goods, and turns latestladderprice on through TestData.param before
 * opening the list. The tests cover row scope, per-row operations and links, column visibility,
 * link targets, and the ladder price operation.
 */
package kd.scm.ent.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.scm.ent.TestData;

/**
 * The latest price log of a supplier user: its scope, operation column, links and the ladder price view.
 */
class EntNewPriceManageListTest {
    /**
     * Kept as a field because the ladder test adds a goods row for the same supplier and reads the
     * currency.
     */
    private TestData d;
    private DynamicObject protocol;
    private DynamicObject request;
    /**
     * Type-B log sourced from the price request; it is the only row that gets the ladder
     * operation.
     */
    private DynamicObject ladderLog;
    /**
     * Type-A log sourced from a product request; it gets no operation, and its source number is
     * not a link.
     */
    private DynamicObject prodLog;
    private HostListView v;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        DynamicObject goods = TestData.save("ent_prodmanage", "number", "G1", "supplier", d.supplier.getPkValue());
        protocol = TestData.save("ent_protocol", "billno", "XY-1");
        DynamicObject pool = TestData.save("ent_prodpool", "goods", goods.getPkValue(), "protocol", protocol.getPkValue());
        request = TestData.save("ent_pricerequest", "billno", "TJ-1", "curr", d.currency.getPkValue());
        DynamicObject row = request.getDynamicObjectCollection("entryentity").addNew();
        row.set("goods", goods.getPkValue());
        DynamicObjectCollection tiers = row.getDynamicObjectCollection("subentryentity");
        // Tiers are saved out of order: tier 0 starts at 10 at price 110, and tier 1 runs from 1
        // to 10 at 113. Sorting by qtyfrom puts the 1-start tier first and the 110 tier second.
        tiers.addNew().set("qtyfrom", new BigDecimal("10"));
        tiers.get(0).set("ladprice", new BigDecimal("110"));
        tiers.addNew().set("qtyfrom", new BigDecimal("1"));
        tiers.get(1).set("qtyto", new BigDecimal("10"));
        tiers.get(1).set("ladprice", new BigDecimal("113"));
        TestData.save(request);
        ladderLog = log(goods, pool, "B", "pmm_priceaudit", request);
        prodLog = log(goods, pool, "A", "pmm_prodaudit", TestData.save("ent_prodrequest", "billno", "SJ-1"));
        DynamicObject foreign = TestData.save("ent_prodmanage", "number", "G2",
            "supplier", TestData.save("bd_supplier", "number", "s2", "name", "Other").getPkValue());
        // Goods of another supplier; this log must be left out, leaving two rows.
        log(foreign, null, "B", "pmm_priceaudit", request);
        // Turns latestladderprice on, which the ladderprice column visibility test reads.
        TestData.param("UUPIH+47DAK", "latestladderprice", "true");
        v = Host.openList("ent_newpricelog", null, new EntNewPriceManageList());
    }

    /**
     * Saves a log that points at goods, an optional pool (stored as null when none is given), a
     * price type, and a source bill by both id and billno.
     */
    private static DynamicObject log(DynamicObject goods, DynamicObject pool, String pricetype, String srcType, DynamicObject src) {
        return TestData.save("ent_newpricelog", "goods", goods.getPkValue(), "goodspool", pool == null ? null : pool.getPkValue(),
            "pricetype", pricetype, "srcentitybilltype", srcType, "srcbillid", src.getString("id"), "srcbillno", src.getString("billno"));
    }

    @Test
    void npl1ListsOnlyLogsOfTheUsersSuppliers() {
        assertEquals(2, v.rows.size());
        assertTrue(v.indexOf(ladderLog.getPkValue()) >= 0 && v.indexOf(prodLog.getPkValue()) >= 0);
    }

    @Test
    void npl2OperationColumnAndSourceLinkFollowTheRow() {
        int ladder = v.indexOf(ladderLog.getPkValue());
        int prod = v.indexOf(prodLog.getPkValue());
        // Only the ladder log exposes the ladder operation; the product log's operation list is
        // empty.
        assertEquals(Collections.singletonList("viewladdderprice"), v.visibleOperations.get(ladder));
        assertTrue(v.visibleOperations.get(prod).isEmpty());
        assertTrue(v.noLinks.get(ladder).isEmpty());
        // noLinks lists the columns shown without a link: the product log loses srcbillno, while
        // the ladder log keeps all of its links.
        assertEquals(Collections.singletonList("srcbillno"), v.noLinks.get(prod));
    }

    @Test
    void npl3LadderColumnFollowsTheParameter() {
        assertTrue(v.visible.get("ladderprice"));
    }

    @Test
    void npl4LinksOpenProtocolAndSourceBill() {
        int ladder = v.indexOf(ladderLog.getPkValue());
        int prod = v.indexOf(prodLog.getPkValue());
        // Each row is clicked before its links. The order of the clicks fixes the order of
        // shownForms: product request, protocol, price request.
        v.clickRow(prod);
        v.clickLink("srcbillno", prod);
        v.clickRow(ladder);
        v.clickLink("goodspool_protocol_billno", ladder);
        v.clickLink("srcbillno", ladder);
        List<String> forms = Arrays.asList(v.shownForms.stream().map(FormShowParameter::getFormId).toArray(String[]::new));
        assertEquals(Arrays.asList("ent_prodrequest", "ent_protocol", "ent_pricerequest"), forms);
        BillShowParameter shown = (BillShowParameter) v.shownForms.get(2);
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        // The source price request opens by its own id, and the protocol link opens the pool's
        // protocol.
        assertEquals(request.getString("id"), String.valueOf(shown.getPkId()));
        assertEquals(protocol.getString("id"), String.valueOf(((BillShowParameter) v.shownForms.get(1)).getPkId()));
    }

    @Test
    void npl5ViewLadderPriceShowsSortedTiersOrRefusesWithoutThem() {
        // another goods row of the source bill: its tiers are not the log's
        DynamicObject row = request.getDynamicObjectCollection("entryentity").addNew();
        // Its tiers, priced 56.5 and 50, must not leak into the result, which holds exactly the
        // log goods' two tiers.
        row.set("goods", TestData.save("ent_prodmanage", "number", "G2", "supplier", d.supplier.getPkValue()).getPkValue());
        row.getDynamicObjectCollection("subentryentity").addNew().set("ladprice", new BigDecimal("56.5"));
        row.getDynamicObjectCollection("subentryentity").addNew().set("ladprice", new BigDecimal("50"));
        TestData.save(request);
        v.select(v.indexOf(ladderLog.getPkValue()));
        assertTrue(v.invokeOperation("viewladdderprice").isSuccess());
        FormShowParameter shown = v.shownForms.get(0);
        assertEquals("pbd_ladderprice", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("setladderprice", shown.getCloseCallBack().getActionId());
        assertEquals("1", shown.getCustomParams().get("status"));
        // ladderPrices arrives as a JSON string. After the sort, tier 0 starts at 1 and tier 1
        // costs 110, and each tier carries the request's currency id.
        JSONArray tiers = JSON.parseArray((String) shown.getCustomParams().get("ladderPrices"));
        assertEquals(2, tiers.size());
        assertEquals(1, tiers.getJSONObject(0).getIntValue("qtyfrom"));
        assertEquals(110, tiers.getJSONObject(1).getIntValue("ladprice"));
        assertEquals(d.currency.getLong("id"), tiers.getJSONObject(1).getLongValue("curr"));

        // Clearing the log goods' tiers makes the operation fail with a notice, and no second form
        // opens.
        request.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").clear();
        TestData.save(request);
        assertFalse(v.invokeOperation("viewladdderprice").isSuccess());
        assertEquals("商品未录阶梯价。", v.notices.get(0).text);
        assertEquals(1, v.shownForms.size());
    }
}

/*
 * Tests the EntPriceRequestEdit plugin for price-adjustment request bills. Fixtures are goods of
 * the supplier user, each linked to a product pool through a protocolentry row on the goods;
 * pool() builds that pool and that link. openFromPools opens a new request from pool ids, which
 * fills header defaults and one entry row per pool. Other tests open an empty bill, a stored one,
 * or one seeded from goods ids. The tests cover price recalculation, pickers and their filters,
 * confirm prompts, the bulk-adjust and ladder-price dialogs, links, and the checks that run on
 * save, submit and resubmit.
 */
package kd.scm.ent.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.ent.TestData;
import kd.scm.ent.formplugin.EntAdjustPricePlugin;
import kd.scm.malcore.domain.LadderPriceInfo;

class EntPriceRequestEditTest {
    private TestData d;
    private DynamicObject goods;
    private DynamicObject pool;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        goods = product("G1");
        // The default pool is listed ("A") and tied to no protocol.
        pool = pool(goods, "A", null);
    }

    private DynamicObject product(String number) {
        return TestData.save("ent_prodmanage", "number", number, "name", number, "supplier", d.supplier.getPkValue(), "taxtype", "1");
    }

    /** A pool of the goods at tax price 113 (rate 13), listed on the goods; with tiers it is a ladder price pool. */
    private DynamicObject pool(DynamicObject prod, String mallStatus, Object protocol, String... tiers) {
        // Every pool holds tax price 113, price 100 at rate 13 and a minimum order quantity of 5,
        // so the tests can derive expected limits from 113.
        DynamicObject p = TestData.save("ent_prodpool", "goods", prod.getPkValue(), "auditorg", d.purOrg.getPkValue(), "mallstatus", mallStatus,
            "taxprice", new BigDecimal("113"), "price", new BigDecimal("100"), "taxrate", new BigDecimal("13"), "minorderqty", new BigDecimal("5"),
            "protocol", protocol);
        if (tiers.length > 0) {
            // The same primary key is loaded as pmm_prodpool to reach its priceentry tiers.
            DynamicObject pmm = BusinessDataServiceHelper.loadSingle(p.getPkValue(), "pmm_prodpool");
            for (int i = 0; i < tiers.length; i++) {
                DynamicObject tier = pmm.getDynamicObjectCollection("priceentry").addNew();
                // Tier i covers quantity i×10 up to i×10+10. For example, tiers "113","100" give
                // 0–10 at 113 and 10–20 at 100.
                tier.set("qtyfrom", new BigDecimal(i * 10));
                tier.set("qtyto", new BigDecimal(i * 10 + 10));
                tier.set("ladprice", new BigDecimal(tiers[i]));
            }
            TestData.save(pmm);
        }
        // The goods' protocolentry row ties the goods to this pool and protocol. pqe3 picks by
        // this row's key, and pqe10 later repoints it.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(prod.getPkValue(), "ent_prodmanage");
        DynamicObject row = stored.getDynamicObjectCollection("protocolentry").addNew();
        row.set("prodpool", p.getPkValue());
        row.set("protocol", protocol);
        TestData.save(stored);
        return p;
    }

    private HostView openFromPools(DynamicObject... pools) {
        Map<String, Object> params = new HashMap<>();
        // Pool ids are sent as a bracketed comma list, such as "[11,12]", and the supplier as a
        // long.
        params.put("prodPoolIdSet", "[" + String.join(",", Arrays.stream(pools).map(p -> p.getString("id")).toArray(String[]::new)) + "]");
        params.put("supplier", d.supplier.getLong("id"));
        return Host.openBill("ent_pricerequest", null, params, new EntPriceRequestEdit());
    }

    private static BigDecimal value(HostView v, String key, int row) {
        return (BigDecimal) v.getModel().getValue(key, row);
    }

    private static long id(Object basedata) {
        // Null base data reads as 0, so an empty field compares unequal to any real id.
        return basedata == null ? 0L : ((DynamicObject) basedata).getLong("id");
    }

    @Test
    void pqe1NewFromPools() {
        // The second pool has status "B" and two tiers, so its row becomes a ladder-price row.
        DynamicObject ladder = pool(product("G2"), "B", null, "113", "100");
        HostView v = openFromPools(pool, ladder);
        DynamicObject bill = v.getModel().getDataEntity();
        assertEquals(d.purOrg.getPkValue(), id(bill.get("org")));
        assertEquals(d.supplier.getPkValue(), id(bill.get("supplier")));
        assertEquals(d.bizPartner.getPkValue(), id(bill.get("bizpartner")));
        assertEquals(d.user.getPkValue(), id(bill.get("person")));
        assertEquals(d.currency.getPkValue(), id(bill.get("curr")));
        List<DynamicObject> rows = v.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(pool.getPkValue(), id(rows.get(0).get("prodpool")));
        assertEquals(goods.getPkValue(), id(rows.get(0).get("goods")));
        assertEquals(0, new BigDecimal("113").compareTo(rows.get(0).getBigDecimal("taxprice_old")));
        assertEquals(0, new BigDecimal("100").compareTo(rows.get(0).getBigDecimal("price")));
        assertEquals("A", rows.get(0).getString("pricetype"));
        // The plain pool's row gets price type "A" and the tiered pool's row gets "B", carrying
        // one subentry per tier.
        assertEquals("B", rows.get(1).getString("pricetype"));
        assertEquals(2, rows.get(1).getDynamicObjectCollection("subentryentity").size());
    }

    @Test
    void pqe2DisplayOfAStoredRequest() {
        // A protocol entry priced at 100 becomes the reference for protocolpricelimit.
        DynamicObject entry = TestData.save("ent_protocolentry_bd", "taxprice", new BigDecimal("100"));
        pool.set("protocolentry", entry.getPkValue());
        TestData.save(pool);
        TestData.param("UUPIH+47DAK", "latestladderprice", "true");
        // Removing the newmalversion parameter, with the other parameter set to true, is the
        // configuration under which the ladderprice field is expected to be visible.
        DeleteServiceHelper.delete("bos_sysctrlparam", new QFilter("key", "=", "newmalversion").toArray());
        HostView v = openFromPools(pool);
        v.getModel().setValue("taxprice", new BigDecimal("135.60"), 0);
        v.invokeOperation("save");

        HostView stored = Host.openBill("ent_pricerequest", v.getModel().getValue("id"), null, new EntPriceRequestEdit());
        // 135.60 over the old 113 is a 20% rise. The rise of 35.6% over the protocol price 100 is
        // shown as "36.00%".
        assertEquals("20.00%", stored.getModel().getValue("pricelimit", 0));
        assertEquals("36.00%", stored.getModel().getValue("protocolpricelimit", 0));
        assertEquals(0, new BigDecimal("100").compareTo(value(stored, "protaxprice", 0)));
        assertEquals(Boolean.FALSE, stored.isVisible("protocolnumber"));
        assertEquals(Boolean.FALSE, stored.isEnabled("org"));
        assertEquals(Boolean.TRUE, stored.isVisible("ladderprice"));
        assertEquals(Boolean.FALSE, stored.isVisible("resubmit"));
        // Loading a stored request must not leave the model marked as changed.
        assertFalse(stored.getModel().getDataChanged());
    }

    @Test
    void pqe3PickGoods() {
        DynamicObject offSale = product("G2");
        // A second goods whose only pool has status "C"; the goods picker is expected to leave it
        // out.
        pool(offSale, "C", null);
        HostView v = Host.openBill("ent_pricerequest", null, null, new EntPriceRequestEdit());
        // Clearing the approving unit makes the goods F7 cancel with a notice.
        v.setValue("org", null);
        assertTrue(v.openF7("goods", 0).isCancel());
        assertEquals("请先选择审批单位。", v.notices.get(0).text);

        v.setValue("org", d.purOrg.getPkValue());
        ListShowParameter list = (ListShowParameter) v.openF7("goods", 0).getFormShowParameter();
        List<DynamicObject> listed = Host.listRows(list);
        assertEquals(1, listed.size());
        assertEquals(goods.getPkValue(), listed.get(0).getPkValue());

        ListSelectedRow picked = new ListSelectedRow(goods.getPkValue());
        // The selection names the goods and, as entry key, its protocolentry row, which is how the
        // plugin finds the pool to fill in.
        picked.setEntryPrimaryKeyValue(listed.get(0).getDynamicObjectCollection("protocolentry").get(0).getPkValue());
        ListSelectedRowCollection selection = new ListSelectedRowCollection();
        selection.add(picked);
        v.pickF7("goods", 0, selection);
        assertEquals(pool.getPkValue(), id(v.getModel().getValue("prodpool", 0)));
        assertEquals(0, new BigDecimal("113").compareTo(value(v, "taxprice", 0)));
        // Right after the pick the tax price equals the old 113, and the limit shows "-".
        assertEquals("-", v.getModel().getValue("pricelimit", 0));

        // Without a merchant, clicking the goods cell raises a confirm, and the goods list is
        // empty.
        v.getModel().setValue("supplier", null);
        v.clickCell("entryentity", "goods", 0);
        assertEquals("请先录入“商家”，再录入商品明细。", v.confirms.get(0).text);
        assertTrue(Host.listRows((ListShowParameter) v.openF7("goods", 0).getFormShowParameter()).isEmpty());
    }

    @Test
    void pqe4SupplierBringsItsPartner() {
        DynamicObject partner = TestData.save("bd_bizpartner", "number", "bp2", "name", "Other");
        DynamicObject supplier = TestData.save("bd_supplier", "number", "s2", "bizpartner", partner.getPkValue());
        HostView v = Host.openBill("ent_pricerequest", null, null, new EntPriceRequestEdit());
        v.setValue("supplier", supplier.getPkValue());
        // Choosing a supplier copies that supplier's business partner into the header.
        assertEquals(partner.getPkValue(), id(v.getModel().getValue("bizpartner")));
    }

    @Test
    void pqe5PriceFromTaxPriceOrRate() {
        HostView v = openFromPools(pool(product("G2"), "A", null, "113", "100"));
        v.setValue("taxprice", new BigDecimal("226"), 0);
        // 226 / 1.13 = 200.00, and (226 − 113) / 113 gives "100.00%". The first ladder tier also
        // takes the new tax price.
        assertEquals(new BigDecimal("200.00"), value(v, "price", 0));
        assertEquals("100.00%", v.getModel().getValue("pricelimit", 0));
        assertEquals(0, new BigDecimal("226").compareTo(v.getModel().getEntryEntity("subentryentity").get(0).getBigDecimal("ladprice")));
        // At rate 0 the price equals the tax price, shown as 226.00.
        v.setValue("taxrate", new BigDecimal("0"), 0);
        assertEquals(new BigDecimal("226.00"), value(v, "price", 0));
    }

    @Test
    void pqe6GoodsChangeClearsThePoolValues() {
        HostView v = openFromPools(pool(product("G2"), "A", null, "113", "100"));
        // Clearing the goods empties the row's pool, zeroes the old tax price and the rate, and
        // drops its tiers.
        v.setValue("goods", null, 0);
        assertNull(v.getModel().getValue("prodpool", 0));
        assertEquals(BigDecimal.ZERO, v.getModel().getValue("taxprice_old", 0));
        assertEquals(BigDecimal.ZERO, v.getModel().getValue("taxrate", 0));
        assertTrue(v.getModel().getEntryEntity("subentryentity").isEmpty());
    }

    @Test
    void pqe7ApprovingUnitPickerAndConfirm() {
        HostView v = openFromPools(pool);
        // The org F7 is cancelled, and the plugin shows ent_orgselect restricted to purchasing
        // orgs instead.
        assertTrue(v.openF7("org", 0).isCancel());
        FormShowParameter picker = v.lastShownForm();
        assertEquals("ent_orgselect", picker.getFormId());
        assertEquals("purorg", picker.getCustomParam("orgType"));
        HashMap<String, Object> picked = new HashMap<>();
        picked.put("orgIdList", Collections.singletonList(d.rootOrg.getString("id")));
        // The returned orgIdList does not change the org straight away; a Yes/No confirm comes
        // first.
        v.closeChild(picked);
        assertEquals("审批单位切换将清空分录，是否继续？", v.confirms.get(0).text);
        assertEquals(MessageBoxOptions.YesNo, v.confirms.get(0).options);
        // No keeps the old org and the row. Yes in the next step takes the root org and clears
        // every row.
        v.answer(MessageBoxResult.No);
        assertEquals(d.purOrg.getPkValue(), id(v.getModel().getValue("org")));
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));

        v.closeChild(picked);
        v.answer(MessageBoxResult.Yes);
        assertEquals(d.rootOrg.getPkValue(), id(v.getModel().getValue("org")));
        assertEquals(0, v.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void pqe8BulkAdjustThroughTheDialog() {
        HostView v = openFromPools(pool);
        v.clickItem("tbmain", "bar_adjust", null);
        FormShowParameter shown = v.lastShownForm();
        assertEquals("ent_adjustprice", shown.getFormId());
        // The dialog's close callback id "adjustPrice" routes its result back to this bill.
        assertEquals("adjustPrice", shown.getCloseCallBack().getActionId());
        HostView dialog = Host.open(shown, v, new EntAdjustPricePlugin());
        dialog.setValue("adjustmode", "1").setValue("adjusttype", "2").setValue("percent", new BigDecimal("12.5"));
        dialog.invokeOperation("adjustprice");
        assertTrue(dialog.closed);
        // Adjust type "2" at 12.5% raises 113 to 113 × 1.125 = 127.125, and 127.125 / 1.13 gives
        // price 112.50.
        assertEquals(0, new BigDecimal("127.125").compareTo(value(v, "taxprice", 0)));
        assertEquals(new BigDecimal("112.50"), value(v, "price", 0));
        assertEquals("12.50%", v.getModel().getValue("pricelimit", 0));
    }

    @Test
    void pqe8PercentIsAppliedUnrounded() {
        HostView v = openFromPools(pool);
        v.clickItem("tbmain", "bar_adjust", null);
        Host.open(v.lastShownForm(), v, new EntAdjustPricePlugin()).setValue("adjustmode", "1").setValue("adjusttype", "1")
            .setValue("percent", new BigDecimal("12.5")).invokeOperation("adjustprice");
        // Adjust type "1" lowers by the same percent: 113 × 0.875 = 98.875, with no rounding of
        // the tax price.
        assertEquals(0, new BigDecimal("98.875").compareTo(value(v, "taxprice", 0)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void pqe9SetLadderPrice() {
        HostView v = openFromPools(pool, pool(product("G2"), "A", null, "113", "100"));
        v.clickRow("entryentity", 0);
        // Row 0 is a fixed-price row, so the operation fails with a notice.
        assertFalse(v.invokeOperation("setladderprice").isSuccess());
        assertEquals("只有价格类型为阶梯价才能设置阶梯价。", v.notices.get(0).text);

        // Row 1 is the ladder row, and selectRows with no indices leaves no row selected, so the
        // clicked row alone is used.
        v.clickRow("entryentity", 1).selectRows("entryentity");
        v.invokeOperation("setladderprice");
        FormShowParameter ladder = v.lastShownForm();
        assertEquals("pbd_ladderprice", ladder.getFormId());
        // The current tiers go to the ladder form as a JSON string, which includes the 100 tier.
        assertTrue(((String) ladder.getCustomParam("ladderPrices")).contains("\"ladprice\":100"));
        Map<String, Object> back = new HashMap<>();
        back.put("entry", Arrays.asList(new LadderPriceInfo(new BigDecimal("1"), new BigDecimal("50"), new BigDecimal("90"), d.currency.getLong("id")),
            new LadderPriceInfo(new BigDecimal("50"), BigDecimal.ZERO, new BigDecimal("80"), d.currency.getLong("id"))));
        // Two tiers priced 90 and 80 come back. The row's tiers are replaced, and its tax price
        // takes the first tier's 90.
        v.closeChild(back);
        assertEquals(0, new BigDecimal("90").compareTo(value(v, "taxprice", 1)));
        List<DynamicObject> tiers = v.getModel().getEntryEntity("entryentity").get(1).getDynamicObjectCollection("subentryentity");
        assertEquals(2, tiers.size());
        assertEquals(0, new BigDecimal("80").compareTo(tiers.get(1).getBigDecimal("ladprice")));
        // the clicked row is used up; with no row selected either, nothing opens
        assertFalse(v.invokeOperation("setladderprice").isSuccess());
        assertEquals(ladder, v.lastShownForm());
    }

    @Test
    void pqe10SaveAndSubmitCheckTheProtocol() {
        HostView v = openFromPools(pool);
        v.setValue("taxprice", new BigDecimal("120"), 0);
        // Saving copies the tax price 120 into the stored shopprice. Submit then sets the confirm
        // status to "A".
        assertTrue(v.invokeOperation("save").isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(v.getModel().getValue("id"), "ent_pricerequest");
        assertEquals(0, new BigDecimal("120").compareTo(stored.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("shopprice")));
        assertTrue(v.invokeOperation("submit").isSuccess());
        assertEquals("A", v.getModel().getValue("cfmstatus"));

        // the goods is tied to a protocol since: its pool is replaced by the protocol's pool
        DynamicObject protocol = TestData.save("ent_protocol", "billno", "XY1", "protocolstatus", "B");
        // A pool tied to protocol XY1, with status "B", now replaces the goods' original pool on
        // its protocolentry row.
        DynamicObject protocolPool = TestData.save("ent_prodpool", "goods", goods.getPkValue(), "mallstatus", "A", "protocol", protocol.getPkValue());
        DynamicObject prod = BusinessDataServiceHelper.loadSingle(goods.getPkValue(), "ent_prodmanage");
        prod.getDynamicObjectCollection("protocolentry").get(0).set("prodpool", protocolPool.getPkValue());
        prod.getDynamicObjectCollection("protocolentry").get(0).set("protocol", protocol.getPkValue());
        TestData.save(prod);
        assertFalse(v.invokeOperation("submit").isSuccess());
        assertEquals("部分商品已关联协议，数据已改变，请重新发起调价申请。", v.confirms.get(0).text);
        // The confirm's detail lists the affected goods numbers, one per line.
        assertEquals("G1\n", v.confirms.get(0).detail);
    }

    @Test
    void pqe11ResubmitNeedsARejectedRequestWithListedPools() {
        HostView v = openFromPools(pool);
        // A request that is not at status "D" cannot be resubmitted.
        assertFalse(v.invokeOperation("resubmit").isSuccess());
        assertEquals("仅支持选择一条不同意的申请单重新提交申请。", v.notices.get(0).text);

        v.getModel().setValue("cfmstatus", "D");
        assertTrue(v.invokeOperation("resubmit").isSuccess());
        // Once the pool's status becomes "C", resubmit fails, and the message lists the goods
        // numbers.
        pool.set("mallstatus", "C");
        TestData.save(pool);
        assertFalse(v.invokeOperation("resubmit").isSuccess());
        assertEquals("商品明细中部分商品上架状态已变更/已关联协议，不支持重新申请，请手工新增调价申请单。", v.messages.get(0).text);
        assertEquals("G1\n", v.messages.get(0).detail);
    }

    @Test
    void pqe12LinksOpenGoodsAndProtocol() {
        DynamicObject protocol = TestData.save("ent_protocol", "billno", "XY1", "protocolstatus", "B");
        // The request row's pool is tied to a protocol, so both the goods name and the protocol
        // number act as links.
        HostView v = openFromPools(pool(goods, "A", protocol.getPkValue()));
        v.clickLink("entryentity", "goodsname", 0);
        BillShowParameter shown = (BillShowParameter) v.lastShownForm();
        assertEquals("ent_prodmanage", shown.getFormId());
        // The goods link opens the goods bill read-only, by its key.
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(goods.getPkValue(), shown.getPkId());
        v.clickLink("entryentity", "protocolnumber", 0);
        assertEquals("ent_protocol", v.lastShownForm().getFormId());
        assertEquals(protocol.getPkValue(), ((BillShowParameter) v.lastShownForm()).getPkId());
    }

    @Test
    void pcl2RequestOpenedWithSelectedGoodsHasTheirRows() {
        DynamicObject other = product("G2");
        // Of the second goods' two pools, only the "B" one is expected to give a row; the "C" pool
        // is skipped.
        DynamicObject otherPool = pool(other, "B", null);
        pool(other, "C", null);
        // allProd is a comma-joined goods id list. Each goods yields one row, and the org defaults
        // to the purchasing org.
        HostView v = Host.openBill("ent_pricerequest", null, Collections.singletonMap("allProd", goods.getString("id") + "," + other.getString("id")),
            new EntPriceRequestEdit());
        List<DynamicObject> rows = v.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(pool.getPkValue(), id(rows.get(0).get("prodpool")));
        assertEquals(otherPool.getPkValue(), id(rows.get(1).get("prodpool")));
        assertEquals(d.purOrg.getPkValue(), id(v.getModel().getValue("org")));
    }
}

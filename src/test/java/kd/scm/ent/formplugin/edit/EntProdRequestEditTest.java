/*
 * Exercises the supplier-side product request bill editor (EntProdRequestEdit) by opening stored
 * or new bills in a simulated host and asserting field states, filled row values, F7 lists,
 * confirmations, notices and what gets persisted. Each test builds its own data through TestData
 * on top of the fixture from setUp, so tests share no state beyond these fields. Helper methods
 * store a request, a protocol entry with its basedata mirror, or a pool record with price tiers;
 * tests then open the bill and act through HostView. Expected text is compared word for word, so
 * any change to the plugin's messages breaks the matching assertions.
 */
package kd.scm.ent.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.ent.TestData;
import kd.scm.malcore.domain.LadderPriceInfo;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EntProdRequestEditTest {
    /**
     * Supplier-side user context; tests read its supplier, business partner, purchase org,
     * currency and user.
     */
    private TestData d;
    private DynamicObject category;
    private DynamicObject unit;
    /**
     * Released goods of d's supplier at tax rate 13 with price 100 and tax price 113, that is 100
     * × 1.13; several expected values are derived from these three numbers.
     */
    private DynamicObject goods;
    /**
     * Confirmed protocol of the purchase org with the supplier as party B, effective across 2026;
     * date checks and protocol filters compare against this range.
     */
    private DynamicObject protocol;

    /**
     * Runs before every test, so each test starts from a new category, unit, goods and protocol
     * and no test depends on another's data.
     */
    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        category = TestData.save("mdr_goodsclass", "number", "c1", "name", "Pens", "level", 3);
        unit = TestData.save("bd_measureunits", "number", "pcs", "name", "Piece");
        goods = TestData.save("ent_prodmanage", "number", "G1", "name", "Pen", "supplier", d.supplier.getPkValue(),
            "category", category.getPkValue(), "unit", unit.getPkValue(), "status", "C", "mallstatus", "A",
            "taxrate", new BigDecimal("13"), "taxtype", "1", "price", new BigDecimal("100"), "taxprice", new BigDecimal("113"));
        protocol = TestData.save("ent_protocol", "billno", "P-001", "org", d.purOrg.getPkValue(), "partyb", d.supplier.getPkValue(),
            "confirmstatus", "C", "billstatus", "C", "protocolstatus", "A", "curr", d.currency.getPkValue(),
            "effectdate", day("2026-01-01"), "invaliddate", day("2026-12-31"));
    }

    /**
     * Parses in the JVM default time zone with the lenient default parser, so results equal any
     * other Date built the same way; a malformed text fails the test with an unchecked exception.
     */
    private static Date day(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A stored request of the supplier with one row per goods. */
    private DynamicObject request(String biztype, Object protocolId, DynamicObject... rowGoods) {
        // The header is stored first and the rows are added afterwards and stored by a second
        // save; every request here gets the bill number R-001, so several requests in one test
        // share it.
        DynamicObject bill = TestData.save("ent_prodrequest", "billno", "R-001", "billstatus", "A", "biztype", biztype,
            "protocolid", protocolId, "org", d.purOrg.getPkValue(), "supplier", d.supplier.getPkValue(),
            "bizpartner", d.bizPartner.getPkValue(), "curr", d.currency.getPkValue());
        // Calling with no goods gives a request without rows, which the F7 tests use to check
        // lists without row data.
        for (DynamicObject g : rowGoods) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("goods", g.getPkValue());
            // Copies the goods' tax price into the row, so the default goods gives 113; pricetype
            // A marks a row without tiers, as opposed to B with tiers.
            row.set("taxprice", g.getBigDecimal("taxprice"));
            row.set("pricetype", "A");
        }
        return TestData.save(bill);
    }

    private HostView open(DynamicObject bill) {
        // Opens a stored bill by primary key with no custom parameters, attaching a new plugin
        // instance per call.
        return Host.openBill("ent_prodrequest", bill.getPkValue(), null, new EntProdRequestEdit());
    }

    private HostView openNew(Map<String, Object> params) {
        // Opens an unsaved bill; params supplies the custom parameters that select how the plugin
        // prefills the new bill, and null means none.
        return Host.openBill("ent_prodrequest", null, params, new EntProdRequestEdit());
    }

    /**
     * Arguments are read as key, value pairs: an odd count fails with an index error, a non-String
     * key with a cast error, and a repeated key keeps its last value.
     */
    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    private DynamicObject row(HostView v, int i) {
        // Reads the row from the open model, not from storage, so it reflects what the plugin has
        // set since opening.
        return v.getModel().getEntryEntity("entryentity").get(i);
    }

    /** A protocol entry for a material, as its protocol (which the purchase side shares) and its basedata view see it. */
    private long protocolEntry(DynamicObject material, String priceType, BigDecimal... tiers) {
        // Loads the protocol again from storage so the new entry is appended to its current rows
        // instead of to the fixture's in-memory copy.
        DynamicObject p = BusinessDataServiceHelper.loadSingle(protocol.getPkValue(), "ent_protocol");
        DynamicObject e = p.getDynamicObjectCollection("entryentity").addNew();
        e.set("material", material.getPkValue());
        e.set("materialname", material.getString("name"));
        // Tiers arrive flat as triples of from, to and price; for example 2, 10, 99, 10, 0, 90
        // gives two tiers, and a count not divisible by three fails with an index error.
        for (int i = 0; i < tiers.length; i += 3) {
            DynamicObject t = e.getDynamicObjectCollection("subentryentity").addNew();
            t.set("qtyfrom", tiers[i]);
            t.set("qtyto", tiers[i + 1]);
            t.set("ladprice", tiers[i + 2]);
        }
        TestData.save(p);
        // Takes the id of the last entry row after the save, that is the row just added, and uses
        // it both as the mirror's id and its entryid.
        long entryId = p.getDynamicObjectCollection("entryentity").get(p.getDynamicObjectCollection("entryentity").size() - 1).getLong("id");
        // The mirror record carries the price type, minimum order of 2 and a price window of
        // February to November 2026 that the plugin reads instead of the protocol row.
        DynamicObject bd = BusinessDataServiceHelper.newDynamicObject("ent_protocolentry_bd");
        bd.set("id", entryId);
        bd.set("entryid", entryId);
        bd.set("material", material.getPkValue());
        bd.set("materialname", material.getString("name"));
        bd.set("taxprice", new BigDecimal("100"));
        bd.set("entrypricetype", priceType);
        bd.set("minorderqty", new BigDecimal("2"));
        bd.set("priceeffectdate", day("2026-02-01"));
        bd.set("priceinvaliddate", day("2026-11-30"));
        TestData.save(bd);
        return entryId;
    }

    /** A product pool record of the goods with two price tiers. */
    private DynamicObject pool(DynamicObject g, Object protocolId, Object entryId, String mallStatus) {
        // Protocol and entry may be null for a pool not tied to a protocol; the pool's tax price
        // 100 is the reference that price limit percentages are measured against in prq10.
        DynamicObject pool = TestData.save("pmm_prodpool", "goods", g.getPkValue(), "protocol", protocolId, "protocolentry", entryId,
            "mallstatus", mallStatus, "auditorg", d.purOrg.getPkValue(), "unit", unit.getPkValue(), "price", new BigDecimal("90"),
            "taxprice", new BigDecimal("100"), "minorderqty", new BigDecimal("5"), "leadtime", 3,
            "priceeffectdate", day("2026-01-01"), "priceinvaliddate", day("2026-06-30"));
        DynamicObjectCollection tiers = pool.getDynamicObjectCollection("priceentry");
        DynamicObject t1 = tiers.addNew();
        t1.set("qtyfrom", new BigDecimal("1"));
        t1.set("qtyto", new BigDecimal("10"));
        t1.set("ladprice", new BigDecimal("104"));
        DynamicObject t2 = tiers.addNew();
        t2.set("qtyfrom", new BigDecimal("10"));
        // A zero upper bound marks the open last tier, as in every tier list of these tests.
        t2.set("qtyto", BigDecimal.ZERO);
        t2.set("ladprice", new BigDecimal("95"));
        return TestData.save(pool);
    }

    @Test
    void prq1OpenRequestShowsWhatItsStateAllows() {
        DeleteServiceHelper.delete("bos_sysctrlparam", new QFilter("key", "=", "newmalversion").toArray());
        TestData.param("UUPIH+47DAK", "latestladderprice", true);
        HostView v = open(request("1", protocol.getPkValue(), goods));
        assertEquals("上架申请", v.getFormShowParameter().getCaption());
        assertFalse(v.isVisible("material"));
        assertFalse(v.isEnabled("org"));
        assertTrue(v.isVisible("quickcreategoods"));
        assertTrue(v.isVisible("ladderprice"));
        assertFalse(v.isVisible("resubmit"));
        assertTrue(((FieldEdit) v.getControl("taxprice")).isMustInput());
        DynamicObject delisting = request("2", null, goods);
        delisting.set("cfmstatus", "C");
        HostView v2 = open(TestData.save(delisting));
        assertFalse(v2.isVisible("quickcreategoods"));
        assertFalse(v2.isEnabled("protocolid"));
        assertTrue(v2.isVisible("resubmit"));
        assertTrue(((FieldEdit) v2.getControl("goods")).isMustInput());
    }

    @Test
    void prq2RowsAndPriceLimitsOnLoad() {
        // A pool record with tax price 100 gives the reference price for the price limit shown on
        // load.
        TestData.save("ent_prodpool", "goods", goods.getPkValue(), "taxprice", new BigDecimal("100"), "mallstatus", "A");
        DynamicObject bill = request("1", null, goods);
        // The row's tax price is zeroed before saving to check that opening refills it from the
        // goods.
        bill.getDynamicObjectCollection("entryentity").get(0).set("taxprice", BigDecimal.ZERO);
        HostView v = open(TestData.save(bill));
        assertEquals(unit.getPkValue(), row(v, 0).getDynamicObject("unit").getPkValue());
        assertEquals(category.getPkValue(), row(v, 0).getDynamicObject("class").getPkValue());
        // Expected values trace as: tax price 113 from the goods, price limit (113 − 100) / 100 =
        // 13.00%, and the pre-change price 100 from the pool; the red cell marks the increase.
        assertEquals(0, new BigDecimal("113").compareTo(row(v, 0).getBigDecimal("taxprice")));
        assertEquals("13.00%", row(v, 0).getString("pricelimit"));
        assertEquals(0, new BigDecimal("100").compareTo(row(v, 0).getBigDecimal("beforesetprice")));
        assertEquals("#D9001B", ((EntryGrid) v.getControl("entryentity")).getCellStyles().get(0).getForeColor());
        // Filling rows on load must not mark the model as changed.
        assertFalse(v.getModel().getDataChanged());
    }

    @Test
    void prq3NewRequestDefaults() {
        // Supplier entry request, supplier category control switched on and one category granted
        // to the supplier for the org, so a new bill is expected to limit category choice to that
        // one id.
        TestData.save("ent_suprequest", "supplier", d.supplier.getPkValue(), "org", d.purOrg.getPkValue(), "cfmstatus", "B");
        TestData.param("srm", "iscategoryctl", true);
        TestData.save("srm_suppliercategory", "supplier", d.supplier.getPkValue(), "org", d.purOrg.getPkValue(), "category", category.getPkValue());
        HostView v = openNew(null);
        DynamicObject data = v.getModel().getDataEntity();
        assertEquals(d.user.getPkValue(), data.getDynamicObject("person").getPkValue());
        assertEquals(d.supplier.getPkValue(), data.getDynamicObject("supplier").getPkValue());
        assertEquals(d.bizPartner.getPkValue(), data.getDynamicObject("bizpartner").getPkValue());
        assertEquals(d.purOrg.getPkValue(), data.getDynamicObject("org").getPkValue());
        assertEquals(d.currency.getPkValue(), data.getDynamicObject("curr").getPkValue());
        // The filter is compared through its serialized form stored in the page cache under
        // qFilter2.
        assertEquals(new QFilter("id", "in", Collections.singleton(category.getLong("id"))).toSerializedString(), v.getPageCache().get("qFilter2"));
    }

    @Test
    void prq4NewFromPools() {
        DynamicObject material = TestData.save("bd_material", "number", "M1", "name", "Ink");
        long entryId = protocolEntry(material, "A");
        DynamicObject pool = pool(goods, protocol.getPkValue(), entryId, "A");
        // Custom parameters name the goods and pool ids as strings; business type download is
        // expected to turn into code 2 on the bill.
        HostView v = openNew(params("allProd", goods.getString("id"), "prodPoolIds", pool.getString("id"), "biztype", "download"));
        assertEquals("2", v.getModel().getValue("biztype"));
        assertEquals(protocol.getPkValue(), ((DynamicObject) v.getModel().getValue("protocolid")).getPkValue());
        assertEquals(d.purOrg.getPkValue(), ((DynamicObject) v.getModel().getValue("org")).getPkValue());
        DynamicObject r = row(v, 0);
        assertEquals(goods.getPkValue(), r.getDynamicObject("goods").getPkValue());
        assertEquals(material.getPkValue(), r.getDynamicObject("material").getPkValue());
        assertEquals(entryId, r.getDynamicObject("protocolentry").getLong("id"));
        // The pool's tiers make the row a tiered row (type B) with two tiers, and the tax price
        // 104 is taken from the first tier.
        assertEquals(0, new BigDecimal("104").compareTo(r.getBigDecimal("taxprice")));
        assertEquals("B", r.getString("pricetype"));
        assertEquals(2, r.getDynamicObjectCollection("subentryentity").size());
    }

    @Test
    void prq5NewFromProtocolProducts() {
        // Opening with goods and a protocol id, without pools, is expected to fill the org from
        // the protocol and the row from the goods.
        HostView v = openNew(params("allProd", goods.getString("id"), "protocolId", protocol.getLong("id")));
        assertEquals(d.purOrg.getPkValue(), ((DynamicObject) v.getModel().getValue("org")).getPkValue());
        DynamicObject r = row(v, 0);
        assertEquals(goods.getPkValue(), r.getDynamicObject("goods").getPkValue());
        assertEquals(unit.getPkValue(), r.getDynamicObject("unit").getPkValue());
        // The shop price 113 comes from the goods' tax price and the price effect date from the
        // protocol's effect date of 2026-01-01.
        assertEquals(0, new BigDecimal("113").compareTo(r.getBigDecimal("shopprice")));
        assertEquals(day("2026-01-01"), r.getDate("priceeffectdate"));
    }

    @Test
    void prq6NewFromProtocolMaterials() {
        DynamicObject material = TestData.save("bd_material", "number", "M1", "name", "Ink");
        // Tiers 2 to 10 at 99 and from 10 at 90; the mapping record ties the material to goods so
        // the row can be filled with that goods.
        long entryId = protocolEntry(material, "B", new BigDecimal("2"), new BigDecimal("10"), new BigDecimal("99"),
            new BigDecimal("10"), BigDecimal.ZERO, new BigDecimal("90"));
        TestData.save("pmm_prodmatmapping", "goods", goods.getPkValue(), "material", material.getPkValue(), "modifytime", day("2026-01-05"));
        HostView v = openNew(params("materialIds", material.getString("id"), "protocolId", protocol.getLong("id"),
            "supplier", d.supplier.getLong("id")));
        DynamicObject r = row(v, 0);
        assertEquals(goods.getPkValue(), r.getDynamicObject("goods").getPkValue());
        assertEquals(entryId, r.getDynamicObject("protocolentry").getLong("id"));
        assertEquals(material.getPkValue(), r.getDynamicObject("material").getPkValue());
        assertEquals("B", r.getString("pricetype"));
        assertEquals(2, r.getDynamicObjectCollection("subentryentity").size());
        // The row tax price 99 is the first tier's price.
        assertEquals(0, new BigDecimal("99").compareTo(r.getBigDecimal("taxprice")));
    }

    @Test
    void prq6ProtocolDataFoundByEntryIdWhenTheRecordIdDiffers() {
        DynamicObject material = TestData.save("bd_material", "number", "M1", "name", "Ink");
        long entryId = protocolEntry(material, "B", new BigDecimal("2"), new BigDecimal("10"), new BigDecimal("99"),
            new BigDecimal("10"), BigDecimal.ZERO, new BigDecimal("90"));
        // The mirror is stored again under a new id while entryid still holds the protocol entry
        // id, so the plugin is expected to find it by entryid.
        DynamicObject bd = BusinessDataServiceHelper.loadSingle(entryId, "ent_protocolentry_bd");
        DeleteServiceHelper.delete("ent_protocolentry_bd", new QFilter("id", "=", entryId).toArray());
        bd.set("id", 0L);
        TestData.save(bd);
        TestData.save("pmm_prodmatmapping", "goods", goods.getPkValue(), "material", material.getPkValue(), "modifytime", day("2026-01-05"));
        HostView v = openNew(params("materialIds", material.getString("id"), "protocolId", protocol.getLong("id"),
            "supplier", d.supplier.getLong("id")));
        DynamicObject r = row(v, 0);
        assertEquals(material.getPkValue(), r.getDynamicObject("material").getPkValue());
        assertEquals("B", r.getString("pricetype"));
        assertEquals(2, r.getDynamicObjectCollection("subentryentity").size());
    }

    @Test
    void prq7SupplierAndApprovingOrg() {
        // An empty request is enough to check that the supplier F7 lists only d's supplier.
        BeforeF7SelectEvent f7 = open(request("1", null)).openF7("supplier", 0);
        assertEquals(Collections.singletonList(d.supplier.getPkValue()),
            Host.listRows((ListShowParameter) f7.getFormShowParameter()).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        DynamicObject partner = TestData.save("bd_bizpartner", "number", "bp2", "name", "Partner Two");
        DynamicObject second = TestData.save("bd_supplier", "number", "s2", "name", "Two", "bizpartner", partner.getPkValue());
        HostView v = open(request("1", null, goods));
        // Switching to the second supplier is expected to copy its business partner onto the bill.
        v.setValue("supplier", second.getPkValue());
        assertEquals(partner.getPkValue(), ((DynamicObject) v.getModel().getValue("bizpartner")).getPkValue());
        // A second purchasing org gives the org picker something to switch to.
        DynamicObject otherOrg = TestData.save("bos_org", "number", "p2", "name", "Other", "fispurchase", true);
        v.openF7("org", 0);
        FormShowParameter picker = v.lastShownForm();
        assertEquals("ent_orgselect", picker.getFormId());
        assertEquals("purorg", picker.getCustomParam("orgType"));
        Map<String, Object> back = new HashMap<>();
        back.put("orgIdList", Collections.singletonList(otherOrg.getString("id")));
        // Returning an org from the picker asks for confirmation because the switch would clear
        // the protocol and rows.
        v.closeChild(back);
        assertEquals("审批单位切换将清空商城协议和分录，是否继续？", v.confirms.get(0).text);
        // Answering No keeps the org and the single row; the same result is then returned again
        // and answered Yes, which switches the org and empties the rows.
        v.answer(MessageBoxResult.No);
        assertEquals(d.purOrg.getPkValue(), ((DynamicObject) v.getModel().getValue("org")).getPkValue());
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        v.closeChild(back);
        v.answer(MessageBoxResult.Yes);
        assertEquals(otherOrg.getPkValue(), ((DynamicObject) v.getModel().getValue("org")).getPkValue());
        assertEquals(0, v.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void prq8ChooseProtocol() {
        // P-002 differs from the fixture protocol in protocol status and is referenced by another
        // request, so the F7 list is expected to hold only the fixture protocol.
        DynamicObject taken = TestData.save("ent_protocol", "billno", "P-002", "org", d.purOrg.getPkValue(), "partyb", d.supplier.getPkValue(),
            "confirmstatus", "C", "billstatus", "C", "protocolstatus", "B");
        TestData.save("ent_prodrequest", "billno", "R-9", "protocolid", taken.getPkValue(), "cfmstatus", "A");
        HostView v = open(request("1", null));
        ListShowParameter list = (ListShowParameter) v.openF7("protocolid", 0).getFormShowParameter();
        assertEquals(Collections.singletonList(protocol.getPkValue()),
            Host.listRows(list).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));

        DynamicObject material = TestData.save("bd_material", "number", "M1", "name", "Ink");
        long entryId = protocolEntry(material, "A");
        // The protocol entry's material maps to the fixture goods, so choosing the protocol is
        // expected to replace the row of other with a row of goods.
        TestData.save("pmm_prodmatmapping", "goods", goods.getPkValue(), "material", material.getPkValue(), "modifytime", day("2026-01-05"));
        DynamicObject other = TestData.save("ent_prodmanage", "number", "G2", "name", "Ink", "supplier", d.supplier.getPkValue());
        HostView v2 = open(request("1", null, other));
        v2.setValue("protocolid", protocol.getPkValue());
        assertEquals("协议切换将清空分录，是否继续？", v2.confirms.get(0).text);
        // On No the protocol is reset to empty and the existing row is kept; on Yes the rows are
        // rebuilt from the protocol's entry.
        v2.answer(MessageBoxResult.No);
        assertNull(v2.getModel().getValue("protocolid"));
        assertEquals(other.getPkValue(), row(v2, 0).getDynamicObject("goods").getPkValue());
        v2.setValue("protocolid", protocol.getPkValue());
        v2.answer(MessageBoxResult.Yes);
        assertEquals(1, v2.getModel().getEntryRowCount("entryentity"));
        assertEquals(goods.getPkValue(), row(v2, 0).getDynamicObject("goods").getPkValue());
        assertEquals(entryId, row(v2, 0).getDynamicObject("protocolentry").getLong("id"));
    }

    @Test
    void prq9PickGoods() {
        DynamicObject bill = request("1", null, goods);
        // With the org cleared the goods F7 is expected to be cancelled with a notice to pick the
        // org first.
        bill.set("org", null);
        HostView noOrg = open(TestData.save(bill));
        assertTrue(noOrg.openF7("goods", 0).isCancel());
        assertEquals("请先选择审批单位。", noOrg.notices.get(0).text);

        // All goods here share one standard value; each gets a pool record and a protocol entry
        // row pointing at it, and only onSale's pool has mall status A.
        goods.set("standard", 944841720602823680L);
        TestData.save(goods);
        DynamicObject other = TestData.save("ent_prodmanage", "number", "G2", "name", "Ink", "supplier", d.supplier.getPkValue(),
            "standard", 944841720602823680L);
        DynamicObject onSale = TestData.save("ent_prodmanage", "number", "G3", "name", "Cap", "supplier", d.supplier.getPkValue(),
            "standard", 944841720602823680L);
        DynamicObject sameNumber = TestData.save("ent_prodmanage", "number", "G2", "name", "Ink", "supplier", d.supplier.getPkValue(),
            "standard", 944841720602823680L);
        for (DynamicObject[] g : new DynamicObject[][] {{goods, null}, {other, null}, {onSale, null}, {sameNumber, null}}) {
            DynamicObject p = TestData.save("ent_prodpool", "goods", g[0].getPkValue(), "mallstatus", g[0] == onSale ? "A" : "F");
            g[0].getDynamicObjectCollection("protocolentry").addNew().set("prodpool", p.getPkValue());
            TestData.save(g[0]);
        }
        HostView v = open(request("1", null, goods));
        v.getModel().createNewEntryRow("entryentity");
        // Row 1 is a new empty row; the list is expected to exclude goods, already on row 0, and
        // onSale, which is on sale, leaving other and sameNumber.
        ListShowParameter list = (ListShowParameter) v.openF7("goods", 1).getFormShowParameter();
        assertEquals(Arrays.asList(other.getPkValue(), sameNumber.getPkValue()),
            Host.listRows(list).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals(Boolean.TRUE, list.getCustomParam("ismergerows"));
        // Fuzzy search with G on the same row is expected to return a single entry.
        List<Object> found = v.fuzzySearch("goods", 1, "G");
        assertEquals(1, found.size());
    }

    @Test
    void prq9PickGoodsOnARowWithoutEntryOfAnAreaProtocol() {
        // Marks the protocol as area-dependent before building the confirmed request and pool that
        // link other to the protocol entry.
        protocol.set("differentarea", true);
        TestData.save(protocol);
        DynamicObject other = TestData.save("ent_prodmanage", "number", "G2", "name", "Ink", "supplier", d.supplier.getPkValue(),
            "standard", 944841720602823680L);
        long entryId = protocolEntry(TestData.save("bd_material", "number", "M1", "name", "Ink"), "A");
        DynamicObject confirmed = request("1", protocol.getPkValue(), other);
        confirmed.set("cfmstatus", "A");
        confirmed.getDynamicObjectCollection("entryentity").get(0).set("protocolentry", entryId);
        TestData.save(confirmed);
        TestData.save("ent_prodpool", "goods", other.getPkValue(), "protocol", protocol.getPkValue(), "protocolentry", entryId, "mallstatus", "A");
        HostView v = open(request("1", protocol.getPkValue(), goods));
        v.getModel().createNewEntryRow("entryentity");
        // The new row has no protocol entry; the F7 is expected to open anyway and list only
        // other, the goods already tied to this protocol.
        BeforeF7SelectEvent f7 = v.openF7("goods", 1);
        assertFalse(f7.isCancel());
        assertEquals(Collections.singletonList(other.getPkValue()),
            Host.listRows((ListShowParameter) f7.getFormShowParameter()).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void prq10GoodsFillTheRow() {
        // A pool without protocol, on sale, with tiers 104 and 95 and tax price 100.
        pool(goods, null, null, "A");
        HostView v = openNew(null);
        v.getModel().createNewEntryRow("entryentity");
        v.setValue("goods", goods.getPkValue(), 0);
        DynamicObject r = row(v, 0);
        // Choosing the goods fills the row from the pool: tax price 104 from the first tier, price
        // 104 / 1.13 = 92.035…, rounded to 92.04, and price limit (104 − 100) / 100 = 4.00%.
        assertEquals(0, new BigDecimal("104").compareTo(r.getBigDecimal("taxprice")));
        assertEquals(0, new BigDecimal("92.04").compareTo(r.getBigDecimal("price")));
        assertEquals(0, new BigDecimal("5").compareTo(r.getBigDecimal("minorderqty")));
        assertEquals(3, r.getInt("leadtime"));
        assertEquals(day("2026-06-30"), r.getDate("priceeffectdate"));
        assertEquals("B", r.getString("pricetype"));
        assertEquals(2, r.getDynamicObjectCollection("subentryentity").size());
        assertEquals("4.00%", r.getString("pricelimit"));

        // Goods in status A set on the row and then cleared is expected to be deleted from storage
        // and the row's tax price reset to zero.
        DynamicObject draft = TestData.save("ent_prodmanage", "number", "G9", "name", "Draft", "supplier", d.supplier.getPkValue(), "status", "A");
        v.setValue("goods", draft.getPkValue(), 0);
        v.setValue("goods", null, 0);
        assertNull(BusinessDataServiceHelper.loadSingle(draft.getPkValue(), "ent_prodmanage"));
        assertEquals(0, BigDecimal.ZERO.compareTo(row(v, 0).getBigDecimal("taxprice")));
    }

    @Test
    void prq11GoodsLink() {
        HostView v = open(request("1", null, goods));
        // Clicking the goods link is expected to open that goods in view mode by its id.
        v.clickLink("entryentity", "goods", 0);
        FormShowParameter shown = v.lastShownForm();
        assertEquals("ent_prodmanage", shown.getFormId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(goods.getLong("id"), DynamicObject.toLong(((BillShowParameter) shown).getPkId()));
    }

    @Test
    void prq12PriceFromTaxPrice() {
        HostView v = open(request("1", null, goods));
        // With tax type 1 and rate 13, a tax price of 226 is expected to give price 226 / 1.13 =
        // 200 and shop price 226.
        v.setValue("taxprice", new BigDecimal("226"), 0);
        assertEquals(0, new BigDecimal("200").compareTo(row(v, 0).getBigDecimal("price")));
        assertEquals(0, new BigDecimal("226").compareTo(row(v, 0).getBigDecimal("shopprice")));
        // Tax type 0 is expected to use the library calculation at scale 2 instead, so the
        // expected value is computed by that same call.
        goods.set("taxtype", "0");
        TestData.save(goods);
        HostView inTax = open(request("1", null, goods));
        inTax.setValue("taxprice", new BigDecimal("226"), 0);
        assertEquals(CalculateUtils.calPriceIsPriceInTax(new BigDecimal("13"), new BigDecimal("226"), 2),
            row(inTax, 0).getBigDecimal("price"));
    }

    @Test
    void prq13PriceDateChecks() {
        HostView v = open(request("1", protocol.getPkValue(), goods));
        // A date inside the protocol range is accepted first so the rejected change can be seen to
        // restore it.
        v.setValue("priceeffectdate", day("2026-03-01"), 0);
        // 2025-12-01 is before the protocol's 2026-01-01 effect date, so the notice is shown and
        // the previous value kept.
        v.setValue("priceeffectdate", day("2025-12-01"), 0);
        assertEquals("价格生效日期不能早于协议生效日期。", v.notices.get(0).text);
        assertEquals(day("2026-03-01"), row(v, 0).getDate("priceeffectdate"));
        // An invalid date of 2026-02-01 before the effect date 2026-03-01 is rejected and left
        // empty, not restored.
        v.setValue("priceinvaliddate", day("2026-02-01"), 0);
        assertEquals("价格失效日期不能早于价格生效日期。", v.notices.get(1).text);
        assertNull(row(v, 0).getDate("priceinvaliddate"));
    }

    private DynamicObject ladderRequest() {
        // Turns the single row into a tiered row with minimum order 1 and tiers 1 to 10 at 8 and
        // from 10 at 7.
        DynamicObject bill = request("1", null, goods);
        DynamicObject r = bill.getDynamicObjectCollection("entryentity").get(0);
        r.set("pricetype", "B");
        r.set("minorderqty", new BigDecimal("1"));
        for (String[] t : new String[][] {{"1", "10", "8"}, {"10", "0", "7"}}) {
            DynamicObject sub = r.getDynamicObjectCollection("subentryentity").addNew();
            sub.set("qtyfrom", new BigDecimal(t[0]));
            sub.set("qtyto", new BigDecimal(t[1]));
            sub.set("ladprice", new BigDecimal(t[2]));
        }
        return TestData.save(bill);
    }

    @Test
    void prq14PriceTypeAndMinimumOrder() {
        HostView v = open(ladderRequest());
        // Type A disables the ladder price field on the row; switching back to B is expected to
        // take the tax price 8 from the first tier.
        v.setValue("pricetype", "A", 0);
        assertEquals(Boolean.FALSE, v.isEnabled("ladderprice", 0));
        v.setValue("pricetype", "B", 0);
        assertEquals(0, new BigDecimal("8").compareTo(row(v, 0).getBigDecimal("taxprice")));
        // A minimum order of 4.7 is expected to be stored as 4 on the row while the first tier's
        // lower bound becomes 4.7.
        v.setValue("minorderqty", new BigDecimal("4.7"), 0);
        assertEquals(0, new BigDecimal("4").compareTo(row(v, 0).getBigDecimal("minorderqty")));
        assertEquals(0, new BigDecimal("4.7").compareTo(row(v, 0).getDynamicObjectCollection("subentryentity").get(0).getBigDecimal("qtyfrom")));
        // Raising the minimum order to 20 while tiers exist asks for confirmation, and Yes clears
        // all tiers.
        v.setValue("minorderqty", new BigDecimal("20"), 0);
        assertEquals("已存在阶梯价，修改起订量后清空阶梯价，需重设。", v.confirms.get(0).text);
        v.answer(MessageBoxResult.Yes);
        assertEquals(0, row(v, 0).getDynamicObjectCollection("subentryentity").size());
    }

    @Test
    void prq15SetLadderPrice() {
        DynamicObject fixed = request("1", null, goods);
        HostView v0 = open(fixed);
        // A fixed-price row must be rejected by the operation with a notice that only tiered rows
        // take ladder prices.
        v0.selectRows("entryentity", 0);
        assertFalse(v0.invokeOperation("setladderprice").isSuccess());
        assertEquals("只有价格类型为阶梯价才能设置阶梯价。", v0.notices.get(0).text);

        HostView v = open(ladderRequest());
        v.selectRows("entryentity", 0);
        v.invokeOperation("setladderprice");
        FormShowParameter shown = v.lastShownForm();
        assertEquals("pbd_ladderprice", shown.getFormId());
        // The ladder price form is expected to get status 0 and the current tiers as JSON
        // containing the first tier's price 8.
        assertEquals("0", shown.getCustomParam("status"));
        assertTrue(((String) shown.getCustomParam("ladderPrices")).contains("\"ladprice\":8"));
        Map<String, Object> back = new HashMap<>();
        // Three tiers are returned from the child form; the row is expected to hold all three and
        // take tax price 9 from the first.
        back.put("entry", Arrays.asList(new LadderPriceInfo(new BigDecimal("1"), new BigDecimal("5"), new BigDecimal("9"), 0L),
            new LadderPriceInfo(new BigDecimal("5"), new BigDecimal("50"), new BigDecimal("6"), 0L),
            new LadderPriceInfo(new BigDecimal("50"), BigDecimal.ZERO, new BigDecimal("5"), 0L)));
        v.closeChild(back);
        assertEquals(3, row(v, 0).getDynamicObjectCollection("subentryentity").size());
        assertEquals(0, new BigDecimal("9").compareTo(row(v, 0).getBigDecimal("taxprice")));
    }

    @Test
    void prq16PurchaseOrgScope() {
        HostView v = open(request("1", protocol.getPkValue(), goods));
        // Row 1 is empty, so viewing the purchase org scope for it fails with a notice.
        v.getModel().createNewEntryRow("entryentity");
        v.selectRows("entryentity", 1);
        assertFalse(v.invokeOperation("viewpurorg").isSuccess());
        assertEquals("请先录入商品再查看采购组织范围。", v.notices.get(0).text);
        v.selectRows("entryentity", 0);
        // For row 0 the scope form opens as a modal with a list of the goods id, the protocol id
        // and status 0.
        v.invokeOperation("viewpurorg");
        FormShowParameter shown = v.lastShownForm();
        assertEquals("ent_orgscopesetting", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(Collections.singletonList(goods.getLong("id")), shown.getCustomParam("goodsid"));
        assertEquals(protocol.getLong("id"), (long) (Long) shown.getCustomParam("protocolid"));
        assertEquals("0", shown.getCustomParam("status"));
    }

    @Test
    void prq17QuickCreateGoods() {
        DynamicObject material = TestData.save("bd_material", "number", "M1", "name", "Ink");
        long entryId = protocolEntry(material, "A");
        DynamicObject bill = request("1", protocol.getPkValue(), goods);
        bill.getDynamicObjectCollection("entryentity").get(0).set("protocolentry", entryId);
        HostView v = open(TestData.save(bill));
        // Without a selected row the operation fails; with row 0 selected, the existing goods
        // first asks for overwrite confirmation.
        assertFalse(v.invokeOperation("quickcreategoods").isSuccess());
        assertEquals("请选择一条数据。", v.notices.get(0).text);
        v.selectRows("entryentity", 0);
        v.invokeOperation("quickcreategoods");
        assertEquals("该行已存在商品，是否覆盖？", v.confirms.get(0).text);
        v.answer(MessageBoxResult.Yes);
        // Without a code rule for goods the creation stops with a notice after the Yes answer.
        assertEquals("请联系采购方启用商品编码规则。", v.notices.get(1).text);

        // Once a code rule exists the retry reaches the category picker, and the chosen category
        // is expected on the new goods.
        TestData.save("bos_coderule", "bizobject", "ent_prodmanage", "prefix", "SP", "seriallength", 4);
        v.invokeOperation("quickcreategoods");
        v.answer(MessageBoxResult.Yes);
        FormShowParameter picker = v.lastShownForm();
        assertEquals("bd_item_classtreelistf7", picker.getFormId());
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(category.getPkValue()));
        v.closeChild(picked);
        assertEquals("商品创建成功。", v.notices.get(2).text);
        // The new goods takes its name Ink from the protocol entry's material and is expected to
        // be written to the stored request as well.
        DynamicObject created = row(v, 0).getDynamicObject("goods");
        assertEquals("Ink", created.getString("name"));
        assertEquals(category.getPkValue(), created.getDynamicObject("category").getPkValue());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(v.getModel().getValue("id"), "ent_prodrequest");
        assertEquals(created.getPkValue(), stored.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("goods").getPkValue());
    }

    @Test
    void prq17QuickCreateOnALaterRowKeepsTheFocusedRowsTiers() {
        DynamicObject material = TestData.save("bd_material", "number", "M1", "name", "Ink");
        long entryId = protocolEntry(material, "A");
        DynamicObject other = TestData.save("ent_prodmanage", "number", "G2", "name", "Cap", "supplier", d.supplier.getPkValue());
        DynamicObject bill = ladderRequest();
        bill.set("protocolid", protocol.getPkValue());
        DynamicObject second = bill.getDynamicObjectCollection("entryentity").addNew();
        second.set("goods", other.getPkValue());
        second.set("protocolentry", entryId);
        second.set("pricetype", "A");
        // The code rule is stored before opening so the creation runs through without the notice.
        TestData.save("bos_coderule", "bizobject", "ent_prodmanage", "prefix", "SP", "seriallength", 4);
        HostView v = open(TestData.save(bill));
        // Rows 1 and 0 are selected; the new goods must land on row 1 while row 0 keeps its two
        // tiers.
        v.selectRows("entryentity", 1, 0);
        v.invokeOperation("quickcreategoods");
        v.answer(MessageBoxResult.Yes);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(category.getPkValue()));
        v.closeChild(picked);
        assertEquals("Ink", row(v, 1).getDynamicObject("goods").getString("name"));
        assertEquals(2, row(v, 0).getDynamicObjectCollection("subentryentity").size());
    }

    @Test
    void prq18BatchImportImages() {
        HostView v = open(request("1", null, goods));
        // The operation fails without a selection, and for one row opens the picture import form
        // with that goods id and origin ent.
        assertFalse(v.invokeOperation("batchimportimage").isSuccess());
        assertEquals("请选择一条数据。", v.notices.get(0).text);
        v.selectRows("entryentity", 0);
        v.invokeOperation("batchimportimage");
        FormShowParameter shown = v.lastShownForm();
        assertEquals("ent_importpicture", shown.getFormId());
        assertEquals(Collections.singletonList(goods.getLong("id")), shown.getCustomParam("goodsIds"));
        assertEquals("ent", shown.getCustomParam("origin"));

        // Goods of another supplier on row 1 make the two-row selection fail with a notice asking
        // for one supplier.
        DynamicObject otherSupplier = TestData.save("bd_supplier", "number", "s2", "name", "Two");
        DynamicObject foreign = TestData.save("ent_prodmanage", "number", "G7", "supplier", otherSupplier.getPkValue());
        HostView mixed = open(request("1", null, goods, foreign));
        mixed.selectRows("entryentity", 0, 1);
        assertFalse(mixed.invokeOperation("batchimportimage").isSuccess());
        assertEquals("请选择同一个供应商的商品。", mixed.notices.get(0).text);
    }

    @Test
    void prq19SaveAndSubmitChecks() {
        // Two rows of the same goods block the save, so the changed bill number is not stored and
        // storage keeps R-001.
        HostView v = open(request("1", null, goods, goods));
        v.setValue("billno", "R-002");
        v.clickItem("tbmain", "bar_save", "save");
        assertEquals("第1行与第2行数据重复，请修改。", v.notices.get(0).text);
        assertEquals("R-001", BusinessDataServiceHelper.loadSingle(v.getModel().getValue("id"), "ent_prodrequest").getString("billno"));

        // With an area protocol, two rows tied to protocol entries of the same purchase plan must
        // fail the save operation with a message.
        protocol.set("differentarea", true);
        TestData.save(protocol);
        DynamicObject plan = TestData.save("pmm_purchaseplan", "number", "PL1");
        DynamicObject entry = TestData.save("ent_protocolentry_bd", "purplanid", plan.getPkValue(), "materialname", "Ink");
        DynamicObject bill = request("1", protocol.getPkValue(), goods, goods);
        bill.getDynamicObjectCollection("entryentity").forEach(r -> r.set("protocolentry", entry.getPkValue()));
        HostView area = open(TestData.save(bill));
        assertFalse(area.invokeOperation("save").isSuccess());
        assertEquals("一个采购方案下不允许出现重复商品。", area.messages.get(0).text);
    }

    @Test
    void prq20AfterSubmitAndUnaudit() {
        HostView v = open(request("1", null, goods));
        // Submitting is expected to put the goods on sale in pbd_goods with shop price 113 and
        // move the bill to status B; unaudit returns it to A.
        assertTrue(v.invokeOperation("submit").isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(goods.getPkValue(), "pbd_goods");
        assertEquals("A", stored.getString("mallstatus"));
        assertEquals(0, new BigDecimal("113").compareTo(stored.getBigDecimal("shopprice")));
        assertEquals("B", v.getModel().getValue("billstatus"));
        assertTrue(v.invokeOperation("unaudit").isSuccess());
        assertEquals("A", v.getModel().getValue("billstatus"));

        // A bill opened with custom parameters and then given the new operation is expected to
        // drop those parameters and start without rows.
        HostView fresh = openNew(params("allProd", goods.getString("id"), "protocolId", protocol.getLong("id")));
        fresh.invokeOperation("new");
        assertTrue(fresh.getFormShowParameter().getCustomParams().isEmpty());
        assertEquals(0, fresh.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void prq21Resubmit() {
        DynamicObject sold = TestData.save("ent_prodmanage", "number", "G5", "name", "Sold", "supplier", d.supplier.getPkValue());
        // The pool with mall status A marks sold as already on sale.
        TestData.save("ent_prodpool", "goods", sold.getPkValue(), "mallstatus", "A");
        DynamicObject bill = request("1", null, goods, sold);
        bill.set("cfmstatus", "C");
        bill.getDynamicObjectCollection("entryentity").get(0).set("entryresult", "1");
        bill.getDynamicObjectCollection("entryentity").get(1).set("entryresult", "0");
        TestData.save(bill);
        HostView v = open(bill);
        // The sold goods must block resubmit, and the message detail is expected to name its
        // number G5.
        assertFalse(v.invokeOperation("resubmit").isSuccess());
        assertEquals("商品明细中部分商品已上架/已关联协议，不支持重新申请，请手工新增上架申请单。", v.messages.get(0).text);
        assertEquals("G5", v.messages.get(0).detail.trim());

        DynamicObject ok = request("1", null, goods, goods);
        ok.set("cfmstatus", "C");
        ok.getDynamicObjectCollection("entryentity").get(0).set("entryresult", "1");
        TestData.save(ok);
        // The bill is opened from a list view for the successful resubmit.
        HostView list = Host.openList("ent_prodrequest", null);
        HostView edit = Host.openBill(list, "ent_prodrequest", ok.getPkValue(), null, new EntProdRequestEdit());
        assertTrue(edit.invokeOperation("resubmit").isSuccess());
        // Resubmit is expected to give a new unsaved bill with id 0, keep one of the two rows and
        // leave no resubmit entry in the page's app cache.
        assertEquals(0L, edit.getModel().getDataEntity().getLong("id"));
        assertEquals(1, edit.getModel().getEntryRowCount("entryentity"));
        assertNull(AppCache.get(edit.getPageId()).get("resubmit", String.class));
    }

    @Test
    void prq22DeleteRows() {
        DynamicObject material = TestData.save("bd_material", "number", "M1", "name", "Ink");
        long entryId = protocolEntry(material, "A");
        DynamicObject draft = TestData.save("ent_prodmanage", "number", "G9", "name", "Draft", "supplier", d.supplier.getPkValue(), "status", "A");
        DynamicObject bill = request("1", protocol.getPkValue(), goods, draft);
        bill.getDynamicObjectCollection("entryentity").get(0).set("protocolentry", entryId);
        HostView v = open(TestData.save(bill));
        // Row 0 is tied to a protocol entry, so deleting it is refused and both rows remain.
        v.selectRows("entryentity", 0);
        v.invokeOperation("deleteentry");
        assertEquals("关联协议清单的商品明细分录不允许删除。", v.notices.get(0).text);
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
        // Deleting the draft row removes the row, deletes the draft goods from storage and stores
        // the bill with one row.
        v.selectRows("entryentity", 1);
        v.invokeOperation("deleteentry");
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        assertNull(BusinessDataServiceHelper.loadSingle(draft.getPkValue(), "ent_prodmanage"));
        assertEquals(1, BusinessDataServiceHelper.loadSingle(v.getModel().getValue("id"), "ent_prodrequest")
            .getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void prq22LaterDeletionsLeaveEarlierDraftGoodsAndTheBillAlone() {
        long entryId = protocolEntry(TestData.save("bd_material", "number", "M1", "name", "Ink"), "A");
        DynamicObject linked = TestData.save("ent_prodmanage", "number", "G8", "name", "Linked", "supplier", d.supplier.getPkValue(), "status", "A");
        DynamicObject draft = TestData.save("ent_prodmanage", "number", "G9", "name", "Draft", "supplier", d.supplier.getPkValue(), "status", "A");
        DynamicObject bill = request("1", protocol.getPkValue(), linked, draft, goods, goods);
        bill.getDynamicObjectCollection("entryentity").get(0).set("protocolentry", entryId);
        HostView v = open(TestData.save(bill));
        // Rows start as linked, draft, goods, goods; row 0 is refused and row 3 is removed,
        // leaving the linked goods stored unchanged.
        v.selectRows("entryentity", 0);
        v.invokeOperation("deleteentry");
        v.selectRows("entryentity", 3);
        v.invokeOperation("deleteentry");
        assertEquals("Linked", BusinessDataServiceHelper.loadSingle(linked.getPkValue(), "ent_prodmanage").getString("name"));
        // Row 1 is now the draft row, whose deletion deletes the draft goods; the next row 1 is a
        // goods row.
        v.selectRows("entryentity", 1);
        v.invokeOperation("deleteentry");
        assertNull(BusinessDataServiceHelper.loadSingle(draft.getPkValue(), "ent_prodmanage"));
        v.selectRows("entryentity", 1);
        v.invokeOperation("deleteentry");
        // The model ends with one row while the stored bill is expected to keep two.
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        assertEquals(2, BusinessDataServiceHelper.loadSingle(v.getModel().getValue("id"), "ent_prodrequest")
            .getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void prq23ImportRows() {
        HostView unsaved = openNew(null);
        // Import on an unsaved bill is refused with a notice to save first.
        assertFalse(unsaved.invokeOperation("importdata").isSuccess());
        assertEquals("请先保存一下。", unsaved.notices.get(0).text);

        // The stored request R-001 is the target that the import source refers to by bill number.
        request("1", protocol.getPkValue(), goods);
        Map<String, Object> source = params("billno", "R-001", "supplier", params("number", "s1"), "protocolid", params("billno", "P-001"),
            "entryentity", Collections.singletonList(params("priceeffectdate", "2025-06-01")));
        HostView v = Host.importData("ent_prodrequest", source, new EntProdRequestEdit());
        assertTrue(v.lastImport.isCancel());
        // A row price effect date before the protocol's effect date cancels the import, with the
        // message keyed by 0,0.
        assertEquals("价格生效日期不能早于协议生效日期。", v.lastImport.getCancelMessages().get("0,0"));
        source.put("supplier", params("number", "s9"));
        v = Host.importData("ent_prodrequest", source, new EntProdRequestEdit());
        // A supplier number that differs from the stored bill's cancels the whole import with one
        // message.
        assertEquals("引入失败：引入商家编码与当前单据商家编码不一致。", v.lastImport.getCancelMessage());
        source.put("supplier", params("number", "s1"));
        // A valid row imports the goods by number and, with tax price 226 at rate 13, is expected
        // to get price 200 and the goods' unit.
        source.put("entryentity", Collections.singletonList(params("goods", params("number", "G1"), "taxprice", "226",
            "priceeffectdate", "2026-02-01", "priceinvaliddate", "2026-03-01")));
        v = Host.importData("ent_prodrequest", source, new EntProdRequestEdit());
        assertEquals(unit.getPkValue(), row(v, 0).getDynamicObject("unit").getPkValue());
        assertEquals(0, new BigDecimal("200").compareTo(row(v, 0).getBigDecimal("price")));
        assertEquals(day("2026-02-01"), row(v, 0).getDate("priceeffectdate"));
        assertEquals(day("2026-03-01"), row(v, 0).getDate("priceinvaliddate"));
    }
}

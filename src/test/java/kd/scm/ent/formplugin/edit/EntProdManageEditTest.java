/*
 * Exercises EntProdManageEdit, the product form, in the test host for a supplier user from
 * TestData.supplierUser. Tests cover defaults on a new product, and how the create org depends on
 * whether a bos_sysctrlparam row keyed newmalversion exists. They also cover tax-price arithmetic,
 * the save and submit steps that fill stored fields and link the product into its SPU, and the
 * surcharge allot and unallot round trips. The rest check protocol query permission, attribute
 * rows and their pickers, the org picker, field locking, preview checks and import. storedProduct
 * and open set up stored products and reopen them.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.ent.TestData;

class EntProdManageEditTest {
    private TestData d;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
    }

    @Test
    void pme1NewProductDefaults() {
        DynamicObject category = TestData.save("mdr_goodsclass", "number", "c1", "name", "Pens", "longnumber", "01.02.03", "level", 3);
        // The node custom parameter carries the category id, which becomes the new product's
        // category.
        HostView v = Host.openBill("ent_prodmanage", null, Collections.singletonMap("node", category.getString("id")), new EntProdManageEdit());
        DynamicObject data = v.getModel().getDataEntity();
        assertEquals(d.supplier.getPkValue(), data.getDynamicObject("supplier").getPkValue());
        assertEquals(d.bizPartner.getPkValue(), data.getDynamicObject("bizpartner").getPkValue());
        assertEquals(category.getPkValue(), data.getDynamicObject("category").getPkValue());
        // standard_id and prodtype are expected to hold these fixed ids, compared as stored longs.
        assertEquals(944841720602823680L, data.getLong("standard_id"));
        assertEquals(d.currency.getPkValue(), data.getDynamicObject("curr").getPkValue());
        assertEquals(1576866653114004480L, data.getLong("prodtype"));
        assertEquals(d.purOrg.getPkValue(), data.getDynamicObject("createorg").getPkValue());
    }

    @Test
    void pme1UserWithoutSupplierGetsNoCreateOrgInTheNewMallAndRootInTheOld() {
        // With the user's supplier removed, supplier and createorg both stay empty while the
        // newmalversion row exists.
        DeleteServiceHelper.delete("bd_supplier", new QFilter("id", "=", d.supplier.getPkValue()).toArray());
        HostView v = Host.openBill("ent_prodmanage", null, null, new EntProdManageEdit());
        assertNull(v.getModel().getValue("supplier"));
        assertNull(v.getModel().getValue("createorg"));
        // Without the newmalversion row the form takes the other branch and falls back to the root
        // org.
        DeleteServiceHelper.delete("bos_sysctrlparam", new QFilter("key", "=", "newmalversion").toArray());
        v = Host.openBill("ent_prodmanage", null, null, new EntProdManageEdit());
        assertEquals(d.rootOrg.getPkValue(), ((DynamicObject) v.getModel().getValue("createorg")).getPkValue());
    }

    @Test
    void pme6PriceAndTaxPrice() {
        HostView v = Host.openBill("ent_prodmanage", null, null, new EntProdManageEdit());
        v.setValue("taxrate", new BigDecimal("13"));
        v.setValue("price", new BigDecimal("100"));
        // Worked example: a price of 100 at rate 13 gives 100 × 1.13 = 113.00, kept at two
        // decimals.
        assertEquals(new BigDecimal("113.00"), v.getModel().getValue("taxprice"));
        // A rate of 100 is rejected and the earlier 13 comes back; compareTo ignores scale. unit
        // stays empty and no notice is raised.
        v.setValue("taxrate", new BigDecimal("100"));
        assertEquals(0, new BigDecimal("13").compareTo((BigDecimal) v.getModel().getValue("taxrate")));
        assertNull(v.getModel().getValue("unit"));
        assertTrue(v.notices.isEmpty());
        // the recomputed tax price changed nothing: the next edit still counts
        v.setValue("price", new BigDecimal("40"));
        // 40 × 1.13 = 45.20.
        assertEquals(new BigDecimal("45.20"), v.getModel().getValue("taxprice"));
    }

    /**
     * Takes field/value pairs in alternating order; an odd count makes keyValues[i + 1] run past
     * the end of the array.
     */
    private DynamicObject storedProduct(Object... keyValues) {
        // The first save fixes number, name, supplier, createorg and curr; the pairs are applied
        // afterwards and saved again.
        DynamicObject p = TestData.save("ent_prodmanage", "number", "P001", "name", "Pen", "supplier", d.supplier.getPkValue(),
            "createorg", d.purOrg.getPkValue(), "curr", d.currency.getPkValue());
        for (int i = 0; i < keyValues.length; i += 2) {
            p.set((String) keyValues[i], keyValues[i + 1]);
        }
        TestData.save(p);
        return p;
    }

    private HostView open(DynamicObject product) {
        return Host.openBill("ent_prodmanage", product.getPkValue(), null, new EntProdManageEdit());
    }

    @Test
    void pme1OldMallTakesOrgOfConfirmedRequestElseRoot() {
        // In old-mall mode, with no confirmed request, the root org is used.
        DeleteServiceHelper.delete("bos_sysctrlparam", new QFilter("key", "=", "newmalversion").toArray());
        HostView v = Host.openBill("ent_prodmanage", null, null, new EntProdManageEdit());
        assertEquals(d.rootOrg.getPkValue(), ((DynamicObject) v.getModel().getValue("createorg")).getPkValue());
        // A confirmed request (cfmstatus B) from this supplier to purOrg makes the next new
        // product take purOrg.
        TestData.save("ent_suprequest", "supplier", d.supplier.getPkValue(), "org", d.purOrg.getPkValue(), "cfmstatus", "B");
        v = Host.openBill("ent_prodmanage", null, null, new EntProdManageEdit());
        assertEquals(d.purOrg.getPkValue(), ((DynamicObject) v.getModel().getValue("createorg")).getPkValue());
    }

    @Test
    void pme1AttributeMapAddsOneRowPerPair() {
        DynamicObject name = TestData.save("ent_prodattributeclass", "number", "color", "name", "Color");
        DynamicObject atr = TestData.save("ent_prodattribute", "number", "a1", "name", "Color", "prodattributename", name.getPkValue(), "attributetype", "2");
        DynamicObject val = TestData.save("ent_prodattributevalue", "number", "v1", "name", "Red", "group", name.getPkValue());
        Map<String, Object> params = new HashMap<>();
        // atrMap is a JSON object from attribute id to value id, here one key, the a1 pk, mapped
        // to the v1 pk; one pair must yield one entry row.
        params.put("atrMap", "{\"" + atr.getPkValue() + "\":\"" + val.getPkValue() + "\"}");
        params.put("categoryId", "0");
        params.put("supplierId", d.supplier.getString("id"));
        params.put("orgId", d.purOrg.getString("id"));
        // number becomes the spunumber of the new product.
        params.put("number", "SPU1");
        HostView v = Host.openBill("ent_prodmanage", null, params, new EntProdManageEdit());
        assertEquals("SPU1", v.getModel().getValue("spunumber"));
        List<DynamicObject> rows = v.getModel().getEntryEntity("prodattributeentry");
        assertEquals(1, rows.size());
        assertEquals(val.getPkValue(), rows.get(0).getDynamicObject("prodattributevalue").getPkValue());
    }

    @Test
    void pme2SavePreparesContentAndPrices() {
        DynamicObject category = TestData.save("mdr_goodsclass", "number", "c1", "name", "Pens", "longnumber", "01.02.03", "level", 3);
        HostView v = Host.openBill("ent_prodmanage", null, Collections.singletonMap("node", category.getString("id")), new EntProdManageEdit());
        // The tax price is set directly to 11.30; save copies it into shopprice.
        v.setValue("number", "P9").setValue("taxprice", new BigDecimal("11.30"));
        v.typeText("richtexteditorap", "<p>about</p>").typeText("richtexteditorap1", "<p>spec</p>");
        assertTrue(v.invokeOperation("save").isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(v.getModel().getValue("id"), "ent_prodmanage");
        assertEquals("<p>about</p>", stored.getString("content_tag"));
        // content ends up as an empty string, while the HTML goes to content_tag.
        assertEquals("", stored.getString("content"));
        assertEquals("<p>spec</p>", stored.getString("specification_tag"));
        assertEquals(0, new BigDecimal("11.30").compareTo(stored.getBigDecimal("shopprice")));
        // catlongnumber copies the category's longnumber, 01.02.03.
        assertEquals("01.02.03", stored.getString("catlongnumber"));
    }

    @Test
    void pme3SubmitWritesTheSkuIntoItsSpu() {
        DynamicObject name = TestData.save("ent_prodattributeclass", "number", "color", "name", "Color");
        DynamicObject atr = TestData.save("ent_prodattribute", "number", "a1", "name", "Color", "prodattributename", name.getPkValue(), "attributetype", "2");
        DynamicObject red = TestData.save("ent_prodattributevalue", "number", "v1", "name", "Red", "group", name.getPkValue());
        DynamicObject spu = BusinessDataServiceHelper.newDynamicObject("ent_spu");
        spu.set("number", "SPU1");
        spu.set("supplier", d.supplier.getPkValue());
        // One SKU map row whose detail pairs attribute a1 with value Red, matching the product's
        // only attribute row.
        DynamicObject mapRow = spu.getDynamicObjectCollection("spuskumapentry").addNew();
        DynamicObject detail = mapRow.getDynamicObjectCollection("spuatrdetailentry").addNew();
        detail.set("saleprodattributeid", atr.getPkValue());
        detail.set("saleprodattributevalueid", red.getPkValue());
        TestData.save(spu);
        DynamicObject product = storedProduct("spunumber", "SPU1");
        DynamicObject row = product.getDynamicObjectCollection("prodattributeentry").addNew();
        row.set("prodattribute", atr.getPkValue());
        row.set("prodattributevalue", red.getPkValue());
        TestData.save(product);

        HostView v = open(product);
        assertTrue(v.invokeOperation("submit").isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(spu.getPkValue(), "ent_spu");
        // Submit writes the product id into that map row's goods_id.
        assertEquals(product.getPkValue(), stored.getDynamicObjectCollection("spuskumapentry").get(0).getLong("goods_id"));
        assertTrue(v.messages.isEmpty());

        // A second product, P002, on the same SPU with the same pair; the only matching map row
        // already holds P001, and submit shows the manual-link message.
        DynamicObject other = storedProduct("number", "P002", "spunumber", "SPU1");
        DynamicObject otherRow = other.getDynamicObjectCollection("prodattributeentry").addNew();
        otherRow.set("prodattribute", atr.getPkValue());
        otherRow.set("prodattributevalue", red.getPkValue());
        TestData.save(other);
        HostView v2 = open(other);
        v2.invokeOperation("submit");
        assertEquals("商品未自动关联SPU，如需关联请手动处理。", v2.messages.get(0).text);
    }

    @Test
    void pme4AllotAndUnallotSurcharges() {
        DynamicObject product = storedProduct();
        HostView v = open(product);
        v.invokeOperation("allot");
        // With no scheme for this supplier, allot only asks for one to be maintained, and unallot
        // on a product without surchargeid reports nothing to cancel; both texts arrive as
        // confirms.
        assertEquals("请先维护附加费方案。", v.confirms.get(0).text);
        v.invokeOperation("unallot");
        assertEquals("当前所选商品无附加费，无需取消。", v.confirms.get(1).text);

        DynamicObject scheme = TestData.save("ent_surcharge", "number", "F1", "project", TestData.save("ent_surchargeproject", "name", "Delivery").getPkValue(), "cost", new BigDecimal("5"), "supplier", d.supplier.getPkValue());
        // With a scheme of cost 5 for the supplier, allot opens ent_prodmanageallot with the
        // operate, goodid and supplier parameters.
        v.invokeOperation("allot");
        FormShowParameter shown = v.lastShownForm();
        assertEquals("ent_prodmanageallot", shown.getFormId());
        assertEquals("allot", shown.getCustomParam("operate"));
        assertEquals(product.getString("id"), shown.getCustomParam("goodid"));
        assertEquals(d.supplier.getPkValue(), shown.getCustomParam("supplier"));
        // success=true in the returned map raises the success notice.
        v.closeChild(Collections.singletonMap("success", "true"));
        assertEquals("分配成功。", v.notices.get(0).text);

        // Setting surchargeid makes unallot go on to the unallotcallback child instead of
        // refusing.
        product.set("surchargeid", scheme.getString("id"));
        TestData.save(product);
        v.invokeOperation("unallot");
        assertEquals("unallotcallback", v.lastShownForm().getCloseCallBack().getActionId());
        v.closeChild(Collections.singletonMap("success", "true"));
        assertEquals("取消分配成功。", v.notices.get(1).text);
    }

    @Test
    void pme5QueryProtocolsNeedsTheGrant() {
        // XY1 and XY2 both have status C and the supplier as partyb, but only XY1 is linked in the
        // product's protocolentry.
        DynamicObject protocol = TestData.save("ent_protocol", "billno", "XY1", "billstatus", "C", "partyb", d.supplier.getPkValue());
        TestData.save("ent_protocol", "billno", "XY2", "billstatus", "C", "partyb", d.supplier.getPkValue());
        DynamicObject product = storedProduct();
        product.getDynamicObjectCollection("protocolentry").addNew().set("protocol", protocol.getPkValue());
        TestData.save(product);
        HostView v = open(product);
        v.invokeOperation("queryprotocol");
        // Without the query permission on ent_protocol, no list is shown, only a notice.
        assertEquals("无“协议查询”的“查询”权限，请联系管理员。", v.notices.get(0).text);
        assertTrue(v.shownForms.isEmpty());

        // Grants the user the listed permission item on ent_protocol in the ENT app.
        Host.grant(d.user.getLong("id"), null, TestData.ENT_APP, "ent_protocol", "47150e89000000ac");
        v.invokeOperation("queryprotocol");
        ListShowParameter list = (ListShowParameter) v.lastShownForm();
        assertEquals("ent_priceprotocol_bd", list.getBillFormId());
        assertEquals("true", list.getCustomParam("prodManageQuery"));
        List<DynamicObject> rows = Host.listRows(list);
        // The list opened with prodManageQuery holds only the linked XY1.
        assertEquals(1, rows.size());
        assertEquals("XY1", rows.get(0).getString("billno"));
    }

    @Test
    void pme7AttributesAndTheirPickers() {
        DynamicObject category = TestData.save("mdr_goodsclass", "number", "c1", "name", "Pens", "level", 3);
        DynamicObject name = TestData.save("ent_prodattributeclass", "number", "color", "name", "Color");
        // a1 is enabled and a2 is disabled in the same category, so only a1 should be offered.
        DynamicObject atr = TestData.save("ent_prodattribute", "number", "a1", "prodattributename", name.getPkValue(), "group", category.getPkValue(), "enable", "1");
        TestData.save("ent_prodattribute", "number", "a2", "group", category.getPkValue(), "enable", "0");
        DynamicObject red = TestData.save("ent_prodattributevalue", "number", "v1", "name", "Red", "group", name.getPkValue(), "enable", "1");
        HostView v = Host.openBill("ent_prodmanage", null, Collections.singletonMap("node", category.getString("id")), new EntProdManageEdit());

        v.getModel().batchCreateNewEntryRow("prodattributeentry", 2);
        // The value picker on a row with no attribute is cancelled with a message asking for the
        // attribute first.
        BeforeF7SelectEvent noAttribute = v.openF7("prodattributevalue", 0);
        assertTrue(noAttribute.isCancel());
        assertEquals("请先录入“属性名称”，再录入属性内容。", v.messages.get(0).text);

        List<DynamicObject> attributes = Host.listRows((ListShowParameter) v.openF7("prodattribute", 0).getFormShowParameter());
        assertEquals(Arrays.asList(atr.getPkValue()), Arrays.asList(attributes.stream().map(DynamicObject::getPkValue).toArray()));
        v.setValue("prodattribute", atr.getPkValue(), 0);
        List<DynamicObject> values = Host.listRows((ListShowParameter) v.openF7("prodattributevalue", 0).getFormShowParameter());
        // With row 0 on a1, the value picker offers Red from a1's class.
        assertEquals(red.getPkValue(), values.get(0).getPkValue());

        v.setValue("prodattribute", atr.getPkValue(), 1);
        // Choosing a1 again on row 1 is refused as a duplicate, and the cell is cleared.
        assertEquals("存在重复的属性，请重新选择。", v.notices.get(0).text);
        assertNull(v.getModel().getValue("prodattribute", 1));

        v.setValue("category", null);
        // Clearing the category drops every attribute row.
        assertEquals(0, v.getModel().getEntryRowCount("prodattributeentry"));
    }

    @Test
    void pme8CreateOrgPickerSetsTheLastReturnedOrg() {
        HostView v = Host.openBill("ent_prodmanage", null, null, new EntProdManageEdit());
        BeforeF7SelectEvent evt = v.openF7("createorg", 0);
        assertTrue(evt.isCancel());
        FormShowParameter picker = v.lastShownForm();
        assertEquals("ent_orgselect", picker.getFormId());
        assertEquals("purorg", picker.getCustomParam("orgType"));
        assertEquals("orgclose", picker.getCloseCallBack().getActionId());
        Map<String, Object> picked = new HashMap<>();
        // The returned list is pur then root, so createorg becomes root, the last one; the
        // change-bill org test uses the reverse order.
        picked.put("orgIdList", Arrays.asList(d.purOrg.getString("id"), d.rootOrg.getString("id")));
        v.closeChild(picked);
        assertEquals(d.rootOrg.getPkValue(), ((DynamicObject) v.getModel().getValue("createorg")).getPkValue());
    }

    @Test
    void pme9FieldLocking() {
        DynamicObject unit = TestData.save("bd_measureunits", "number", "pcs");
        DynamicObject product = storedProduct("spunumber", "SPU1", "unit", unit.getPkValue());
        HostView v = open(product);
        // A stored product with an SPU and a unit locks createorg, category and unit.
        assertEquals(Boolean.FALSE, v.isEnabled("createorg"));
        assertEquals(Boolean.FALSE, v.isEnabled("category"));
        assertEquals(Boolean.FALSE, v.isEnabled("unit"));
        assertNull(v.isVisible("bar_queryprotocol"));

        DeleteServiceHelper.delete("bos_sysctrlparam", new QFilter("key", "=", "newmalversion").toArray());
        HostView old = Host.openBill("ent_prodmanage", null, null, new EntProdManageEdit());
        // In old-mall mode a new product hides the protocol query and spunumber and locks
        // createorg, but leaves unit editable.
        assertEquals(Boolean.FALSE, old.isVisible("bar_queryprotocol"));
        assertEquals(Boolean.FALSE, old.isVisible("spunumber"));
        assertEquals(Boolean.FALSE, old.isEnabled("createorg"));
        assertNull(old.isEnabled("unit"));
    }

    @Test
    void pme10PreviewNeedsTheStoredEssentials() {
        HostView unsaved = Host.openBill("ent_prodmanage", null, null, new EntProdManageEdit());
        // Preview on an unsaved product stops with a message and opens nothing.
        unsaved.clickItem("tbmain", "bar_preview", null);
        assertEquals("无法预览商品，请录入以下信息。", unsaved.messages.get(0).text);
        assertTrue(unsaved.shownForms.isEmpty());

        DynamicObject product = storedProduct();
        HostView v = open(product);
        v.clickItem("tbmain", "bar_preview", null);
        assertEquals("无法预览商品，请录入以下信息。", v.messages.get(0).text);
        // The detail lists each missing essential: unit, tax price and main picture.
        assertTrue(v.messages.get(0).detail.contains("请填写“计量单位”。"));
        assertTrue(v.messages.get(0).detail.contains("请填写“含税单价”。"));
        assertTrue(v.messages.get(0).detail.contains("请上传“商品主图”。"));
        assertTrue(v.shownForms.isEmpty());

        DynamicObject unit = TestData.save("bd_measureunits", "number", "pcs");
        // A second stored product with all three filled in; it is looked up by its thumbnail,
        // since both products carry number P001.
        storedProduct("unit", unit.getPkValue(), "taxprice", new BigDecimal("3"), "thumbnail", "img/p1.jpg");
        DynamicObject ready = BusinessDataServiceHelper.load("ent_prodmanage", "id", new QFilter("thumbnail", "=", "img/p1.jpg").toArray())[0];
        HostView v2 = open(ready);
        v2.clickItem("tbmain", "bar_preview", null);
        FormShowParameter detail = v2.lastShownForm();
        assertEquals("mal_newproductdetail", detail.getFormId());
        // productSelfId carries the stored id as a string.
        assertEquals(ready.getString("id"), detail.getCustomParam("productSelfId"));
    }

    @Test
    void pme11ImportComputesThePrice() {
        Map<String, Object> row = new HashMap<>();
        row.put("number", "P7");
        row.put("taxprice", "113");
        row.put("taxrate", "13");
        row.put("content_import", "<p>imported</p>");
        HostView v = Host.importData("ent_prodmanage", row, new EntProdManageEdit());
        // Worked example: a tax price of 113 at rate 13 gives 113 / 1.13 = 100.00.
        assertEquals(new BigDecimal("100.00"), v.getModel().getValue("price"));
        // The imported content_import text lands in content_tag.
        assertEquals("<p>imported</p>", v.getModel().getValue("content_tag"));
        assertEquals("P7", v.getModel().getValue("number"));
    }
}

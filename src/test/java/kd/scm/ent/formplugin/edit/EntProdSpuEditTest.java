/*
 * Tests the SPU edit plugin by opening "ent_spu" bills in a host view with EntProdSpuEdit
 * attached, then driving pickers, operations, toolbar clicks and message-box answers. Each test
 * checks the form model, control states, shown forms and what was persisted. setUp builds a
 * supplier user, a goods category, three attributes (material, color, size) in separate attribute
 * classes, and the values Steel, Red, Blue and S. The spu helper stores a bill with fixed base and
 * sale rows plus caller-chosen map rows, and product stores ent_prodmanage records that serve as
 * SKU candidates. The stored helper reloads the bill so a test can check what an operation saved.
 */
package kd.scm.ent.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.ent.TestData;

class EntProdSpuEditTest {
    /**
     * Permission item passed to Host.grant so the supplier user may work on ent_spu; the tests
     * rely only on the grant, not on this value's meaning.
     */
    private static final String PERM = "47150e89000000ac";
    /**
     * Fixture from TestData.supplierUser; the tests read its user, supplier, purOrg and rootOrg.
     */
    private TestData d;
    private DynamicObject category;
    private DynamicObject material;
    private DynamicObject steel;
    private DynamicObject color;
    private DynamicObject red;
    private DynamicObject blue;
    private DynamicObject size;
    private DynamicObject small;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        // The grant is scoped to purOrg alone, which is why the org picker in spe3 offers only
        // that org.
        Host.grant(d.user.getLong("id"), d.purOrg.getLong("id"), TestData.ENT_APP, "ent_spu", PERM);
        category = TestData.save("mdr_goodsclass", "number", "c1", "name", "Pens", "level", 3);
        DynamicObject matClass = TestData.save("ent_prodattributeclass", "number", "mat", "name", "Material");
        DynamicObject colorClass = TestData.save("ent_prodattributeclass", "number", "color", "name", "Color");
        DynamicObject sizeClass = TestData.save("ent_prodattributeclass", "number", "size", "name", "Size");
        // All three attributes sit in the one category; the spu helper uses material as the base
        // attribute and color as the sale attribute, and leaves size unused so the pickers can
        // offer it.
        material = TestData.save("ent_prodattribute", "number", "a0", "prodattributename", matClass.getPkValue(), "group", category.getPkValue());
        color = TestData.save("ent_prodattribute", "number", "a1", "prodattributename", colorClass.getPkValue(), "group", category.getPkValue());
        size = TestData.save("ent_prodattribute", "number", "a2", "prodattributename", sizeClass.getPkValue(), "group", category.getPkValue());
        // Values are grouped by attribute class, not by attribute, and carry enable "1"; Red and
        // Blue share the color class.
        steel = TestData.save("ent_prodattributevalue", "number", "v0", "name", "Steel", "group", matClass.getPkValue(), "enable", "1");
        red = TestData.save("ent_prodattributevalue", "number", "v1", "name", "Red", "group", colorClass.getPkValue(), "enable", "1");
        blue = TestData.save("ent_prodattributevalue", "number", "v2", "name", "Blue", "group", colorClass.getPkValue(), "enable", "1");
        small = TestData.save("ent_prodattributevalue", "number", "v3", "name", "S", "group", sizeClass.getPkValue(), "enable", "1");
    }

    /** A stored SPU with the base row Material=Steel, sale Color {Red, Blue}, and one map row per given value. */
    private DynamicObject spu(String status, Object[]... mapRows) {
        DynamicObject spu = BusinessDataServiceHelper.newDynamicObject("ent_spu");
        spu.set("number", "SPU1");
        spu.set("status", status);
        spu.set("supplier", d.supplier.getPkValue());
        spu.set("orgfield", d.purOrg.getPkValue());
        spu.set("group", category.getPkValue());
        DynamicObject base = spu.getDynamicObjectCollection("baseattributeentry").addNew();
        base.set("prodattribute", material.getPkValue());
        base.set("prodattributevalue", steel.getPkValue());
        DynamicObject sale = spu.getDynamicObjectCollection("saleattributeentry").addNew();
        sale.set("saleprodattribute", color.getPkValue());
        sale.getDynamicObjectCollection("saleatrvalueentry").addNew().set("saleprodattributevalue", red.getPkValue());
        sale.getDynamicObjectCollection("saleatrvalueentry").addNew().set("saleprodattributevalue", blue.getPkValue());
        // each map row: value, confirm status, goods
        for (Object[] m : mapRows) {
            DynamicObject value = (DynamicObject) m[0];
            DynamicObject row = spu.getDynamicObjectCollection("spuskumapentry").addNew();
            row.set("atrvaluename", value.getString("name"));
            // JSON list of attribute-id/value-id pairs; one color pair here, the same format that
            // skumapinit writes in spe6 with one pair per sale attribute.
            row.set("spumapids", "[{\"key\":" + color.getPkValue() + ",\"value\":" + value.getPkValue() + "}]");
            // Tests pass "" for an unsubmitted row, "A" for the status that submit sets (spe9),
            // and "B" for the row that spe2 expects to be locked.
            row.set("confirmstatus", m[1]);
            row.set("goods", m[2]);
            // The detail entry repeats each attribute/value pair as a row; spe6 expects two such
            // rows for a two-attribute combination.
            DynamicObject detail = row.getDynamicObjectCollection("spuatrdetailentry").addNew();
            detail.set("saleprodattributeid", color.getPkValue());
            detail.set("saleprodattributevalueid", value.getPkValue());
        }
        // The saved object's primary key is what open and stored use later.
        return TestData.save(spu);
    }

    private HostView open(DynamicObject spu) {
        // A null primary key opens a new, empty bill, as spe1 and spe3 do.
        return Host.openBill("ent_spu", spu.getPkValue(), null, new EntProdSpuEdit());
    }

    private DynamicObject product(String number, DynamicObject... values) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("ent_prodmanage");
        p.set("number", number);
        p.set("supplier", d.supplier.getPkValue());
        p.set("category", category.getPkValue());
        for (DynamicObject v : values) {
            p.getDynamicObjectCollection("prodattributeentry").addNew().set("prodattributevalue", v.getPkValue());
        }
        return TestData.save(p);
    }

    /**
     * Compares picker results by primary key, in the order the list returns them, so the expected
     * lists also fix the order.
     */
    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Reloads from storage, so assertions see persisted state rather than the open view's model.
     */
    private static DynamicObject stored(DynamicObject spu) {
        return BusinessDataServiceHelper.loadSingle(spu.getPkValue(), "ent_spu");
    }

    @Test
    void spe1NewSpuTakesSupplierAndItsPurchaseOrg() {
        // No primary key, so the plugin must fill supplier and orgfield itself from the logged-in
        // supplier user.
        HostView v = Host.openBill("ent_spu", null, null, new EntProdSpuEdit());
        assertEquals(d.supplier.getPkValue(), ((DynamicObject) v.getModel().getValue("supplier")).getPkValue());
        assertEquals(d.purOrg.getPkValue(), ((DynamicObject) v.getModel().getValue("orgfield")).getPkValue());
    }

    @Test
    void spe2ConfirmedLocksConfirmedRowsAndDisabledHidesSave() {
        // Bill status "B" with map row 0 at "B" and row 1 empty: only row 0 is locked, and the
        // sale attributes and orgfield are disabled.
        HostView v = open(spu("B", new Object[] {red, "B", null}, new Object[] {blue, "", null}));
        EntryGrid grid = v.getControl("spuskumapentry");
        assertTrue(grid.isRowLocked(0));
        assertFalse(grid.isRowLocked(1));
        assertEquals(Boolean.FALSE, v.isEnabled("saleattributeentry"));
        assertEquals(Boolean.TRUE, v.isVisible("void"));
        assertEquals(Boolean.FALSE, v.isEnabled("orgfield"));

        // A bill in status "E" disables the base info panel and hides both save and void.
        HostView disabled = open(spu("E"));
        assertEquals(Boolean.FALSE, disabled.isEnabled("fs_baseinfo"));
        assertEquals(Boolean.FALSE, disabled.isVisible("bar_save"));
        assertEquals(Boolean.FALSE, disabled.isVisible("void"));
    }

    @Test
    void spe3OrgPickerPassesPermittedOrgs() {
        HostView v = Host.openBill("ent_spu", null, null, new EntProdSpuEdit());
        // The standard org F7 is cancelled; the plugin opens ent_orgselect instead and passes only
        // the granted purchase org as orgIds.
        assertTrue(v.openF7("orgfield", 0).isCancel());
        FormShowParameter picker = v.lastShownForm();
        assertEquals("ent_orgselect", picker.getFormId());
        assertEquals("purorg", picker.getCustomParam("orgType"));
        assertEquals("[" + d.purOrg.getPkValue() + "]", picker.getCustomParam("orgIds"));
        Map<String, Object> picked = new HashMap<>();
        // Closing the picker with rootOrg's id writes that org into orgfield, even though orgIds
        // held only purOrg.
        picked.put("orgIdList", Arrays.asList(d.rootOrg.getString("id")));
        v.closeChild(picked);
        assertEquals(d.rootOrg.getPkValue(), ((DynamicObject) v.getModel().getValue("orgfield")).getPkValue());

        // Entering an org by number goes through a list filter instead of the picker, and that
        // list also holds only purOrg.
        BeforeF7SelectEvent typed = v.openF7("orgfield", 0, "setItemByNumber");
        assertEquals(Arrays.asList(d.purOrg.getPkValue()), ids(Host.listRows((ListShowParameter) typed.getFormShowParameter())));
    }

    @Test
    void spe4AttributePickersOfferUnusedOnes() {
        HostView v = open(spu("D"));
        // Material is left out because the base row uses it; color is still offered although the
        // sale row uses it, then size follows.
        BeforeF7SelectEvent attributes = v.openF7("prodattribute", 0);
        assertEquals(Arrays.asList(color.getPkValue(), size.getPkValue()), ids(Host.listRows((ListShowParameter) attributes.getFormShowParameter())));

        // Green is saved after the bill, so the value picker for the color sale row lists just
        // Green, leaving out Red and Blue, which the row already holds.
        DynamicObject green = TestData.save("ent_prodattributevalue", "number", "v4", "name", "Green", "group", color.getDynamicObject("prodattributename").getPkValue(), "enable", "1");
        v.selectRows("saleattributeentry", 0);
        BeforeF7SelectEvent values = v.openF7("saleprodattributevalue", 0);
        assertEquals(Arrays.asList(green.getPkValue()), ids(Host.listRows((ListShowParameter) values.getFormShowParameter())));

        // A new sale row with no attribute: the value picker is cancelled with a message asking
        // for the attribute name first.
        v.getModel().createNewEntryRow("saleattributeentry");
        v.selectRows("saleattributeentry", 1);
        assertTrue(v.openF7("saleprodattributevalue", 0).isCancel());
        assertEquals("请先录入“属性名称”，再录入属性内容。", v.messages.get(0).text);
    }

    @Test
    void spe5SkuPickerOffersProductsWithAllValuesOfTheRow() {
        // Only P1 holds both the base value Steel and the row's value Red; P2 lacks Steel and P3
        // has Blue, so neither is offered.
        DynamicObject fits = product("P1", steel, red);
        product("P2", red);
        product("P3", steel, blue);
        HostView v = open(spu("D", new Object[] {red, "", null}));
        ListShowParameter list = (ListShowParameter) v.openF7("goods", 0).getFormShowParameter();
        assertEquals(Arrays.asList(fits.getPkValue()), ids(Host.listRows(list)));
        // The goods list is also opened with the ismergerows flag set.
        assertEquals(Boolean.TRUE, list.getCustomParam("ismergerows"));
    }

    @Test
    void spe6GenerateMapRowsForNewCombinations() {
        // Adds a size row holding S and empties the map, so skumapinit must build Color {Red,
        // Blue} × Size {S}, which gives two rows named "Red+S" and "Blue+S" in color-then-size
        // order.
        DynamicObject spu = spu("D", new Object[] {red, "", null});
        DynamicObject sizeRow = spu.getDynamicObjectCollection("saleattributeentry").addNew();
        sizeRow.set("saleprodattribute", size.getPkValue());
        sizeRow.getDynamicObjectCollection("saleatrvalueentry").addNew().set("saleprodattributevalue", small.getPkValue());
        spu.getDynamicObjectCollection("spuskumapentry").clear();
        TestData.save(spu);
        HostView v = open(spu);
        assertTrue(v.invokeOperation("skumapinit").isSuccess());
        List<DynamicObject> rows = v.getModel().getEntryEntity("spuskumapentry");
        assertEquals(Arrays.asList("Red+S", "Blue+S"), rows.stream().map(r -> r.getString("atrvaluename")).collect(Collectors.toList()));
        // spumapids lists one pair per sale attribute, in the same order as the name parts.
        assertEquals("[{\"key\":" + color.getPkValue() + ",\"value\":" + red.getPkValue() + "},{\"key\":" + size.getPkValue() + ",\"value\":" + small.getPkValue() + "}]",
            rows.get(0).getString("spumapids"));
        assertEquals(2, rows.get(1).getDynamicObjectCollection("spuatrdetailentry").size());

        // A second run finds no new combination, so it fails with a notice and adds no rows.
        assertFalse(v.invokeOperation("skumapinit").isSuccess());
        assertEquals("没有可以生成的属性内容组合。", v.notices.get(0).text);
        assertEquals(2, v.getModel().getEntryRowCount("spuskumapentry"));
    }

    @Test
    void spe7PendingOrConfirmedMapRowsAreNotDeleted() {
        // Row 0 is at "A" and row 1 is empty; deleting both is refused as a whole, but row 1 alone
        // is deleted, leaving only Red.
        HostView v = open(spu("D", new Object[] {red, "A", null}, new Object[] {blue, "", null}));
        v.selectRows("spuskumapentry", 0, 1);
        assertFalse(v.invokeOperation("deleteentry_map").isSuccess());
        assertEquals("部分行待确认/已确认，不允许删除。", v.notices.get(0).text);
        v.selectRows("spuskumapentry", 1);
        assertTrue(v.invokeOperation("deleteentry_map").isSuccess());
        assertEquals("Red", v.getModel().getEntryEntity("spuskumapentry").stream().map(r -> r.getString("atrvaluename")).collect(Collectors.joining()));
    }

    @Test
    void spe8NewSkuOpensTheProductWithTheRowsAttributes() {
        DynamicObject linked = product("P1", steel, red);
        // Row 0 is already linked to P1 and row 1 has no goods.
        DynamicObject spu = spu("D", new Object[] {red, "A", linked.getPkValue()}, new Object[] {blue, "", null});
        HostView v = open(spu);
        // With a linked row focused, newsku shows a notice and opens no form.
        v.clickRow("spuskumapentry", 0);
        v.invokeOperation("newsku");
        assertEquals("已关联SKU，不支持新增SKU。", v.notices.get(0).text);
        assertTrue(v.shownForms.isEmpty());

        // Row 1 is focused with an empty selection; newsku opens ent_prodmanage in add mode,
        // prefilled from the bill's category, org, supplier and number.
        v.clickRow("spuskumapentry", 1).selectRows("spuskumapentry");
        v.invokeOperation("newsku");
        BillShowParameter shown = (BillShowParameter) v.lastShownForm();
        assertEquals("ent_prodmanage", shown.getFormId());
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        assertEquals(category.getString("id"), shown.getCustomParam("categoryId"));
        assertEquals(d.purOrg.getString("id"), shown.getCustomParam("orgId"));
        assertEquals(d.supplier.getString("id"), shown.getCustomParam("supplierId"));
        assertEquals("SPU1", shown.getCustomParam("number"));
        // atrMap maps attribute ids to value ids as strings: the base pair Material→Steel and the
        // focused row's pair Color→Blue.
        Map<String, Object> atrMap = JSON.parseObject((String) shown.getCustomParam("atrMap"));
        assertEquals(steel.getString("id"), atrMap.get(material.getString("id")));
        assertEquals(blue.getString("id"), atrMap.get(color.getString("id")));
        // The "newSku" close callback is how the plugin picks up the product once the child form
        // closes.
        assertEquals("newSku", shown.getCloseCallBack().getActionId());

        // Acts as the product form saving P2 and linking it to row 1 in storage; closeChild(null)
        // makes the plugin reload that link into the open model.
        DynamicObject created = product("P2", steel, blue);
        DynamicObject saved = stored(spu);
        saved.getDynamicObjectCollection("spuskumapentry").get(1).set("goods", created.getPkValue());
        TestData.save(saved);
        v.closeChild(null);
        assertEquals(created.getPkValue(), v.getModel().getEntryRowEntity("spuskumapentry", 1).getDynamicObject("goods").getPkValue());
        // A further newsku ends with the select-data notice, read as the latest of the notices.
        v.invokeOperation("newsku");
        assertEquals("请选择要执行的数据。", v.notices.get(v.notices.size() - 1).text);
    }

    @Test
    void spe9SubmitAndUnsubmitSelectedMapRows() {
        // Row 0 is linked to goods and row 1 is not, so submitting both reports one success and
        // one failure, and the detail names row 2 (numbered from 1).
        DynamicObject goods = product("P1", steel, red);
        DynamicObject spu = spu("D", new Object[] {red, "", goods.getPkValue()}, new Object[] {blue, "", null});
        HostView v = open(spu);
        v.selectRows("spuskumapentry", 0, 1);
        assertFalse(v.invokeOperation("submit").isSuccess());
        assertEquals("提交成功1行，失败1行。", v.messages.get(0).text);
        assertEquals("第2行：未关联SKU，不允许提交。", v.messages.get(0).detail);
        // Only the successful row is saved with status "A"; the failed row keeps "".
        assertEquals("A", stored(spu).getDynamicObjectCollection("spuskumapentry").get(0).getString("confirmstatus"));
        assertEquals("", stored(spu).getDynamicObjectCollection("spuskumapentry").get(1).getString("confirmstatus"));

        v.selectRows("spuskumapentry", 0);
        // Withdrawing row 0 sets its stored status back to "".
        v.invokeOperation("unsubmit");
        assertEquals("撤回成功。", v.notices.get(0).text);
        assertEquals("", stored(spu).getDynamicObjectCollection("spuskumapentry").get(0).getString("confirmstatus"));
    }

    @Test
    void spe10AttributeEditsWarnAboutTheSkuMap() {
        // Row 0 (Red) is at "A", so editing the attributes it depends on prompts first.
        HostView v = open(spu("D", new Object[] {red, "A", null}, new Object[] {blue, "", null}));
        DynamicObject green = TestData.save("ent_prodattributevalue", "number", "v4", "name", "Green", "group", color.getDynamicObject("prodattributename").getPkValue(), "enable", "1");
        v.selectRows("saleattributeentry", 0);
        // Replacing Red with Green in the used sale value is refused; after OK the value is still
        // Red.
        v.setValue("saleprodattributevalue", green.getPkValue(), 0);
        assertEquals("[Red]属性内容已使用且待确认/已确认，不允许修改。", v.confirms.get(0).text);
        v.answer(MessageBoxResult.OK);
        assertEquals(red.getPkValue(), ((DynamicObject) v.getModel().getValue("saleprodattributevalue", 0)).getPkValue());

        // Changing the base attribute warns that the SKU map will be cleared; answering No
        // restores material and keeps both map rows.
        v.setValue("prodattribute", size.getPkValue(), 0);
        assertEquals("修改基本销售的属性编码将清空关联SKU分录，需重新关联SKU并确认，确定删除吗？", v.confirms.get(1).text);
        v.answer(MessageBoxResult.No);
        assertEquals(material.getPkValue(), ((DynamicObject) v.getModel().getValue("prodattribute", 0)).getPkValue());
        assertEquals(2, v.getModel().getEntryRowCount("spuskumapentry"));

        v.selectRows("baseattributeentry", 0);
        // Adding a base row warns in the same way; No adds nothing.
        v.clickItem("saletoolbar", "newentry", "newentry");
        assertEquals("新增基本属性将清空关联SKU分录，需重新关联SKU并确认，确定新增吗？", v.confirms.get(2).text);
        v.answer(MessageBoxResult.No);
        assertEquals(1, v.getModel().getEntryRowCount("baseattributeentry"));
        assertEquals(2, v.getModel().getEntryRowCount("spuskumapentry"));

        // Adding a sale attribute with Yes clears the whole map, adds the sale row and opens no
        // form.
        v.clickItem("saletoolbar", "newentry_saleatr", null);
        assertEquals("新增销售属性将清空关联SKU分录，需重新关联SKU并确认，确定新增吗？", v.confirms.get(3).text);
        v.answer(MessageBoxResult.Yes);
        assertEquals(0, v.getModel().getEntryRowCount("spuskumapentry"));
        assertEquals(2, v.getModel().getEntryRowCount("saleattributeentry"));
        assertNull(v.lastShownForm());

        // With the map now empty, deleting Blue from the color row goes through with no prompt.
        v.selectRows("saleattributeentry", 0).selectRows("saleatrvalueentry", 1);
        v.clickItem("salevartoolbar", "deleteentry_saleval", null);
        assertEquals(1, v.getModel().getEntryRowCount("saleatrvalueentry"));

        // Likewise a new base row is added straight away: the confirm count stays at four.
        v.selectRows("baseattributeentry", 0);
        v.clickItem("saletoolbar", "newentry", "newentry");
        assertEquals(4, v.confirms.size());
        assertEquals(2, v.getModel().getEntryRowCount("baseattributeentry"));
    }

    @Test
    void spe10NewBaseAttributeClearsTheSkuMapNotTheBaseRows() {
        // Yes on the base-row warning empties the map, but the existing Steel row stays first
        // beside the new base row.
        HostView v = open(spu("D", new Object[] {red, "", null}));
        v.selectRows("baseattributeentry", 0);
        v.clickItem("saletoolbar", "newentry", "newentry");
        v.answer(MessageBoxResult.Yes);
        assertEquals(0, v.getModel().getEntryRowCount("spuskumapentry"));
        assertEquals(2, v.getModel().getEntryRowCount("baseattributeentry"));
        assertEquals(steel.getPkValue(), ((DynamicObject) v.getModel().getValue("prodattributevalue", 0)).getPkValue());
    }
}

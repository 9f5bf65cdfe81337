/*
 * Exercises the freight-scheme edit form: supplier, partner and currency defaults, when the city
 * column is editable, and how each row's range code is built from division long numbers. It also
 * checks the city picker filter, save validation, the one-scheme-per-supplier rule, and clearing
 * of the supplier's fee cache on save and delete. setUp saves two provinces and three cities whose
 * long numbers extend their province's, two of them under Guangdong. Rows hold province and city
 * as lists of division ids.
 */
package kd.scm.ent.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.MalFeeHandleHelper;
import kd.scm.ent.TestData;

class EntFreightSchemeEditTest {
    private TestData d;
    private DynamicObject gd;
    private DynamicObject gx;
    private DynamicObject shenzhen;
    private DynamicObject guangzhou;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        gd = TestData.save("bd_admindivision", "name", "Guangdong", "longnumber", "44");
        gx = TestData.save("bd_admindivision", "name", "Guangxi", "longnumber", "45");
        shenzhen = TestData.save("bd_admindivision", "name", "Shenzhen", "longnumber", "44.03", "parent", gd.getPkValue());
        guangzhou = TestData.save("bd_admindivision", "name", "Guangzhou", "longnumber", "44.01", "parent", gd.getPkValue());
        TestData.save("bd_admindivision", "name", "Nanning", "longnumber", "45.01", "parent", gx.getPkValue());
    }

    /**
     * Opens a new unsaved scheme with the given number of empty entry rows.
     */
    private HostView newScheme(int rows) {
        HostView v = Host.openBill("ent_freightscheme", null, null, new EntFreightSchemeEdit());
        v.getModel().batchCreateNewEntryRow("entryentity", rows);
        return v;
    }

    /**
     * Saves a scheme for the user's supplier with one entry row per argument, each argument being
     * that row's province id list.
     */
    private DynamicObject storedScheme(Object... provincesPerRow) {
        DynamicObject s = TestData.save("ent_freightscheme", "supplier", d.supplier.getPkValue());
        for (Object provinces : provincesPerRow) {
            s.getDynamicObjectCollection("entryentity").addNew().set("province", provinces);
        }
        return TestData.save(s);
    }

    @Test
    void fse1NewSchemeDefaults() {
        // Saves a second supplier for the same business partner with mallstatus B; the new scheme
        // defaults to that supplier, along with the user's currency and partner.
        DynamicObject second = TestData.save("bd_supplier", "number", "s2", "bizpartner", d.bizPartner.getPkValue(), "mallstatus", "B");
        HostView v = Host.openBill("ent_freightscheme", null, null, new EntFreightSchemeEdit());
        assertEquals(d.currency.getPkValue(), ((DynamicObject) v.getModel().getValue("curr")).getPkValue());
        assertEquals(second.getPkValue(), ((DynamicObject) v.getModel().getValue("supplier")).getPkValue());
        assertEquals(d.bizPartner.getPkValue(), ((DynamicObject) v.getModel().getValue("bizpartner")).getPkValue());
    }

    @Test
    void fse2CityOpenOnlyForRowsWithOneProvince() {
        DynamicObject s = storedScheme(Arrays.asList(gd.getPkValue()), Arrays.asList(gd.getPkValue(), gx.getPkValue()));
        HostView v = Host.openBill("ent_freightscheme", s.getPkValue(), null, new EntFreightSchemeEdit());
        // City is editable only when a row has exactly one province: row 0 has one and row 1 has
        // two.
        assertEquals(Boolean.TRUE, v.isEnabled("city", 0));
        assertEquals(Boolean.FALSE, v.isEnabled("city", 1));
        // The newentry operation adds a third row; its city starts locked because it has no
        // province, and choosing one province unlocks it.
        v.invokeOperation("newentry");
        assertEquals(3, v.getModel().getEntryRowCount("entryentity"));
        assertEquals(Boolean.FALSE, v.isEnabled("city", 2));
        v.setValue("province", Arrays.asList(gx.getPkValue()), 2);
        assertEquals(Boolean.TRUE, v.isEnabled("city", 2));
    }

    @Test
    void fse3RangeCodeFollowsProvinceAndCity() {
        HostView v = newScheme(1);
        v.setValue("province", Arrays.asList(gd.getPkValue(), gx.getPkValue()), 0);
        // With several provinces and no city, the range code joins the provinces' long numbers
        // with commas in selection order, giving 44,45.
        assertEquals("44,45", v.getModel().getValue("longnumber", 0));
        v.setValue("province", Arrays.asList(gd.getPkValue()), 0);
        v.setValue("city", Arrays.asList(shenzhen.getPkValue(), guangzhou.getPkValue()), 0);
        // Once cities are chosen the code uses their long numbers instead (44.03,44.01), and
        // clearing the city falls back to the province's 44.
        assertEquals("44.03,44.01", v.getModel().getValue("longnumber", 0));
        v.setValue("city", null, 0);
        assertEquals("44", v.getModel().getValue("longnumber", 0));
    }

    @Test
    void fse4CityPickerListsTheRowsProvinceCities() {
        HostView v = newScheme(1);
        v.setValue("province", Arrays.asList(gd.getPkValue()), 0);
        // The cities offered are the children of the row's province, Shenzhen and Guangzhou, and
        // not Nanning.
        List<DynamicObject> cities = Host.listRows((ListShowParameter) v.openF7("city", 0).getFormShowParameter());
        assertEquals(Arrays.asList("Shenzhen", "Guangzhou"), cities.stream().map(c -> c.getString("name")).collect(Collectors.toList()));
    }

    @Test
    void fse5SaveChecks() {
        HostView v = newScheme(2);
        v.setValue("province", Arrays.asList(gd.getPkValue()), 0);
        v.setValue("province", Arrays.asList(gd.getPkValue()), 1);
        // Two rows with the same province and no city fail save, and the notice names the later
        // row first.
        assertFalse(v.invokeOperation("save").isSuccess());
        assertEquals("运费信息第2行分录和第1行分录存在相同省份且同时未录入市，请修改。", v.notices.get(0).text);

        // An empty province is then rejected as a required field.
        v.setValue("province", null, 1);
        assertFalse(v.invokeOperation("save").isSuccess());
        assertEquals("请填写 “省”。", v.notices.get(1).text);

        v.getModel().deleteEntryRow("entryentity", 1);
        // A cached fee entry keyed by sup_ plus the supplier id must be gone after a successful
        // save.
        MalFeeHandleHelper.cache().put("sup_" + d.supplier.getPkValue(), "old fees");
        assertTrue(v.invokeOperation("save").isSuccess());
        assertFalse(MalFeeHandleHelper.cache().containsKey("sup_" + d.supplier.getPkValue()));

        HostView another = newScheme(1);
        another.setValue("province", Arrays.asList(gx.getPkValue()), 0);
        // A second scheme for the same supplier is refused and only one scheme stays stored;
        // moving it to another supplier lets it save.
        assertFalse(another.invokeOperation("save").isSuccess());
        assertEquals("一个供应商只能维护一套运费方案。", another.notices.get(0).text);
        assertEquals(1, QueryServiceHelper.query("ent_freightscheme", "id", null).size());

        DynamicObject second = TestData.save("bd_supplier", "number", "s2", "bizpartner", d.bizPartner.getPkValue(), "mallstatus", "B");
        another.setValue("supplier", second.getPkValue());
        assertTrue(another.invokeOperation("save").isSuccess());
    }

    @Test
    void fse6DeleteClearsTheSuppliersFeeCache() {
        DynamicObject s = storedScheme(Arrays.asList(gd.getPkValue()));
        MalFeeHandleHelper.cache().put("sup_" + d.supplier.getPkValue(), "old fees");
        HostView v = Host.openBill("ent_freightscheme", s.getPkValue(), null, new EntFreightSchemeEdit());
        // Deleting removes both the stored scheme and the supplier's cached fees.
        assertTrue(v.invokeOperation("delete").isSuccess());
        assertFalse(MalFeeHandleHelper.cache().containsKey("sup_" + d.supplier.getPkValue()));
        assertTrue(QueryServiceHelper.query("ent_freightscheme", "id", null).isEmpty());
    }
}

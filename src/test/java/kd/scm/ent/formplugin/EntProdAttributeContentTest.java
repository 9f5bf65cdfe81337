/*
 * Drives the attribute-content form as a supplier user and checks its defaults, the supplier
 * picker filter, duplicate-name clearing in the entry grid, code-rule numbering of new rows,
 * cancel, and that save writes one value record per row. Each test starts from setUp, which saves
 * a second partner-and-supplier pair and an attribute class; the class id is passed to the form as
 * the prodAttributeClass parameter. Assertions read the model, the view's notices and records
 * loaded back through the data service.
 */
package kd.scm.ent.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.ent.TestData;

class EntProdAttributeContentTest {
    private TestData d;
    private DynamicObject color;
    private HostView v;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        // A second supplier tied to a different business partner; pac2 expects the supplier picker
        // to leave it out.
        DynamicObject otherPartner = TestData.save("bd_bizpartner", "number", "bp2", "name", "Other Partner");
        TestData.save("bd_supplier", "number", "s2", "name", "Supplier Two", "bizpartner", otherPartner.getPkValue());
        color = TestData.save("ent_prodattributeclass", "number", "color", "name", "Color");
        // The class id goes in as a string custom parameter, and pac1 expects the form to turn it
        // into the prodattributeclass reference.
        v = Host.openForm("ent_prodattributecontent", Collections.singletonMap("prodAttributeClass", color.getString("id")),
            new EntProdAttributeContent());
    }

    @Test
    void pac1DefaultsSupplierAndClass() {
        assertEquals(d.supplier.getPkValue(), ((DynamicObject) v.getModel().getValue("supplier")).getPkValue());
        assertEquals(color.getPkValue(), ((DynamicObject) v.getModel().getValue("prodattributeclass")).getPkValue());
    }

    @Test
    void pac2SupplierPickerListsTheUsersSuppliers() {
        // Rows come from running the list parameter the F7 picker would open, so the filter the
        // plugin sets is what gets checked; only the user's own supplier remains, not s2.
        List<DynamicObject> rows = Host.listRows((ListShowParameter) v.openF7("supplier", 0).getFormShowParameter());
        assertEquals(Collections.singletonList(d.supplier.getPkValue()), rows.stream().map(DynamicObject::getPkValue).toList());
    }

    @Test
    void pac3SameNameOnAnotherRowIsCleared() {
        v.getModel().batchCreateNewEntryRow("entryentity", 3);
        // Giving row 1 the same name as row 0 raises one error notice naming the one-based row of
        // the earlier match, blanks row 1 and leaves row 0 alone.
        v.setValue("name", "Red", 0).setValue("name", "Red", 1);
        assertEquals("在第1行存在相同的属性内容。", v.notices.get(0).text);
        assertEquals("error", v.notices.get(0).type);
        assertNull(v.getModel().getValue("name", 1));
        assertEquals("Red", v.getModel().getValue("name", 0));
        // the cleared row does not stop the check of a name typed in another row
        v.setValue("name", "Blue", 2);
        assertEquals("Blue", v.getModel().getValue("name", 2));
        // Still exactly one notice, because row 1 is now empty and does not match Blue.
        assertEquals(1, v.notices.size());
    }

    @Test
    void pac4NewRowTakesTheRuleCodeAndLocksIt() {
        v.getModel().createNewEntryRow("entryentity");
        // With no code rule saved, a new row gets no number and its enabled state is never set, so
        // isEnabled returns null rather than false.
        assertNull(v.getModel().getValue("number", 0));
        assertNull(v.isEnabled("number", 0));
        // Registering a rule for the value entity with prefix AV and serial length 4 makes the
        // next new row take AV0001: the prefix followed by serial 1 padded to four digits. The
        // number field is then locked.
        TestData.save("bos_coderule", "bizobject", "ent_prodattributevalue", "prefix", "AV", "seriallength", 4);
        v.getModel().createNewEntryRow("entryentity");
        assertEquals("AV0001", v.getModel().getValue("number", 1));
        assertEquals(Boolean.FALSE, v.isEnabled("number", 1));
    }

    @Test
    void pac5CancelClosesWithoutRunning() {
        // Cancel reports failure because no operation is carried out, yet the view still closes.
        assertFalse(v.invokeOperation("cancel").isSuccess());
        assertTrue(v.closed);
    }

    @Test
    void pac6SaveWritesOneValuePerRow() {
        v.getModel().batchCreateNewEntryRow("entryentity", 2);
        v.setValue("number", "V1", 0).setValue("name", "Red", 0).setValue("number", "V2", 1).setValue("name", "Blue", 1);
        assertTrue(v.invokeOperation("save").isSuccess());
        // Saved values are found through their group reference to the class and ordered by number,
        // so V1/Red comes before V2/Blue.
        DynamicObject[] saved = BusinessDataServiceHelper.load("ent_prodattributevalue", "id",
            new QFilter("group", "=", color.getPkValue()).toArray(), "number");
        assertEquals(Arrays.asList("Red", "Blue"), Arrays.stream(saved).map(o -> o.getString("name")).toList());
        DynamicObject red = saved[0];
        assertEquals("V1", red.getString("number"));
        // Besides the typed number and name, save stamps status C, enable 1, origin 1, the current
        // user as creator and the defaulted supplier.
        assertEquals("C", red.getString("status"));
        assertEquals("1", red.getString("enable"));
        assertEquals("1", red.getString("origin"));
        assertEquals(d.user.getPkValue(), red.getDynamicObject("creator").getPkValue());
        assertEquals(d.supplier.getPkValue(), red.getDynamicObject("supplier").getPkValue());
    }
}

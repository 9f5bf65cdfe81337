/*
 * Tests EntProdInfoChangeEdit, the form on which a stored product is edited into a change request,
 * opened on P001 with a hasOrder custom parameter. create turns the edits into an
 * ent_prodchange_manage bill and shows it in edit mode; that bill is reopened here with
 * EntProdChangeManageEdit to check the rows and containers it received. Other tests cover locking
 * for ordered products, the status rule, the SPU prompt whose No answer deletes the prepared bill,
 * and closing without a prompt.
 */
package kd.scm.ent.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.RichTextEditor;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.ent.TestData;

class EntProdInfoChangeEditTest {
    private TestData d;
    private DynamicObject product;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        // Status C is the state that create accepts; ice2UnauditedProductCannotChange replaces it
        // with A.
        product = TestData.save("ent_prodmanage", "number", "P001", "name", "Pen", "status", "C", "supplier", d.supplier.getPkValue(),
            "createorg", d.purOrg.getPkValue());
    }

    private HostView open(Object hasOrder) {
        return Host.openBill("ent_prodinfochange", product.getPkValue(), Collections.singletonMap("hasOrder", hasOrder), new EntProdInfoChangeEdit());
    }

    @Test
    void ice1OrderedProductsLockTheirFields() {
        HostView v = open("true");
        assertEquals(Boolean.FALSE, v.isEnabled("name"));
        assertEquals(Boolean.FALSE, v.isEnabled("btnaddrow"));
        // The string true locks the fields, whereas Boolean.TRUE is expected to leave name
        // enabled.
        assertNull(open(Boolean.TRUE).isEnabled("name"));
    }

    @Test
    void ice2CreateOpensTheNewChangeBill() {
        // The product starts with old content text and one attribute row, Color=Red, where Color
        // is the attribute class name.
        product.set("content_tag", "<p>old text</p>");
        DynamicObject colorClass = TestData.save("ent_prodattributeclass", "number", "color", "name", "Color");
        DynamicObject color = TestData.save("ent_prodattribute", "number", "a1", "prodattributename", colorClass.getPkValue());
        DynamicObject attributeRow = product.getDynamicObjectCollection("prodattributeentry").addNew();
        attributeRow.set("prodattribute", color.getPkValue());
        attributeRow.set("prodattributevalue", TestData.save("ent_prodattributevalue", "name", "Red").getPkValue());
        TestData.save(product);
        HostView v = open(null);
        v.setValue("name", "Pencil");
        v.typeText("richtexteditorap", "<p>new text</p>");
        // The value in row 0 changes from Red to Blue.
        v.setValue("prodattributevalue", TestData.save("ent_prodattributevalue", "name", "Blue").getPkValue(), 0);
        assertTrue(v.invokeOperation("create").isSuccess());
        // create copies the editor text into content_tag before building the bill.
        assertEquals("<p>new text</p>", v.getModel().getValue("content_tag"));
        BillShowParameter shown = (BillShowParameter) v.lastShownForm();
        assertEquals("ent_prodchange_manage", shown.getFormId());
        assertEquals(BillOperationStatus.EDIT, shown.getBillStatus());
        // The info form closes itself after showing the change bill.
        assertTrue(v.closed);
        HostView bill = Host.open(shown, v, new EntProdChangeManageEdit());
        // Three edits give three rows, with row 0 holding the new name, Pencil.
        assertEquals(3, bill.getModel().getEntryEntity("entryentity").size());
        assertEquals("Pencil", bill.getModel().getValue("newvalue", 0));
        assertEquals("<p>old text</p>", ((RichTextEditor) bill.getControl("oldcontentrichtext")).getText());
        assertEquals("<p>new text</p>", ((RichTextEditor) bill.getControl("contentrichtext")).getText());
        assertNull(bill.isVisible("attributecontainer"));
        assertNull(bill.isVisible("attributeupdatecontainer"));
        // Worked example: the class name Color, old value Red and new value Blue are joined as
        // Color: Red -> Blue; nothing was added or removed, so the add and delete containers stay
        // hidden.
        assertEquals("Color: Red -> Blue", bill.getModel().getValue("attributeupdate"));
        assertEquals(Boolean.FALSE, bill.isVisible("attributeaddcontainer"));
        assertEquals(Boolean.FALSE, bill.isVisible("attributedeletecontainer"));
    }

    @Test
    void ice2UnauditedProductCannotChange() {
        // Status A is refused at create with a notice.
        product.set("status", "A");
        TestData.save(product);
        HostView v = open(null);
        assertFalse(v.invokeOperation("create").isSuccess());
        assertEquals("商品状态不为已审核，无法变更。", v.notices.get(0).text);
    }

    @Test
    void ice2SpuImpactAsksFirstAndNoDeletesTheBill() {
        product.set("spunumber", "SPU1");
        // The product has an SPU and one attribute row, so changing that row's value touches SPU
        // data.
        product.getDynamicObjectCollection("prodattributeentry").addNew().set("prodattributevalue", TestData.save("ent_prodattributevalue").getPkValue());
        TestData.save(product);
        HostView v = open(null);
        v.setValue("prodattributevalue", TestData.save("ent_prodattributevalue").getPkValue(), 0);
        v.invokeOperation("create");
        assertEquals(MessageBoxOptions.YesNo, v.confirms.get(0).options);
        assertEquals("变更内容涉及SPU信息，变更后将清空关联SPU，请知悉。", v.confirms.get(0).text);
        // No bill form is shown while the question is open, yet the bill already exists under the
        // id kept in the page cache as prodChangeId.
        assertTrue(v.shownForms.isEmpty());
        assertTrue(QueryServiceHelper.exists("ent_prodchange_manage", v.getPageCache().get("prodChangeId")));
        // Answering No deletes that bill and keeps the info form open.
        v.answer(MessageBoxResult.No);
        assertFalse(QueryServiceHelper.exists("ent_prodchange_manage", v.getPageCache().get("prodChangeId")));
        assertFalse(v.closed);
    }

    @Test
    void ice3ClosesWithoutTheUnsavedChangesPrompt() {
        HostView v = open(null);
        v.setValue("name", "Pencil");
        v.close();
        assertTrue(v.closed);
        assertTrue(v.confirms.isEmpty());
        // By contrast, the plain product form does not close after the same edit.
        HostView plain = Host.openBill("ent_prodmanage", product.getPkValue(), null, new EntProdManageEdit());
        plain.setValue("name", "Pencil");
        plain.close();
        assertFalse(plain.closed);
    }
}

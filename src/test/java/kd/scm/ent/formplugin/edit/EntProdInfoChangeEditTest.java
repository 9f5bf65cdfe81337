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
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.ent.TestData;

class EntProdInfoChangeEditTest {
    private TestData d;
    private DynamicObject product;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        product = TestData.save("ent_prodmanage", "number", "P001", "name", "Pen", "status", "C", "supplier", d.supplier.getPkValue(),
            "createorg", d.purOrg.getPkValue());
    }

    private HostView open(Object hasOrder) {
        return Host.openBill("ent_prodinfochange", product.getPkValue(), Collections.singletonMap("hasOrder", hasOrder), new EntProdInfoChangeEdit());
    }

    /** The change bill that the server side of "create" saves for this product. */
    private DynamicObject savedChangeBill(boolean attributeRow) {
        DynamicObject chg = BusinessDataServiceHelper.newDynamicObject("ent_prodchange_manage");
        chg.set("prod", product.getPkValue());
        DynamicObject row = chg.getDynamicObjectCollection("entryentity").addNew();
        row.set("entryname", attributeRow ? "prodattributeentry" : "");
        row.set("fieldname", "name");
        OperationServiceHelper.executeOperate("save", "ent_prodchange_manage", new DynamicObject[] {chg}, OperateOption.create());
        return chg;
    }

    @Test
    void ice1OrderedProductsLockTheirFields() {
        HostView v = open("true");
        assertEquals(Boolean.FALSE, v.isEnabled("name"));
        assertEquals(Boolean.FALSE, v.isEnabled("btnaddrow"));
        assertNull(open(Boolean.TRUE).isEnabled("name"));
    }

    @Test
    void ice2CreateOpensTheNewChangeBill() {
        DynamicObject chg = savedChangeBill(false);
        HostView v = open(null);
        v.typeText("richtexteditorap", "<p>new text</p>");
        assertTrue(v.invokeOperation("create").isSuccess());
        assertEquals("<p>new text</p>", v.getModel().getValue("content_tag"));
        BillShowParameter shown = (BillShowParameter) v.lastShownForm();
        assertEquals("ent_prodchange_manage", shown.getFormId());
        assertEquals(chg.getPkValue(), shown.getPkId());
        assertEquals(BillOperationStatus.EDIT, shown.getBillStatus());
        assertTrue(v.closed);
    }

    @Test
    void ice2UnauditedProductCannotChange() {
        product.set("status", "A");
        TestData.save(product);
        HostView v = open(null);
        assertFalse(v.invokeOperation("create").isSuccess());
        assertEquals("商品状态不为已审核，无法变更。", v.notices.get(0).text);
    }

    @Test
    void ice2SpuImpactAsksFirstAndNoDeletesTheBill() {
        product.set("spunumber", "SPU1");
        TestData.save(product);
        DynamicObject chg = savedChangeBill(true);
        HostView v = open(null);
        v.invokeOperation("create");
        assertEquals(MessageBoxOptions.YesNo, v.confirms.get(0).options);
        assertEquals("变更内容涉及SPU信息，变更后将清空关联SPU，请知悉。", v.confirms.get(0).text);
        assertTrue(v.shownForms.isEmpty());
        v.answer(MessageBoxResult.No);
        assertFalse(QueryServiceHelper.exists("ent_prodchange_manage", chg.getPkValue()));
        assertFalse(v.closed);
    }

    @Test
    void ice3ClosesWithoutTheUnsavedChangesPrompt() {
        HostView v = open(null);
        v.setValue("name", "Pencil");
        v.close();
        assertTrue(v.closed);
        assertTrue(v.confirms.isEmpty());
        HostView plain = Host.openBill("ent_prodmanage", product.getPkValue(), null, new EntProdManageEdit());
        plain.setValue("name", "Pencil");
        plain.close();
        assertFalse(plain.closed);
    }
}

/*
 * Drives EntProdChangeManageEdit, the product change bill, over bills built by change(), with an
 * OpRecorder plugin attached to log each operation the form runs. Tests check how stored change
 * rows map onto rich-text editors and hidden containers, the SPU notice on submit, and the confirm
 * round trip through the pbd_goodschgcfm child form. They also check the org picker that replaces
 * the standard lookup with ent_orgselect, and closing without the changes prompt. Product P001
 * belongs to the user's supplier and carries SPU1.
 */
package kd.scm.ent.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.ent.TestData;

class EntProdChangeManageEditTest {
    private TestData d;
    private DynamicObject product;

    /** Records the operations run on the form with their "opinion" option. */
    static class OpRecorder extends AbstractFormPlugin {
        /**
         * Entries read key:opinion, for example confirm:null.
         */
        final List<String> run = new ArrayList<>();

        @Override
        public void beforeDoOperation(BeforeDoOperationEventArgs args) {
            AbstractOperate op = (AbstractOperate) args.getSource();
            // String concatenation turns an absent opinion value into the text null.
            run.add(op.getOperateKey() + ":" + op.getOption().getVariableValue("opinion"));
        }
    }

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        product = TestData.save("ent_prodmanage", "number", "P001", "name", "Pen", "supplier", d.supplier.getPkValue(), "spunumber", "SPU1");
    }

    /** A stored change bill of the product; rows are {entryname, fieldname, oldvalue, newvalue}. */
    private DynamicObject change(String origin, String[]... rows) {
        // The bill is built directly, so billstatus C and cfmstatus A are set without running any
        // form operation.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ent_prodchange_manage");
        bill.set("prod", product.getPkValue());
        bill.set("billstatus", "C");
        bill.set("cfmstatus", "A");
        bill.set("origin", origin);
        // Each row array is read by position: entry name, field name, old value, new value.
        for (String[] r : rows) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("entryname", r[0]);
            row.set("fieldname", r[1]);
            row.set("oldvalue", r[2]);
            row.set("newvalue", r[3]);
        }
        return TestData.save(bill);
    }

    private HostView open(DynamicObject bill, OpRecorder ops) {
        return Host.openBill("ent_prodchange_manage", bill.getPkValue(), null, new EntProdChangeManageEdit(), ops);
    }

    @Test
    void cme1ShowsTagRowsInEditorsAndHidesBlankParts() {
        // Origin 2, with one attribute row and two tag rows; the specification has no old value.
        DynamicObject bill = change("2", new String[] {"prodattributeentry", "prodattribute", "1", "2"},
            new String[] {"", "content_tag", "<p>old</p>", "<p>new</p>"}, new String[] {"", "specification_tag", "", "<p>spec</p>"});
        // picture1 is set and thumbnail is left empty, to see which picture container shows.
        bill.set("picture1", "img/p1.jpg");
        TestData.save(bill);
        HostView v = open(bill, new OpRecorder());
        // For origin 2 the confirm button stays, while submit and the advanced panel are hidden.
        assertNull(v.isVisible("bar_confirm"));
        assertEquals(Boolean.FALSE, v.isVisible("barsubmit"));
        assertEquals(Boolean.FALSE, v.isVisible("advconap"));
        assertEquals("<p>old</p>", ((RichTextEditor) v.getControl("oldcontentrichtext")).getText());
        assertEquals("<p>new</p>", ((RichTextEditor) v.getControl("contentrichtext")).getText());
        assertEquals("<p>spec</p>", ((RichTextEditor) v.getControl("specificationrichtext")).getText());
        assertEquals(Boolean.FALSE, v.isVisible("thumbnailcontainer"));
        assertNull(v.isVisible("picture1container"));
        assertEquals(Boolean.FALSE, v.isVisible("attributecontainer"));
        // The tag rows still count in the grid, so all three rows remain.
        assertEquals(3, v.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void cme2SubmitNoticesTheSpuImpact() {
        HostView v = open(change("1", new String[] {"prodattributeentry", "prodattribute", "1", "2"}), new OpRecorder());
        assertTrue(v.invokeOperation("submit").isSuccess());
        // The attribute row touches SPU data, so submit raises this notice yet still succeeds and
        // moves billstatus to B.
        assertEquals("变更内容涉及SPU信息，变更后将清空关联SPU，请知悉。", v.confirms.get(0).text);
        assertEquals("B", BusinessDataServiceHelper.loadSingle(v.getModel().getValue("id"), "ent_prodchange_manage").getString("billstatus"));
    }

    @Test
    void cme3ConfirmAgreesUnlessAnOrderHoldsTheGoods() {
        DynamicObject bill = change("2", new String[] {"", "name", "Pen", "Ink pen"});
        OpRecorder ops = new OpRecorder();
        HostView v = open(bill, ops);
        v.invokeOperation("confirm");
        FormShowParameter cfm = v.lastShownForm();
        assertEquals("pbd_goodschgcfm", cfm.getFormId());
        // prodChgIds holds the single bill's pk, and origin tells the child form that the caller
        // is ent.
        assertEquals(Arrays.asList(bill.getPkValue()), cfm.getCustomParam("prodChgIds"));
        assertEquals("ent", cfm.getCustomParam("origin"));
        Map<String, Object> answer = new HashMap<>();
        answer.put("opKey", "confirm");
        answer.put("result", "B");
        answer.put("opinion", "ok");
        v.closeChild(answer);
        // With result B and opinion ok, the recorded sequence is the confirm itself, then cfmagree
        // carrying ok, then refresh.
        assertEquals(Arrays.asList("confirm:null", "cfmagree:ok", "refresh:null"), ops.run);

        // An order entry that references the product as goods now blocks agreeing.
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mal_order");
        order.getDynamicObjectCollection("entryentity").addNew().set("goods", product.getPkValue());
        TestData.save(order);
        v.closeChild(answer);
        // The same answer now yields cfmdisagree, appended as the fourth record after the earlier
        // three.
        assertEquals("cfmdisagree:ok", ops.run.get(3));
        assertEquals("商品已关联订单，部分信息不能修改，无法确认变更单。", v.notices.get(0).text);
    }

    @Test
    void cme4OrgPickerSetsTheLastPickedOrg() {
        HostView v = open(change("1"), new OpRecorder());
        // The standard F7 is cancelled and ent_orgselect is shown instead.
        assertTrue(v.openF7("org", 0).isCancel());
        FormShowParameter picker = v.lastShownForm();
        assertEquals("ent_orgselect", picker.getFormId());
        assertEquals("purorg", picker.getCustomParam("orgType"));
        assertEquals("orgclose", picker.getCloseCallBack().getActionId());
        // With root then pur returned, org becomes pur, the last id in the list.
        v.closeChild(Map.of("orgIdList", Arrays.asList(d.rootOrg.getString("id"), d.purOrg.getString("id"))));
        assertEquals(d.purOrg.getPkValue(), ((DynamicObject) v.getModel().getValue("org")).getPkValue());

        // Typing in the field still goes through a list lookup, which offers purOrg but not
        // rootOrg.
        List<DynamicObject> typed = Host.listRows((ListShowParameter) v.openF7("org", 0, "entry").getFormShowParameter());
        assertEquals(Arrays.asList(d.purOrg.getPkValue()), Arrays.asList(typed.stream().map(DynamicObject::getPkValue).toArray()));
    }

    @Test
    void cme5ClosesWithoutTheUnsavedChangesPrompt() {
        HostView v = open(change("1"), new OpRecorder());
        v.setValue("billno", "CHG-2");
        v.close();
        // close completes with no confirm even though billno changed.
        assertTrue(v.closed);
        assertTrue(v.confirms.isEmpty());
    }
}

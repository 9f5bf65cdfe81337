/*
 * Exercises the change-bill list plugin through a hosted list view. Each test stores change bills
 * of one product with change(), opens the list with EntProdChangeManageList at the head of the
 * plugin chain, and then drives filters, selection, operations and child-form closes. It checks
 * the listed rows, the shown forms and the confirm boxes. setUp must run first, because every bill
 * points at the product and the supplier user it creates. OpRecorder runs after the plugin under
 * test and logs each operation with its "opinion" option, so a test can see which operations
 * follow a child form's close.
 */
package kd.scm.ent.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.ent.TestData;

class EntProdChangeManageListTest {
    private TestData d;
    private DynamicObject product;

    /** Records the operations run on the list with their "opinion" option. */
    static class OpRecorder extends AbstractListPlugin {
        /**
         * Each entry is "operateKey:opinion". An operation without the option is logged as
         * "confirm:null" in the test below, so the lookup gives null and string concatenation
         * turns it into that text.
         */
        final List<String> run = new ArrayList<>();

        @Override
        public void beforeDoOperation(BeforeDoOperationEventArgs args) {
            AbstractOperate op = (AbstractOperate) args.getSource();
            run.add(op.getOperateKey() + ":" + op.getOption().getVariableValue("opinion"));
        }
    }

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        // The product carries an SPU number, which the submit test relies on to report a change
        // that reaches the SPU.
        product = TestData.save("ent_prodmanage", "number", "P001", "name", "Pen", "supplier", d.supplier.getPkValue(), "spunumber", "SPU1");
    }

    /** A stored change bill of the product; entryName names the changed part ("prodattributeentry" reaches the SPU). */
    private DynamicObject change(String billno, String origin, String billstatus, Object supplier, String entryName) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ent_prodchange_manage");
        bill.set("billno", billno);
        bill.set("prod", product.getPkValue());
        bill.set("supplier", supplier);
        bill.set("origin", origin);
        bill.set("billstatus", billstatus);
        // Every bill gets the same cfmstatus, so the tests vary only origin, billstatus, supplier
        // and the entry name.
        bill.set("cfmstatus", "A");
        // One entry row names the changed part; fieldname is always "name", and only entryname
        // differs between bills.
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("entryname", entryName);
        row.set("fieldname", "name");
        return TestData.save(bill);
    }

    private HostListView open(AbstractListPlugin... more) {
        List<AbstractListPlugin> plugins = new ArrayList<>(Arrays.asList(more));
        // Index 0 puts the plugin under test before any extra plugin, so OpRecorder sees each
        // operation after the plugin has handled its event.
        plugins.add(0, new EntProdChangeManageList());
        return Host.openList("ent_prodchange_manage", null, plugins.toArray(new AbstractListPlugin[0]));
    }

    @Test
    void cml1ListsOwnBillsOfOriginOneOrAuditedOriginTwo() {
        DynamicObject own = change("C1", "1", "A", d.supplier.getPkValue(), "");
        DynamicObject audited = change("C2", "2", "C", d.supplier.getPkValue(), "");
        change("C3", "2", "B", d.supplier.getPkValue(), "");
        DynamicObject other = TestData.save("bd_supplier", "number", "s2", "name", "Other Supplier");
        change("C4", "1", "A", other.getPkValue(), "");
        HostListView v = open();
        // C1 is listed because it is the supplier's own bill with origin 1, and C2 because it has
        // origin 2 with billstatus C. C3 has origin 2 but status B, and C4 belongs to another
        // supplier, so both are left out.
        assertEquals(Arrays.asList(own.getPkValue(), audited.getPkValue()), v.rows.stream().map(r -> r.get("id")).collect(Collectors.toList()));
    }

    @Test
    void cml2OrgFilterOpensThePurchaseOrgPickerAndFiltersByItsOrgs() {
        DynamicObject ofOrg = change("C1", "1", "A", d.supplier.getPkValue(), "");
        ofOrg.set("org", d.purOrg.getPkValue());
        TestData.save(ofOrg);
        change("C2", "1", "A", d.supplier.getPkValue(), "");
        HostListView v = open();
        // The F7 event is cancelled because the plugin opens its own purchase-org picker in place
        // of the platform's.
        assertTrue(v.openFilterF7("org", "bos_org").isCancel());
        FormShowParameter picker = v.lastShownForm();
        assertEquals("ent_orgselect", picker.getFormId());
        assertEquals("purorg", picker.getCustomParam("orgType"));
        assertEquals("orgclose", picker.getCloseCallBack().getActionId());
        assertEquals(ShowType.Modal, picker.getOpenStyle().getShowType());
        // Closing the picker with orgIdList applies those orgs as the filter. Only C1 had its org
        // set to purOrg, so C2 drops out.
        v.closeChild(Map.of("orgIdList", List.of(d.purOrg.getString("id"))));
        assertEquals(List.of(ofOrg.getPkValue()), v.rows.stream().map(r -> r.get("id")).collect(Collectors.toList()));
    }

    @Test
    void cml3SubmitNoticesTheBillsThatReachTheSpu() {
        DynamicObject spu = change("C1", "1", "A", d.supplier.getPkValue(), "prodattributeentry");
        DynamicObject plain = change("C2", "1", "A", d.supplier.getPkValue(), "");
        HostListView v = open();
        // Both bills are selected, but only one of them changes the attribute entry.
        v.select(v.indexOf(spu.getPkValue()), v.indexOf(plain.getPkValue()));
        assertTrue(v.invokeOperation("submit").isSuccess());
        // Only C1 names prodattributeentry, so the notice lists C1 alone, with each billno
        // followed by a newline.
        assertEquals("变更内容涉及SPU信息，变更后将清空关联SPU，请知悉。\nC1\n", v.confirms.get(0).text);
        assertEquals(MessageBoxOptions.OK, v.confirms.get(0).options);
        // The notice is OK-only rather than a question, so the submit still goes ahead and the
        // bill moves to status B.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(spu.getPkValue(), "ent_prodchange_manage").getString("billstatus"));
    }

    @Test
    void cml4ConfirmShowsTheConfirmFormAndRunsItsAnswer() {
        DynamicObject bill = change("C1", "1", "C", d.supplier.getPkValue(), "");
        OpRecorder ops = new OpRecorder();
        HostListView v = open(ops);
        v.select(v.indexOf(bill.getPkValue()));
        v.invokeOperation("confirm");
        FormShowParameter cfm = v.lastShownForm();
        assertEquals("pbd_goodschgcfm", cfm.getFormId());
        assertEquals(ShowType.Modal, cfm.getOpenStyle().getShowType());
        assertEquals(Arrays.asList(bill.getPkValue()), cfm.getCustomParam("prodChgIds"));
        assertEquals("ent", cfm.getCustomParam("origin"));
        assertEquals("callbackid", cfm.getCloseCallBack().getActionId());

        // A result of "B" leads to cfmagree and "C" to cfmdisagree, each carrying the form's
        // opinion and followed by a refresh.
        v.closeChild(Map.of("opKey", "confirm", "result", "B", "opinion", "ok"));
        v.closeChild(Map.of("opKey", "confirm", "result", "C", "opinion", "no"));
        // The leading "confirm:null" is the operation invoked by the test itself, which runs
        // before the confirm form opens.
        assertEquals(Arrays.asList("confirm:null", "cfmagree:ok", "refresh:null", "cfmdisagree:no", "refresh:null"), ops.run);
    }
}

/*
 * Tests the merchant-entry request bill plugin for a supplier user whose business partner also
 * owns a second supplier s2 with banks and a registration. The tests check the defaults copied
 * from the person, supplier, partner, default bank and registration, plus the supplier-info
 * toolbar button and the date rules on the entry rows. They also check which rows the pickers
 * list, and that a supplier may have only one pending request.
 */
package kd.scm.ent.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.ent.TestData;

class EntSupRequestEditTest {
    /**
     * Milliseconds in one day, used to build dates relative to now.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private TestData d;
    private DynamicObject supplier;
    private DynamicObject person;

    /** A second supplier of the user's partner, not yet in the mall, with banks and a registration. */
    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        person = TestData.save("pbd_supbizperson", "name", "Admin", "user", d.user.getPkValue(), "status", "A");
        DynamicObject partner = d.bizPartner;
        // The partner's register number and link man are copied into the request, as sre1 shows.
        partner.set("tx_register_no", "TX1");
        partner.set("linkman", "Li");
        TestData.save(partner);
        DynamicObject bank = TestData.save("bd_bebank", "number", "b1", "name", "Bank One");
        supplier = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
        supplier.set("number", "s2");
        supplier.set("name", "Supplier Two");
        supplier.set("bizpartner", partner.getPkValue());
        supplier.set("createorg", d.purOrg.getPkValue());
        supplier.set("mallstatus", "A");
        DynamicObject b1 = supplier.getDynamicObjectCollection("entry_bank").addNew();
        b1.set("bank", bank.getPkValue());
        b1.set("bankaccount", "111");
        // b2 is flagged as the default bank, so sre1 expects its account 222 and name Two Ltd
        // rather than b1's account 111.
        DynamicObject b2 = supplier.getDynamicObjectCollection("entry_bank").addNew();
        b2.set("bank", bank.getPkValue());
        b2.set("bankaccount", "222");
        b2.set("accountname", "Two Ltd");
        b2.set("isdefault_bank", true);
        TestData.save(supplier);
        DynamicObject invoiceType = TestData.save("bd_invoicetype", "number", "VAT", "name", "VAT invoice");
        // The registration supplies the business scope, invoice type and one aptitude row copied
        // by sre1.
        DynamicObject reg = BusinessDataServiceHelper.newDynamicObject("srm_supplierreg");
        reg.set("supplier", supplier.getPkValue());
        reg.set("bizscope", "pens");
        reg.set("invoicetypeid", invoiceType.getPkValue());
        reg.getDynamicObjectCollection("entry_aptitude").addNew().set("aptitudename", "ISO");
        TestData.save(reg);
    }

    private HostView open() {
        return Host.openBill("ent_suprequest", null, null, new EntSupRequestEdit());
    }

    @Test
    void sre1DefaultsFromSupplierAndRegistration() {
        IDataModel m = open().getModel();
        assertEquals(person.getPkValue(), ((DynamicObject) m.getValue("person")).getPkValue());
        // The default supplier is s2, set up with mallstatus A, rather than the user's own s1.
        assertEquals(supplier.getPkValue(), ((DynamicObject) m.getValue("supplier")).getPkValue());
        assertEquals(d.bizPartner.getPkValue(), ((DynamicObject) m.getValue("bizpartner")).getPkValue());
        assertEquals(d.purOrg.getPkValue(), ((DynamicObject) m.getValue("org")).getPkValue());
        // bank holds the bank's name as a string, not a reference.
        assertEquals("Bank One", m.getValue("bank"));
        assertEquals("222", m.getValue("account"));
        assertEquals("Two Ltd", m.getValue("accname"));
        assertEquals("TX1", m.getValue("txregisterno"));
        assertEquals("Li", m.getValue("linkman"));
        assertEquals("pens", m.getValue("bizscope"));
        assertEquals("VAT", ((DynamicObject) m.getValue("invoiceid")).getString("number"));
        assertEquals("ISO", m.getEntryEntity("entryentity").get(0).getString("aptitudename"));
    }

    @Test
    void sre2SupplierInfoOpensOnlyAfterAdmission() {
        HostView v = open();
        v.clickItem("tbmain", "bar_supplierinfo", null);
        // With no srm_supplierinfo for s2, the button only shows a message and opens no form.
        assertEquals("当前供应商未经过准入流程，没有详细的注册信息。", v.messages.get(0).text);
        assertTrue(v.shownForms.isEmpty());

        DynamicObject info = TestData.save("srm_supplierinfo", "supplier", supplier.getPkValue());
        v.clickItem("tbmain", "bar_supplierinfo", null);
        // Once an info record exists, it opens by pk in view mode in a new main tab.
        BillShowParameter p = (BillShowParameter) v.lastShownForm();
        assertEquals("srm_supplierinfo", p.getFormId());
        assertEquals(info.getLong("id"), p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());

        // With the supplier cleared, the button does nothing: no form and no further message.
        v.setValue("supplier", null).clickItem("tbmain", "bar_supplierinfo", null);
        assertEquals(1, v.shownForms.size());
        assertEquals(1, v.messages.size());
    }

    @Test
    void sre3FieldRules() {
        HostView v = open();
        // Setting a supplier refills the cleared business partner from that supplier.
        v.setValue("bizpartner", null).setValue("supplier", d.supplier.getPkValue());
        assertEquals(d.bizPartner.getPkValue(), ((DynamicObject) v.getModel().getValue("bizpartner")).getPkValue());

        long now = System.currentTimeMillis();
        // An issue date two days ahead is refused and cleared; message indexes grow because
        // messages accumulate across the steps.
        v.setValue("issuedate", new Date(now + 2 * DAY), 0);
        assertEquals("签发日期不能晚于当前日期。", v.messages.get(0).text);
        assertNull(v.getModel().getValue("issuedate", 0));
        // The valid-to date must lie after now; one day ago is refused and cleared.
        v.setValue("issuedate", new Date(now - 10 * DAY), 0).setValue("dateto", new Date(now - DAY), 0);
        assertEquals("有效日期必须晚于当前日期。", v.messages.get(1).text);
        assertNull(v.getModel().getValue("dateto", 0));
        // The check date, twenty days ago, lies before the issue date, ten days ago, so it is
        // refused and cleared.
        v.setValue("checkdate", new Date(now - 20 * DAY), 0);
        assertEquals("最近年检日期不能早于签发日期。", v.messages.get(2).text);
        assertNull(v.getModel().getValue("checkdate", 0));
    }

    @Test
    void sre4Pickers() {
        DynamicObject otherPartner = TestData.save("bd_bizpartner", "number", "bp2", "name", "Other");
        TestData.save("bd_supplier", "number", "s3", "name", "Foreign", "bizpartner", otherPartner.getPkValue());
        TestData.save("pbd_supbizperson", "name", "Disabled", "status", "B");
        HostView v = open();
        v.openF7("supplier", 0);
        List<String> suppliers = Host.listRows((ListShowParameter) v.lastShownForm()).stream()
            .map(o -> o.getString("number")).collect(Collectors.toList());
        // s3 belongs to another partner, so only the user's partner's suppliers s1 and s2 are
        // listed.
        assertEquals(List.of("s1", "s2"), suppliers);
        v.openF7("person", 0);
        List<String> persons = Host.listRows((ListShowParameter) v.lastShownForm()).stream()
            .map(o -> o.getString("name")).collect(Collectors.toList());
        // The person with status B is not listed.
        assertEquals(List.of("Admin"), persons);
    }

    @Test
    void sre5OneRequestPerMerchant() {
        HostView v = open();
        assertTrue(v.invokeOperation("save").isSuccess());
        // A request with cfmstatus A for s2 now exists, so a new request for s2 must fail on
        // submit with a tip naming the merchant.
        TestData.save("ent_suprequest", "supplier", supplier.getPkValue(), "cfmstatus", "A");
        v = open();
        assertFalse(v.invokeOperation("submit").isSuccess());
        assertEquals("tip: 商家“Supplier Two”已发起过入驻申请。", v.notices.get(0).toString());
    }

    @Test
    void sre5ResavingTheRequestItselfIsAllowed() {
        DynamicObject own = TestData.save("ent_suprequest", "supplier", supplier.getPkValue(), "cfmstatus", "A");
        // The existing request is opened by its own pk, and saving or submitting it must not count
        // as a duplicate of itself.
        HostView v = Host.openBill("ent_suprequest", own.getPkValue(), null, new EntSupRequestEdit());
        assertTrue(v.invokeOperation("save").isSuccess());
        assertTrue(v.invokeOperation("submit").isSuccess());
    }
}

/*
 * Seeds a fresh host with one signed-in supplier user and keeps the saved records as fields. The
 * user is linked to a business partner that owns a supplier. The supplier is created under a
 * purchasing organisation that sits under a root organisation. Mall parameters and the grant are
 * stored before sign-in, and the user signs in on the purchasing organisation.
 */
package kd.scm.ent;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Sample data shared by the form tests: a signed-in supplier user of the new mall.
 */
public class TestData {
    public static final String ENT_APP = "/DNE/KK2RNOZ";
    public DynamicObject user;
    public DynamicObject rootOrg;
    public DynamicObject purOrg;
    public DynamicObject bizPartner;
    public DynamicObject supplier;
    public DynamicObject currency;

    /**
     * Takes field names and values in pairs; an odd count fails on the last key, and every
     * even-index argument must be a String.
     */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    public static void param(String app, String key, Object value) {
        // Values are stored as strings, so a primary key is saved as its text form.
        save("bos_sysctrlparam", "app", app, "key", key, "value", String.valueOf(value));
    }

    /** A user of one business partner with one supplier in the new mall, signed in. */
    public static TestData supplierUser() {
        // Resetting first clears whatever earlier tests left, so each call starts from empty data.
        Host.reset();
        Host.registerApp("ent", ENT_APP);
        TestData d = new TestData();
        d.user = save("bos_user", "number", "u1", "name", "Supplier User");
        d.rootOrg = save("bos_org", "number", "root", "name", "Group", "fispurchase", true);
        d.purOrg = save("bos_org", "number", "p1", "name", "Purchasing", "parent", d.rootOrg.getPkValue(), "fispurchase", true);
        d.bizPartner = save("bd_bizpartner", "number", "bp1", "name", "Partner");
        save("bos_bizpartneruser", "user", d.user.getPkValue(), "bizpartner", d.bizPartner.getPkValue());
        d.supplier = save("bd_supplier", "number", "s1", "name", "Supplier One", "bizpartner", d.bizPartner.getPkValue(),
            "createorg", d.purOrg.getPkValue(), "mallstatus", "B");
        d.currency = save("bd_currency", "number", "CNY", "name", "Yuan", "priceprecision", 2);
        param("mal", "newmalversion", "true");
        param("mal", "defaultcurrency", d.currency.getPkValue());
        Host.grant(d.user.getLong("id"), d.purOrg.getLong("id"), ENT_APP, "ent_prodmanage", "47150e89000000ac");
        Host.signIn(d.user.getLong("id"), d.user.getString("name"), d.purOrg.getLong("id"));
        return d;
    }
}

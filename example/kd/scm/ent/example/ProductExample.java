/*
 * Builds just enough saved master data for one supplier user, then drives the product bill through
 * its edit plug-in as a user would. Each record comes from the save helper. The user is linked to
 * a business partner that owns the supplier, and the supplier is created under the purchasing
 * organisation. Mall parameters and the grant come next, then sign-in, and only then is the form
 * opened, so its defaults are computed for that user and organisation.
 */
package kd.scm.ent.example;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.ent.formplugin.edit.EntProdManageEdit;

/**
 * Signs in a supplier's user, opens the product form with its plug-in, enters a price and a tax rate,
 * saves, and prints what the form did.
 */
public class ProductExample {
    /**
     * Takes field names and values in pairs, so keyValues needs an even length with a String at
     * each even index; an odd count fails on the last key. The object is saved before it is
     * returned, so later lines can use its getPkValue.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    public static void main(String[] args) {
        DynamicObject user = save("bos_user", "number", "zhang", "name", "Zhang");
        DynamicObject org = save("bos_org", "number", "100", "name", "Purchasing", "fispurchase", true);
        DynamicObject partner = save("bd_bizpartner", "number", "BP01", "name", "Stationery Co.");
        save("bos_bizpartneruser", "user", user.getPkValue(), "bizpartner", partner.getPkValue());
        save("bd_supplier", "number", "S01", "name", "Stationery Co.", "bizpartner", partner.getPkValue(), "createorg", org.getPkValue());
        DynamicObject yuan = save("bd_currency", "number", "CNY", "name", "Yuan", "priceprecision", 2);
        save("bos_sysctrlparam", "app", "mal", "key", "newmalversion", "value", "true");
        // Stores the currency's id as a string, read from the record saved just above.
        save("bos_sysctrlparam", "app", "mal", "key", "defaultcurrency", "value", yuan.getString("id"));
        Host.grant(user.getLong("id"), org.getLong("id"), "/DNE/KK2RNOZ", "ent_prodmanage", "47150e89000000ac");
        Host.signIn(user.getLong("id"), user.getString("name"), org.getLong("id"));

        HostView form = Host.openBill("ent_prodmanage", null, null, new EntProdManageEdit());
        DynamicObject data = form.getModel().getDataEntity();
        System.out.println("Defaults: supplier=" + data.getString("supplier.name") + ", createorg=" + data.getString("createorg.name")
            + ", currency=" + data.getString("curr.number") + ", standard=" + data.getLong("standard_id"));

        form.setValue("number", "PEN-01").setValue("name", "Gel pen");
        form.setValue("taxrate", new BigDecimal("13"));
        form.setValue("price", new BigDecimal("10"));
        // Read back from the model only after both edits, so it shows whatever the plug-in derived
        // from the rate and price.
        System.out.println("Tax price for price 10 at 13%: " + form.getModel().getValue("taxprice"));

        boolean saved = form.invokeOperation("save").isSuccess();
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(form.getModel().getValue("id"), "ent_prodmanage");
        System.out.println("Saved: " + saved + " -> " + stored);
    }
}

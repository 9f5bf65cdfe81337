/*
 * Tests the surcharge-scheme bill plugin in two ways. The first test checks which supplier and
 * business partner a new scheme takes by default when the user's partner has several suppliers.
 * The second checks that saving a scheme overwrites its entry in the fee cache of
 * MalFeeHandleHelper, keyed by the scheme id, with a map of the saved cost and supplier.
 */
package kd.scm.ent.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.scm.common.util.MalFeeHandleHelper;
import kd.scm.ent.TestData;

class EntSurchargeEditTest {
    private TestData d;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
    }

    @Test
    void sce1NewSchemeTakesTheLastMallSupplier() {
        // The user's partner now has s1, s2 with mallstatus B, and s3 with mallstatus A saved
        // last; the default must be s2.
        DynamicObject second = TestData.save("bd_supplier", "number", "s2", "name", "Supplier Two", "bizpartner", d.bizPartner.getPkValue(), "mallstatus", "B");
        TestData.save("bd_supplier", "number", "s3", "name", "Not in mall", "bizpartner", d.bizPartner.getPkValue(), "mallstatus", "A");
        HostView v = Host.openBill("ent_surcharge", null, null, new EntSurchargeEdit());
        assertEquals(second.getPkValue(), ((DynamicObject) v.getModel().getValue("supplier")).getPkValue());
        assertEquals(d.bizPartner.getPkValue(), ((DynamicObject) v.getModel().getValue("bizpartner")).getPkValue());
    }

    @Test
    void sce2SaveRefreshesTheCachedFee() {
        DynamicObject scheme = TestData.save("ent_surcharge", "number", "F1", "cost", new BigDecimal("5"), "supplier", d.supplier.getPkValue());
        String key = "extfee_" + scheme.getPkValue();
        // A stale string under the key shows that save replaces the entry, not just that some
        // entry exists.
        MalFeeHandleHelper.cache().put(key, "stale");
        HostView v = Host.openBill("ent_surcharge", scheme.getPkValue(), null, new EntSurchargeEdit());
        v.setValue("cost", new BigDecimal("8"));
        assertTrue(v.invokeOperation("save").isSuccess());
        // After save the entry is a map holding the new cost 8 and the supplier's long id.
        Map<?, ?> fee = (Map<?, ?>) MalFeeHandleHelper.cache().get(key);
        assertEquals(0, new BigDecimal("8").compareTo((BigDecimal) fee.get("cost")));
        assertEquals(d.supplier.getLong("id"), fee.get("supplier"));
    }
}

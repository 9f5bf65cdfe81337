/*
 * Checks the adjust-price dialog's plug-in on a signed-in supplier's form with mode and type both
 * set to 1. One test enters out-of-range percent and amount values and expects the old values
 * back. The other expects the adjustprice operation to fail while the percent is invalid, and once
 * it is valid to return the entered values and close the form.
 */
package kd.scm.ent.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.scm.ent.TestData;

class EntAdjustPricePluginTest {
    private HostView v;

    @BeforeEach
    void setUp() {
        TestData.supplierUser();
        v = Host.openForm("ent_adjustprice", null, new EntAdjustPricePlugin());
        v.setValue("adjustmode", "1").setValue("adjusttype", "1");
    }

    @Test
    void adj1OutOfRangeValuesAreReverted() {
        v.setValue("percent", new BigDecimal("20"));
        v.setValue("percent", new BigDecimal("100"));
        // 100 lies outside [0, 100), so percent goes back to 20. The amount of -1 returns to zero
        // without adding a second notice.
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) v.getModel().getValue("percent")));
        assertEquals("超出数值范围[0,100)。", v.notices.get(0).text);
        v.setValue("amount", new BigDecimal("-1"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) v.getModel().getValue("amount")));
        assertEquals(1, v.notices.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void adj2ReturnsTheAdjustmentOnlyAfterAValidEdit() {
        v.setValue("percent", new BigDecimal("120"));
        assertFalse(v.invokeOperation("adjustprice").isSuccess());
        assertFalse(v.closed);
        HostView other = Host.openForm("ent_adjustprice", null, new EntAdjustPricePlugin());
        // A form that was never edited passes, so the failure above comes from the value 120.
        assertTrue(other.invokeOperation("adjustprice").isSuccess());
        v.setValue("percent", new BigDecimal("15"));
        v.invokeOperation("adjustprice");
        Map<String, Object> back = (Map<String, Object>) v.returnData;
        assertEquals("1", back.get("adjustmode"));
        assertEquals("1", back.get("adjusttype"));
        assertEquals(0, new BigDecimal("15").compareTo((BigDecimal) back.get("percent")));
        assertFalse(back.containsKey("amount"));
        assertTrue(v.closed);
    }
}

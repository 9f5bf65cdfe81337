/*
 * Tests the reject bill plugin, which is opened for a saved protocol by passing the protocol id as
 * the string custom param priceproid. The tests check the defaults filled into a new reject bill,
 * and that save is allowed only when the user holds the reject right in the protocol's org. They
 * also check that save fails while the protocol no longer exists.
 */
package kd.scm.ent.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.Store;
import kd.scm.ent.TestData;

class EntRejectEditTest {
    private TestData d;
    private DynamicObject protocol;

    @BeforeEach
    void setUp() {
        d = TestData.supplierUser();
        protocol = TestData.save("ent_protocol", "billno", "XY001", "org", d.purOrg.getPkValue());
    }

    private HostView open() {
        return Host.openBill("ent_reject", null, Collections.singletonMap("priceproid", protocol.getString("id")), new EntRejectEdit());
    }

    @Test
    void rje1Defaults() {
        DynamicObject data = open().getModel().getDataEntity();
        // priceproid arrives as a string but is stored as the protocol's long id; origin defaults
        // to "1".
        assertEquals("Supplier User", data.getString("rejector"));
        assertEquals(protocol.getLong("id"), data.getLong("priceproid"));
        assertNotNull(data.getDate("rejectdate"));
        assertEquals("1", data.getString("origin"));
    }

    @Test
    void rje2RejectNeedsTheRightInTheProtocolOrg() {
        HostView v = open();
        // Without the right, save fails with an error notice, stores nothing and leaves the view
        // open.
        assertFalse(v.invokeOperation("save").isSuccess());
        assertEquals("error: 无“协议查询”的“打回”权限，请联系管理员。", v.notices.get(0).toString());
        assertTrue(Store.all("ent_reject").isEmpty());
        assertFalse(v.closed);

        // The right is granted in purOrg, the org of the protocol saved in setUp.
        Host.grant(d.user.getLong("id"), d.purOrg.getLong("id"), TestData.ENT_APP, "ent_protocol", "2UYL3L4LO1Y6");
        v = open();
        assertTrue(v.invokeOperation("save").isSuccess());
        assertEquals(1, Store.all("ent_reject").size());
        assertTrue(v.closed);

        v = open();
        // The protocol is deleted after the bill has opened, so save must report the missing data
        // and keep the view open.
        Store.delete("ent_protocol", protocol.getPkValue());
        v.invokeOperation("save");
        assertEquals("error: The data [" + protocol.getPkValue() + "] of ent_protocol does not exist.", v.notices.get(0).toString());
        assertFalse(v.closed);
    }
}

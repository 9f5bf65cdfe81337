/*
 * Tests the price protocol list plug-in. The protocol name column becomes a hyperlink only when
 * the list is opened with the custom parameter prodManageQuery set to "true". Clicking the name
 * opens the protocol in the ent_protocol form with the row's primary key. setUp saves one protocol
 * with bill status "C" that has the user's supplier as party B.
 */
package kd.scm.ent.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostListView;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.scm.ent.TestData;

class EntProtocolBdListTest {
    private DynamicObject protocol;

    @BeforeEach
    void setUp() {
        TestData d = TestData.supplierUser();
        protocol = TestData.save("ent_priceprotocol_bd", "billno", "XY1", "protocolname", "Stationery 2026", "billstatus", "C", "partyb", d.supplier.getPkValue());
    }

    /**
     * Finds the protocolname column among the view's columns and returns its hyperlink flag; the
     * cast expects that column to be a ListColumn. Throwing an AssertionError when the column is
     * absent keeps a renamed field from passing as "not a link".
     */
    private boolean nameIsLink(HostListView v) {
        for (IListColumn c : v.columns) {
            if ("protocolname".equals(c.getListFieldKey())) {
                return ((ListColumn) c).isHyperlink();
            }
        }
        throw new AssertionError("no protocolname column");
    }

    @Test
    void pbl1NameIsALinkWhenOpenedFromTheProduct() {
        // The same list is opened twice, once with prodManageQuery "true" and once with no
        // parameters, so only that parameter differs between the two assertions.
        assertTrue(nameIsLink(Host.openList("ent_priceprotocol_bd", Collections.singletonMap("prodManageQuery", "true"), new EntProtocolBdList())));
        assertFalse(nameIsLink(Host.openList("ent_priceprotocol_bd", null, new EntProtocolBdList())));
    }

    @Test
    void pbl2ProtocolOpensInTheProtocolForm() {
        HostListView v = Host.openList("ent_priceprotocol_bd", null, new EntProtocolBdList());
        // The row is found by primary key rather than by position, so the test holds whatever
        // order the list returns.
        v.clickLink("protocolname", v.indexOf(protocol.getPkValue()));
        BillShowParameter shown = (BillShowParameter) v.lastShownForm();
        assertEquals("ent_protocol", shown.getFormId());
        assertEquals(protocol.getPkValue(), shown.getPkId());
    }
}

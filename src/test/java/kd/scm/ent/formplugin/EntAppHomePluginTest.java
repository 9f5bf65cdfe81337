/*
 * Opens the app home page twice with the same five-entry menu list, once with the newmalversion
 * parameter and once after deleting it. The first open renders nothing. The second registers a
 * client callback, hides the app feature panel and renders once, with no qing menus.
 */
package kd.scm.ent.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.ent.TestData;

class EntAppHomePluginTest {
    /**
     * One entry has no formid. The asserted result lists only 上架申请 and Products, so three of the
     * input names don't appear.
     */
    private static final String MENUS = "[{\"formid\":\"ent_protocol\",\"name\":\"Protocols\"},"
        + "{\"formid\":\"ent_prodrequest\",\"name\":\"Requests\"},{\"name\":\"采购协议\"},"
        + "{\"formid\":\"ent_spu\",\"name\":\"SPU\"},{\"formid\":\"ent_prodmanage\",\"name\":\"Products\"}]";

    @Test
    void ahp1OldMallTrimsNavigation() {
        TestData.supplierUser();
        Map<String, Object> params = new HashMap<>();
        params.put("menus", MENUS);
        params.put("qingmenus", "[]");
        EntAppHomePlugin home = new EntAppHomePlugin();
        Host.openForm("ent_apphome", params, home);
        assertEquals(0, home.getRenderCount());

        // Removing this parameter is the only change between the two opens.
        DeleteServiceHelper.delete("bos_sysctrlparam", new QFilter("key", "=", "newmalversion").toArray());
        home = new EntAppHomePlugin();
        HostView v = Host.openForm("ent_apphome", params, home);
        assertTrue(v.clientCallBacks.contains("handleAppFeature"));
        assertFalse(v.isVisible("appfeatureflexpanel"));
        assertEquals(1, home.getRenderCount());
        List<String> names = home.getRenderedMenus().stream().map(m -> ((JSONObject) m).getString("name")).collect(Collectors.toList());
        assertEquals(List.of("上架申请", "Products"), names);
        assertNull(home.getRenderedQingMenus());
    }
}

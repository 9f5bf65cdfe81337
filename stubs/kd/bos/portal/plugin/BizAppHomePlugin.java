// Stand-in for the platform's business app home page plug-in: hands its subclass the app's menus (custom
// parameters "menus" and "qingmenus" of the home page, JSON arrays of {formid, name, ...}) and records what
// renderNavigation is asked to render.
package kd.bos.portal.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.form.plugin.AbstractFormPlugin;

public class BizAppHomePlugin extends AbstractFormPlugin {
    private JSONArray renderedMenus;
    private JSONArray renderedQingMenus;
    private int renderCount;

    /** The app's navigation menus. */
    protected JSONArray getMenuArray() {
        return menus("menus");
    }

    /** The app's analysis (qing) menus. */
    protected JSONArray getQingMenuArray() {
        return menus("qingmenus");
    }

    private JSONArray menus(String key) {
        Object v = getView().getFormShowParameter().getCustomParam(key);
        if (v == null) {
            return new JSONArray();
        }
        return v instanceof JSONArray ? (JSONArray) v : JSON.parseArray(v.toString());
    }

    /** Renders the navigation: the menus and the qing menus (null: none). */
    protected void renderNavigation(JSONArray menus, JSONArray qingMenus) {
        renderedMenus = menus;
        renderedQingMenus = qingMenus;
        renderCount++;
    }

    public JSONArray getRenderedMenus() {
        return renderedMenus;
    }

    public JSONArray getRenderedQingMenus() {
        return renderedQingMenus;
    }

    public int getRenderCount() {
        return renderCount;
    }
}

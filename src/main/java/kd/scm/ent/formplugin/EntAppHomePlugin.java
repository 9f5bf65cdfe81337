/*
 * Customises an application home page. When MalOrderUtil.getDefaultMalVersion() returns false, it
 * registers the handleAppFeature client callback and hides the feature panel. It then redraws the
 * navigation with a fixed set of menus removed and the ent_prodrequest menu renamed. The static
 * hideMenuNumber set is read only by the filtering step in menusHideDeal.
 */
package kd.scm.ent.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.scm.common.util.MalOrderUtil;

/**
 * 业务应用首页插件
 */
public class EntAppHomePlugin extends BizAppHomePlugin {

    /**
     * Holds the form ids of menus to drop, plus one localized caption. The capacity of 8 is only
     * an initial size; the set ends up with nine entries.
     */
    private static final Set<String> hideMenuNumber;

    static {
        hideMenuNumber = new HashSet<>(8);
        //菜单屏蔽
        hideMenuNumber.add("ent_protocol"); // 采购协议
        hideMenuNumber.add("ent_prodattributegroup"); // 属性分组
        hideMenuNumber.add("ent_prodattributevalue"); //属性值设置
        hideMenuNumber.add("ent_prodattribute"); //属性管理
        hideMenuNumber.add("ent_prodchange_manage"); //临时商品信息维护
        hideMenuNumber.add("ent_spu"); // SPU开发
        hideMenuNumber.add("ent_newpricelog"); // 建议零售价记录
        hideMenuNumber.add("pmm_packageselection"); // 套餐选配
        // A caption rather than a form id is added here because menus without a formid are matched
        // by their name.
        hideMenuNumber.add(ResManager.loadKDString("采购协议", "EntAppHomePlugin_0", "scm-ent-formplugin"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if(!MalOrderUtil.getDefaultMalVersion()){
            this.getView().addClientCallBack("handleAppFeature");
            this.getView().setVisible(Boolean.FALSE, new String[]{"appfeatureflexpanel"});
            //隐藏不需要的菜单
            JSONArray menus = this.getMenuArray();
            JSONArray qingMenus = this.getQingMenuArray();
            this.menusHideDeal(menus, qingMenus);
        }
    }

    private void menusHideDeal(JSONArray menusAll, JSONArray qingMenus) {
        JSONArray menus = new JSONArray();
        ListIterator<Object> menuListIterator = menusAll.listIterator();
        while (menuListIterator.hasNext()) {
            JSONObject menu = (JSONObject) menuListIterator.next();
            String formId = menu.getString("formid");
            // Menus that lack a formid fall back to their name, so the hide set can match them by
            // caption.
            if (formId == null) {
                formId = menu.getString("name");
            }
            if ("ent_prodrequest".equals(formId)) {
                // The menu object itself is renamed before it is kept, so the new caption is what
                // gets rendered.
                menu.put("name", ResManager.loadKDString("上架申请", "EntAppHomePlugin_1", "scm-ent-formplugin"));
            }
            if (!hideMenuNumber.contains(formId)) {
                menus.add(menu);
            }
        }
        // Navigation is redrawn only when the filtered menus or the Qing menus are non-empty; if
        // both are empty, nothing is rendered. An empty Qing list is passed on as null.
        if (menus != null && !menus.isEmpty()) {
            if (qingMenus == null || qingMenus.isEmpty()) {
                this.renderNavigation(menus, null);
            } else {
                this.renderNavigation(menus, qingMenus);
            }
        } else if (qingMenus != null && !qingMenus.isEmpty()) {
            this.renderNavigation(menus, qingMenus);
        }
    }
}

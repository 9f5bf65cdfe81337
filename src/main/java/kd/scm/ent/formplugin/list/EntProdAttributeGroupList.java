/*
 * After the base item handling, a click on the tblcopy toolbar item stores option "copy" in the
 * AppCache for this page id; the value is not removed in this plugin.
 */
package kd.scm.ent.formplugin.list;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.scm.ent.common.plugin.AbstractEntTreeListPlugIn;

/**
 * 商品属性组列表插件
 */
public class EntProdAttributeGroupList extends AbstractEntTreeListPlugIn {
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if(StringUtils.equals("tblcopy", evt.getItemKey())){
            AppCache.get(getView().getPageId()).put("option", "copy");
        }
    }
}

package kd.scm.ent.formplugin.list;

import kd.scm.ent.common.plugin.AbstractEntListPlugIn;

/**
 * 商品属性分类列表插件
 */
public class EntProdAttributeClassList extends AbstractEntListPlugIn {

}

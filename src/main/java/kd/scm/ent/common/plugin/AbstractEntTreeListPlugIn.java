package kd.scm.ent.common.plugin;

import kd.bos.list.plugin.AbstractTreeListPlugin;

/**
 * 企业商城树形列表插件基类
 */
public abstract class AbstractEntTreeListPlugIn extends AbstractTreeListPlugin {
}

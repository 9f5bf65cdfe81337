package kd.scm.ent.common.plugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 企业商城列表插件基类
 */
public abstract class AbstractEntListPlugIn extends AbstractListPlugin {
}

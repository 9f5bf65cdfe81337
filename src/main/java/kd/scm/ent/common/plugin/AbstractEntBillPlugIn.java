package kd.scm.ent.common.plugin;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 企业商城单据编辑插件基类
 */
public abstract class AbstractEntBillPlugIn extends AbstractBillPlugIn {
}

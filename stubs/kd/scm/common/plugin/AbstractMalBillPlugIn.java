// Stand-in for the SCM common module's mall bill plug-in base: a bill plug-in.
package kd.scm.common.plugin;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractMalBillPlugIn extends AbstractBillPlugIn {
}

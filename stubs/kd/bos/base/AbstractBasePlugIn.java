// Stand-in for the platform's base data edit plug-in base: a bill plug-in for base data forms.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}

// Stand-in for the SCM common module's calculation constants.
package kd.scm.common.constant;

import java.math.BigDecimal;

public class CalConstant {
    public static final BigDecimal BIGDECIMAL_ZERO = BigDecimal.ZERO;
    public static final BigDecimal BIGDECIMAL_ONEHUNDRED = new BigDecimal(100);
}

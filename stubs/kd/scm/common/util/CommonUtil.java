// Stand-in for the SCM common module's general helpers.
package kd.scm.common.util;

import java.math.BigDecimal;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class CommonUtil {
    /** The value as a decimal: zero for null or blank. */
    public static BigDecimal getBigDecimalPro(Object value) {
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value).trim());
    }

    /** Fails with the operation's message when the operation did not succeed. */
    public static void check(OperationResult result) {
        if (result != null && !result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}

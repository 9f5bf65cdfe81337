// Stand-in for the SCM common module's price calculations: tax price from price and rate (percent), price
// from tax price, at the given scale.
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CalculateUtils {
    private static BigDecimal factor(BigDecimal taxRate) {
        BigDecimal rate = taxRate == null ? BigDecimal.ZERO : taxRate;
        return BigDecimal.ONE.add(rate.divide(new BigDecimal(100), 10, RoundingMode.HALF_UP));
    }

    /** Tax price = price x (1 + rate / 100). */
    public static BigDecimal calTaxPrice(BigDecimal price, BigDecimal taxRate, int scale) {
        BigDecimal p = price == null ? BigDecimal.ZERO : price;
        return p.multiply(factor(taxRate)).setScale(scale, RoundingMode.HALF_UP);
    }

    /** Price = tax price / (1 + rate / 100). */
    public static BigDecimal calPrice(BigDecimal taxPrice, BigDecimal taxRate, int scale) {
        BigDecimal t = taxPrice == null ? BigDecimal.ZERO : taxPrice;
        return t.divide(factor(taxRate), scale, RoundingMode.HALF_UP);
    }

    /** When the price is quoted with tax included, the price is the tax price itself. */
    public static BigDecimal calPriceIsPriceInTax(BigDecimal taxRate, BigDecimal taxPrice, int scale) {
        BigDecimal t = taxPrice == null ? BigDecimal.ZERO : taxPrice;
        return t.setScale(scale, RoundingMode.HALF_UP);
    }
}

/*
 * Formats a double as plain digits without grouping or trailing zeros, with an optional cap on
 * fraction digits.
 */
package se.bratato.ui;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class NumberFormatter {

    public static String format(double number) {
        return formatWithDigits(number, null);
    }

    public static String formatWithDigits(double number, Integer fractionDigits) {
        DecimalFormat df = new DecimalFormat();

        if (fractionDigits != null) {
            df.setMaximumFractionDigits(fractionDigits);
        } else {
            df.setMaximumFractionDigits(Integer.MAX_VALUE);
        }

        df.setMinimumFractionDigits(0);
        df.setGroupingUsed(false);

        // With a cap, BigDecimal carries the double's exact binary value, which DecimalFormat then
        // rounds half-even to the fraction limit; without one, the shortest decimal form is kept.
        return df.format(fractionDigits != null ? new BigDecimal(number) : BigDecimal.valueOf(number));
    }
}

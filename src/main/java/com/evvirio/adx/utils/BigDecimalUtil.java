/*
 * Static helpers that do double arithmetic through BigDecimal and return a double. mul and both
 * div overloads round half up to a fixed number of decimals, while add and sub convert back with
 * no rounding step.
 */
package com.evvirio.adx.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {

    /**
     * 加法
     */
    public static double add(double d1, double d2) {
        // new BigDecimal(double) takes the exact binary value of each double, whereas div and mul
        // use BigDecimal.valueOf, which starts from the double's shortest decimal string.
        BigDecimal bigDecimal = new BigDecimal(d1);
        BigDecimal bigDecimal2 = new BigDecimal(d2);
        return bigDecimal.add(bigDecimal2).doubleValue();
    }

    /**
     * 除法
     */
    public static double div(double d1, double d2, int scale) {
        // A negative scale is clamped to 0, so div(7, 2, -3) acts like div(7, 2, 0): 3.5 rounds
        // half up to 4.0. A zero divisor makes divide throw ArithmeticException.
        scale = scale < 0 ? 0 : scale;
        BigDecimal bigDecimal = BigDecimal.valueOf(d1);
        BigDecimal bigDecimal2 = BigDecimal.valueOf(d2);
        return bigDecimal.divide(bigDecimal2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 乘法
     */
    public static double mul(double d1, double d2) {
        BigDecimal bigDecimal = BigDecimal.valueOf(d1);
        BigDecimal bigDecimal2 = BigDecimal.valueOf(d2);
        // The product is always rounded to two decimals, half up, e.g. 0.125 * 3 = 0.375 becomes
        // 0.38.
        return bigDecimal.multiply(bigDecimal2).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 减法
     */
    public static double sub(double d1, double d2) {
        BigDecimal bigDecimal = new BigDecimal(d1);
        BigDecimal bigDecimal2 = new BigDecimal(d2);
        return bigDecimal.subtract(bigDecimal2).doubleValue();
    }

    public static double div(double d1, double d2) {

        // Scale 0 gives whole-number results, e.g. div(5, 2) is 2.5 rounded half up to 3.0.
        return div(d1, d2, 0);
    }
}

/*
 * Compares floating-point values; the JSON number reader uses it to tell whole numbers from
 * fractional ones.
 */
package com.galbedex.devicehelper.utils;

public final class NumberUtil {
    public static final NumberUtil INSTANCE = new NumberUtil();

    private NumberUtil() {
    }

    public final boolean isDoubleEqual(double d1, double d2) {
        // The tolerance is zero, so this is exact equality; NaN never matches because its
        // difference is NaN.
        return Math.abs(d1 - d2) <= 0;
    }

    public final boolean isDoubleNotEqual(double d1, double d2) {
        return Math.abs(d1 - d2) > 0;
    }

    public final boolean isFloatEqual(float f1, float f2) {
        return isDoubleEqual(f1, f2);
    }

    public final boolean isFloatNotEqual(float f1, float f2) {
        return isDoubleNotEqual(f1, f2);
    }
}

/*
 * Holds the same fourteen view-type and code pairs as SGMapEnum, with the same Companion lookups.
 * Null, empty or unknown input resolves to X1.
 */
package com.galbedex.devicehelper.enums;

import android.text.TextUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public enum T12MapEnum {
    A(1, "A"),
    B(2, "B"),
    C(3, "C"),
    D(4, "D"),
    E(5, "E"),
    F(6, "F"),
    G(7, "G"),
    H(8, "H"),
    X1(9, "X1"),
    Y1(10, "Y1"),
    X2(11, "X2"),
    Y2(12, "Y2"),
    X3(13, "X3"),
    Y3(14, "Y3");

    /**
     * Built through the marker constructor, so callers write
     * T12MapEnum.Companion.valueByCode(...).
     */
    public static final Companion Companion = new Companion(null);

    private final String code;
    private final int viewType;

    T12MapEnum(int viewType, String code) {
        this.viewType = viewType;
        this.code = code;
    }

    public final String getCode() {
        return code;
    }

    public final int getViewType() {
        return viewType;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Linear scan in declaration order. For example, 8 gives H, while 0, 99 or null gives X1.
         */
        public final T12MapEnum valueOf(Integer viewType) {
            if(viewType == null) return X1;

            for (T12MapEnum ep : values()) {
                if(ep.getViewType() == viewType) return ep;
            }
            return X1;
        }

        /**
         * Comparison is case-insensitive through StringsKt.equals, so "a" returns A. An unmatched
         * code falls back to X1.
         */
        public final T12MapEnum valueByCode(String code) {
            if(TextUtils.isEmpty(code)) return X1;

            for (T12MapEnum ep : values()) {
                if(StringsKt.equals(ep.getCode(), code, true)) return ep;
            }
            return X1;
        }
    }
}

/*
 * Maps fourteen constants to a numeric viewType (1 to 14) and a text code, and its Companion looks
 * a constant up by either key; every lookup that finds no match gives X1 instead of null.
 */
package com.galbedex.devicehelper.enums;

import android.text.TextUtils;

import java.io.Serializable;

import kotlin.text.StringsKt;

public enum MapEnum implements Serializable {
     A(1, "A")
    ,B(2, "B")
    ,C(3, "C")
    ,D(4, "D")
    ,E(5, "E")
    ,F(6, "F")
    ,G(7, "G")
    ,H(8, "H")
    ,X1(9, "X1")
    ,Y1(10, "Y1")
    ,X2(11, "X2")
    ,Y2(12, "Y2")
    ,X3(13, "X3")
    ,Y3(14, "Y3")
    ;

    /**
     * Holds the single Companion used for lookups, so callers write
     * MapEnum.Companion.valueByCode(...) rather than calling static methods.
     */
    public static final Companion Companion = new Companion();
    public final String code;
    public final int viewType;

    MapEnum(int viewType, String code) {
        this.viewType = viewType;
        this.code = code;
    }

    public final String getCode() {
        return this.code;
    }

    public final int getViewType() {
        return this.viewType;
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * Compares codes ignoring case, so "y2" returns Y2; a null or empty code returns X1
         * without scanning, and a code that matches nothing, such as "Z", also returns X1.
         */
        public final MapEnum valueByCode(String code) {
            if (TextUtils.isEmpty(code)) {
                return X1;
            }
            for (MapEnum type : MapEnum.values()) {
                if (StringsKt.equals(type.getCode(), code, true)) {
                    return type;
                }
            }
            return X1;
        }

        /**
         * Unboxes viewType for each comparison, so 12 returns Y2 while a null argument or a value
         * outside 1 to 14, such as 15, returns X1.
         */
        public final MapEnum valueOf(Integer viewType) {
            if (viewType == null) {
                return X1;
            }
            for (MapEnum type : MapEnum.values()) {
                if (type.getViewType() == viewType) {
                    return type;
                }
            }
            return X1;
        }
    }

}

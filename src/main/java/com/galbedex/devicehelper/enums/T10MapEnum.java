/*
 * Maps ten constants to a numeric viewType (1 to 10) and a text code, with Companion lookups by
 * either key that give X1 whenever nothing matches; X1 has viewType 7 here, not the 9 it has in
 * MapEnum.
 */
package com.galbedex.devicehelper.enums;

import android.text.TextUtils;

import java.io.Serializable;

import kotlin.text.StringsKt;

public enum T10MapEnum implements Serializable {
    A(1, "A")
    , B(2, "B")
    , C(3, "C")
    , D(4, "D")
    , E(5, "E")
    , F(6, "F")
    , X1(7, "X1")
    , Y1(8, "Y1")
    , X2(9, "X2")
    , Y2(10, "Y2")
    ;

    /**
     * Holds the single Companion used for lookups, reached as T10MapEnum.Companion.
     */
    public static final Companion Companion = new Companion();
    public final String code;
    public final int viewType;

    T10MapEnum(int viewType, String code) {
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
         * Compares codes ignoring case, so "x2" returns X2; null, empty or unmatched codes such as
         * "G" return X1.
         */
        public final T10MapEnum valueByCode(String code) {
            if (TextUtils.isEmpty(code)) {
                return X1;
            }
            for (T10MapEnum type : T10MapEnum.values()) {
                if (StringsKt.equals(type.getCode(), code, true)) {
                    return type;
                }
            }
            return X1;
        }

        /**
         * Returns X1 for a null argument or any viewType outside 1 to 10; for example 11 gives X1,
         * while 10 gives Y2.
         */
        public final T10MapEnum valueOf(Integer viewType) {
            if (viewType == null) {
                return X1;
            }
            for (T10MapEnum type : T10MapEnum.values()) {
                if (type.getViewType() == viewType) {
                    return type;
                }
            }
            return X1;
        }
    }

}

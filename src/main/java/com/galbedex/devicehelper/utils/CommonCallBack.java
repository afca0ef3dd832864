/*
 * Declares a single-method callback that receives one untyped result object.
 */
package com.galbedex.devicehelper.utils;

public interface CommonCallBack {
    void call(Object obj);
}

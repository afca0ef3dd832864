/*
 * Names four controller types, NONE, T12, T10 and SG, with no attached data.
 */
package com.galbedex.devicehelper.enums;

public enum ControlType {
    NONE,T12,T10,SG;
}

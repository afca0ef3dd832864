package com.device.helper.utils

object HexUtils {
    /** The hex digits, upper case, indexed by their value. */
    @JvmField
    val HEX_DIGITS = "0123456789ABCDEF".toCharArray()
}

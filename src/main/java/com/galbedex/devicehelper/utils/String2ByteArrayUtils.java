package com.galbedex.devicehelper.utils;

public final class String2ByteArrayUtils {
    public static final String2ByteArrayUtils INSTANCE = new String2ByteArrayUtils();
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private String2ByteArrayUtils() {
    }

    /**
     * Two hex digits per byte; spaces are ignored and an odd last digit stands alone, so "1A2" gives
     * 0x1A, 0x02. A character that is not a hex digit throws NumberFormatException.
     */
    public final byte[] hexString2ByteArray(String hex) {
        String s = hex.replace(" ", "");
        byte[] bytes = new byte[(s.length() + 1) / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, Math.min(2 * i + 2, s.length())), 16);
        }
        return bytes;
    }

    /** Upper-case hex, two digits per byte, no separators. */
    public final String bytes2Hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }
}

/*
 * Holds the API base address and the download path built from it.
 */
package com.galbedex.devicehelper.common;

public class Constants
{
    public static final String API_HOST = "https://www.vendor.example/";
    public static final String API_DOWNLOAD = API_HOST + "download/";
}

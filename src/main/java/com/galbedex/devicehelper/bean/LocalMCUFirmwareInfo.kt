/*
 * Mutable data holder pairing a nullable product name with a nullable version string.
 */
package com.galbedex.devicehelper.bean

data class LocalMCUFirmwareInfo(var productName: String?, var version: String?) : BaseModel()

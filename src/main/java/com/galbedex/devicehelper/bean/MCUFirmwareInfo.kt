/*
 * Mutable firmware metadata holder: name, numeric and text version, brief and download URL.
 */
package com.galbedex.devicehelper.bean

data class MCUFirmwareInfo(var name: String?, var versionCode: Double?, var versionName: String?, var brief: String?, var downloadUrl: String?) : BaseModel()

/*
 * Holds one app version entry from the update manifest: name, version, update title, force flag,
 * brief and package URL.
 */
package com.galbedex.devicehelper.bean

data class AppVersionInfo(
    var appName: String? = null,
    var versionCode: Int? = null,
    var versionName: String? = null,
    var updateTitle: String? = null,
    var forceUpdate: Boolean = false,
    var brief: String? = null,
    var updateApkUrl: String? = null
) : BaseModel()

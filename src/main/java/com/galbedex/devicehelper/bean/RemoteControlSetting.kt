/*
 * Mutable, all-null-by-default holder for a named setting whose config is a nullable list of
 * RemoteControlSettingItem entries.
 */
package com.galbedex.devicehelper.bean

data class RemoteControlSetting(
        var id: String? = null,
        var name: String? = null,
        var remote_control_model: String? = null,
        var intro: String? = null,
        var config: List<RemoteControlSettingItem>? = null
) : BaseModel()

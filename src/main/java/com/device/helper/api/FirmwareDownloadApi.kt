package com.device.helper.api

import com.galbedex.devicehelper.bean.MCUFirmwareInfo
import com.galbedex.devicehelper.bean.RemoteControlSetting
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

/** The vendor's server, relative to common.Constants.API_HOST. */
interface FirmwareDownloadApi {
    /** A file, by its full address. */
    @Streaming
    @GET
    fun download(@Url url: String): Call<ResponseBody>

    /** The online firmware of each product. */
    @GET("download/firmware.json")
    fun getFirmwareInfo(): Call<List<@JvmSuppressWildcards MCUFirmwareInfo>>

    /** Channel configurations of the remote controls. */
    @GET("download/remote-control-settings.json")
    fun getRemoteControlSettings(): Call<List<@JvmSuppressWildcards RemoteControlSetting>>
}

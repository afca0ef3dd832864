/*
 * Holds one FirmwareDownloadApi, built when the object is first used, against Constants.API_HOST,
 * with Gson turning the JSON into the bean lists.
 */
package com.device.helper.network

import com.device.helper.api.FirmwareDownloadApi
import com.galbedex.devicehelper.common.Constants
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    val api: FirmwareDownloadApi = Retrofit.Builder()
        .baseUrl(Constants.API_HOST)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(FirmwareDownloadApi::class.java)
}

package com.device.helper.utils

import android.content.Context
import android.os.Environment
import okhttp3.ResponseBody
import retrofit2.Response
import java.io.File
import java.io.IOException

/** Firmware files downloaded into the app's cache folder. */
object FirmwareFileUtils {
    /** Whether the firmware file of this name is already in the cache folder. */
    @JvmStatic
    fun hasFirmwareFile(name: String, context: Context): Boolean {
        val usable = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()
        val dir = if (usable) context.externalCacheDir ?: context.cacheDir else context.cacheDir
        return File(dir, name).isFile
    }

    /** Writes a successful download to the path; false if the download or the write failed. */
    @JvmStatic
    fun save(response: Response<ResponseBody>, path: String): Boolean {
        val body = response.body()
        if (!response.isSuccessful || body == null) return false
        return try {
            body.byteStream().use { input -> File(path).outputStream().use { input.copyTo(it) } }
            true
        } catch (e: IOException) {
            File(path).delete()
            false
        }
    }
}

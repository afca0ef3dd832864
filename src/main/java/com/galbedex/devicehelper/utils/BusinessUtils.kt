/*
 * Downloads an update manifest into the app cache path, reads the saved file as UTF-8 text on the
 * IO dispatcher, parses it into a list of AppVersionInfo and passes that list to the callback on
 * the main dispatcher. Control runs checkUpdateVersion, then onDownloadSuccess, then parseFile,
 * then sendData. Progress and failure events are ignored, and read or parse errors are only
 * printed, so in those cases the callback is not called.
 */
package com.galbedex.devicehelper.utils

import android.annotation.SuppressLint
import com.google.gson.reflect.TypeToken
import com.galbedex.devicehelper.bean.AppVersionInfo
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * @Description: 业务逻辑
 */
object BusinessUtils {
    @SuppressLint("CheckResult")
    fun checkUpdateVersion(call: CommonCallBack) {
        DownloadUtil.getInstance().download(
            "https://downloads.example/download/app/app-update.json",
            SDCardUtils.INSTANCE.getAppCachePath(),
            object : DownloadUtil.OnDownloadListener {
                override fun onDownloadSuccess(savePath: String) {
                    // GlobalScope is not tied to any lifecycle, so parsing and the callback can
                    // still run after the caller is gone.
                    GlobalScope.launch(Dispatchers.Main) { parseFile(savePath, call) }
                }
                override fun onDownloading(progress: Int) {}
                override fun onDownloadFailed() {}
            })
    }


    suspend fun parseFile(filePath: String, back: CommonCallBack) {
        withContext(Dispatchers.IO) {
            val file = File(filePath)
            // A missing path or a directory is skipped without calling back.
            if (file.isFile && file.exists()) {
                var inputStream: FileInputStream? = null
                var isr: InputStreamReader? = null
                var br: BufferedReader? = null
                try {
                    inputStream = FileInputStream(file)
                    isr = InputStreamReader(inputStream, "utf-8")
                    br = BufferedReader(isr)
                    val sb = StringBuilder()
                    var line: String? = null
                    // Lines are joined without separators, which JSON tolerates because newlines
                    // are only whitespace.
                    while (true) {
                        line = br.readLine()
                        if (line == null) break
                        sb.append(line!!)
                    }
                    // The anonymous TypeToken subclass keeps the generic List element type at
                    // runtime, which a plain class reference would lose to erasure.
                    val type = object : TypeToken<List<AppVersionInfo>>() {}.type
                    // A null result makes this cast throw, and the catch below absorbs it.
                    val datas = GsonUtils.INSTANCE.covertTypeResultByInterface(
                        sb.toString(),
                        type,
                        ""
                    ) as List<AppVersionInfo>
                    // Called while still on the IO dispatcher; sendData switches to the main
                    // dispatcher itself.
                    sendData(datas, back)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // The reader is closed in its own try, so a failure there still lets the
                    // underlying streams be closed.
                    try {
                        br?.close()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    try {
                        isr?.close()
                        inputStream?.close()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }
    }

    suspend fun sendData(datas: List<AppVersionInfo>, back: CommonCallBack) {
        // The callback always runs on the main thread, so it can touch UI.
        withContext(Dispatchers.Main) { back.call(datas) }
    }
}

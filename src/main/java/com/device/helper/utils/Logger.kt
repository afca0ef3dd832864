package com.device.helper.utils

import android.widget.Toast
import com.galbedex.devicehelper.utils.LibKit

/**
 * Messages to the user: a toast, posted on the main thread so that any thread may call it.
 */
object Logger {
    fun log(message: String) {
        LibKit.INSTANCE.handler.post {
            Toast.makeText(LibKit.INSTANCE.context, message, Toast.LENGTH_SHORT).show()
        }
    }
}

/*
 * Reads and writes a device serial number using the same framed layout as the receiver screen:
 * header, command, length, payload and trailing XOR checksum, passed to sendData. A 0xB4 reply is
 * length-checked, turned into a hex string by toHex, and decoded back into bytes to get a text
 * form. Both forms are shown and kept in fields that the long-press copy handlers read. Five taps
 * on the hex view within two seconds reveal a hidden debug view.
 */
package com.galbedex.devicehelper.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import com.galbedex.devicehelper.R
import com.device.helper.base.BaseActivity
import com.galbedex.devicehelper.BaseActivity.header as HEADER
import databinding.ActivitySnBinding
import com.device.helper.utils.HexUtils.HEX_DIGITS
import com.device.helper.utils.Logger

/**
 * Activity to set and query serial numbers
 */
class SNActivity : BaseActivity() {

    private lateinit var binding: ActivitySnBinding

    private val TAP_COUNT_LIMIT = 5
    private val TAP_WINDOW_MS = 2000L

    /**
     * Holds the timestamps of the most recent TAP_COUNT_LIMIT taps, oldest first.
     */
    private var tapTimes = LongArray(TAP_COUNT_LIMIT)

    private var snHex: String? = null
    private var snText: String? = null

    private var rawHex: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 使用 DataBinding
        binding = DataBindingUtil.setContentView(this, R.layout.activity_sn)

        binding.queryButton.setOnClickListener { onQueryClick(it) }
        binding.snHexView?.setOnClickListener { onVersionTap(it) }
        binding.snHexView?.setOnLongClickListener { copySnHex(it) }
        binding.snTextView?.setOnLongClickListener { copySnText(it) }
        binding.writeButton.setOnClickListener { writeSn(it) }

        connectDevice()
    }

    private fun onVersionTap(view: View) {
        // Shifts the timestamps left to drop the oldest tap, then stores the new one at the end.
        System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.size - 1)
        tapTimes[tapTimes.size - 1] = SystemClock.uptimeMillis()

        // The gesture fires when the oldest of the last five taps is no more than two seconds old;
        // for example, taps at 10000, 10400, 10800, 11200 and 11600 ms give 10000 >= 11600 - 2000
        // = 9600.
        if (tapTimes[0] >= (SystemClock.uptimeMillis() - TAP_WINDOW_MS)) {
            // Resetting to zeros means the next reveal needs five fresh taps.
            tapTimes = LongArray(TAP_COUNT_LIMIT)
            binding.debugView.visibility = View.VISIBLE
        }
    }

    private fun copySnHex(view: View): Boolean {
        // Both copy handlers check rawHex, so nothing is copied before a serial has been received;
        // returning true consumes the long press either way.
        if (TextUtils.isEmpty(rawHex)) return true
        val clipboardManager =
            getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setPrimaryClip(ClipData.newPlainText("Label", snHex))
        Toast.makeText(
            this, String.format(getString(R.string.copy_to_clipboard), "\"" + snHex + "\""),
            Toast.LENGTH_SHORT
        ).show()

        return true
    }

    private fun copySnText(view: View): Boolean {
        if (TextUtils.isEmpty(rawHex)) return true
        val clipboardManager =
            getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setPrimaryClip(ClipData.newPlainText("Label", snText))
        Toast.makeText(
            this, String.format(getString(R.string.copy_to_clipboard), "\"" + snText + "\""),
            Toast.LENGTH_SHORT
        ).show()

        return true
    }

    private fun writeSn(view: View) {
        val snString = binding.snInput.text.toString().trim()
        if (!TextUtils.isEmpty(snString)) {
            val snBytes = snString.toByteArray()

            // The layout is header, 0xB5, byte count, serial bytes and checksum; the count is the
            // encoded byte size, not the character count.
            val data = ByteArray(HEADER.size + 3 + snBytes.size)
            val headerLength = HEADER.size

            System.arraycopy(HEADER, 0, data, 0, headerLength)
            data[headerLength] = 0xB5.toByte()
            data[headerLength + 1] = snBytes.size.toByte()
            System.arraycopy(snBytes, 0, data, headerLength + 2, snBytes.size)
            data[headerLength + 2 + snBytes.size] = data.xorChecksum()

            sendData(data)
        }
    }

    /**
     * Called only through runOnUiThread from onDataReceived, after snHex and snText have been set.
     */
    private fun updateSnText() {
        binding.snHexView?.text = "SN HEX:$snHex"
        binding.snTextView?.text = "SN TXT:$snText"
    }

    /**
     * Uses the same fixed payload as the receiver query, with command 0xB4.
     */
    private fun querySn() {
        val data = ByteArray(HEADER.size + 5)
        val headerLength = HEADER.size

        System.arraycopy(HEADER, 0, data, 0, headerLength)
        data[headerLength] = 0xB4.toByte()
        data[headerLength + 1] = 0x02
        data[headerLength + 2] = 0x52
        data[headerLength + 3] = 0x01
        data[headerLength + 4] = data.xorChecksum()

        sendData(data)
    }

    override fun onDataReceived(data: ByteArray) {
        // The reply needs at least the command byte and the length byte after the header.
        if (data.size < HEADER.size + 2) return
        val cmd = data[HEADER.size]
        if (cmd == 0xB4.toByte()) {
            val snLength = data[HEADER.size + 1]
            // The mask keeps the length in 0..255 so that a length byte above 0x7F is not
            // negative; the declared length must fit in the bytes after header+2, so a header + 6
            // byte reply allows up to 4.
            val length = snLength.toInt() and 0xFF
            if (length > data.size - HEADER.size - 2) return
            // Every length-2 reply takes this branch, so a two-byte payload is only checked for
            // the no-serial marker and is never displayed.
            if (snLength == 0x02.toByte()) {
                // 回复 NO 表示没有SN
                val tempArray = ByteArray(2)
                System.arraycopy(data, HEADER.size + 2, tempArray, 0, 2)
                val hexValue = toHex(tempArray)
                if (hexValue == "4E4F") {
                    // This is "NO"
                    Logger.log(getString(R.string.empty_sn))
                }
            } else {
                // 有SN,显示
                val tempArray = ByteArray(length)
                System.arraycopy(data, HEADER.size + 2, tempArray, 0, length)
                // A zero length clears rawHex, which leaves both copy handlers inactive.
                rawHex =
                    if (length == 0) null else toHex(tempArray)

                snHex = rawHex

                // 计算 SN TXT
                snText = null
                if (!TextUtils.isEmpty(rawHex)) {
                    // toHex emits no separators, so hex has exactly two digits per byte and result
                    // gets back the same number of bytes.
                    val hex = rawHex!!.replace(" ", "")
                    val result = ByteArray(hex.length / 2)
                    for (i in 0 until result.size) {
                        try {
                            result[i] =
                                (hex.substring(2 * i, 2 * i + 2).toInt(16) and 0xFF).toByte()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    try {
                        // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
                        snText = String(result)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                runOnUiThread { updateSnText() }
            }
        }
    }

    override fun onDeviceReady() {
        querySn()
    }

    fun onQueryClick(view: View) {
        querySn()
    }

    companion object {
        /**
         * Uses the same checksum as the receiver screen: the XOR of every byte before the last
         * slot, header included.
         */
        private fun ByteArray.xorChecksum(): Byte {
            var checksum = this[0]
            for (i in 1 until this.size - 1) {
                checksum = (checksum.toInt() xor this[i].toInt()).toByte()
            }
            return checksum
        }

        /**
         * Two characters per byte, high nibble first, with no separators: 0x4E yields HEX_DIGITS[4]
         * then HEX_DIGITS[14].
         */
        fun toHex(bytes: ByteArray): String {
            val hex = StringBuilder()
            for (b in bytes) {
                // toInt sign-extends the byte, so the mask is needed to keep only the high nibble;
                // for example, 0xB4 becomes -76, shr 4 gives -5, and and 0x0F leaves 11.
                hex.append(HEX_DIGITS[(b.toInt() shr 4) and 0x0F])
                hex.append(HEX_DIGITS[b.toInt() and 0x0F])
            }
            return hex.toString()
        }
    }
}

/*
 * Builds command frames for a receiver's mode, channel and name, sends them through the base
 * class's sendData, and reads the replies in onDataReceived. Each outgoing frame is the shared
 * header, then a command byte, a length byte, a payload and an XOR checksum. The checksum is
 * written last, after every other byte is in place. Settings are requested when the base class
 * reports the device ready and whenever the query button is pressed. A 0xA7 reply moves the two
 * spinners, while 0xA6 and 0xAA replies are logged as save results.
 */
package com.galbedex.devicehelper.ui.activity

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import androidx.databinding.DataBindingUtil
import com.galbedex.devicehelper.R
import com.device.helper.base.BaseActivity
import com.galbedex.devicehelper.BaseActivity.header as HEADER
import databinding.ActivityReceiverSettingsBinding
import app.device.common.ui.widget.NameKeyListener
import com.device.helper.utils.Logger

/**
 * Activity to configure receiver settings
 */
class ReceiverSettingsActivity : BaseActivity() {

    private lateinit var binding: ActivityReceiverSettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 使用 DataBinding
        binding = DataBindingUtil.setContentView(this, R.layout.activity_receiver_settings)

        binding.queryButton?.setOnClickListener { onQueryClick(it) }
        binding.sendButton?.setOnClickListener { onSendSettingsClick(it) }
        binding.renameButton?.setOnClickListener { onRenameClick(it) }

        connectDevice()
    }

    fun onQueryClick(view: View) {
        queryReceiverSettings()
    }

    fun onSendSettingsClick(view: View) {
        // Spinner positions are sent as raw bytes, so the item order in both spinners must match
        // the values the receiver expects; updateSpinners maps replies back by the same positions.
        val mode = binding.spinnerFirst.selectedItemPosition
        val ch = binding.spinnerSecond.selectedItemPosition

        // The frame is the header plus 5 bytes: command 0xA6, payload length 2, mode, channel and
        // checksum.
        val data = ByteArray(HEADER.size + 5)
        val headerLength = HEADER.size

        System.arraycopy(HEADER, 0, data, 0, headerLength)
        data[headerLength] = 0xA6.toByte()
        data[headerLength + 1] = 0x02
        data[headerLength + 2] = mode.toByte()
        data[headerLength + 3] = ch.toByte()
        // The checksum must be written last because xorChecksum reads every byte before the final
        // slot.
        data[headerLength + 4] = data.xorChecksum()

        sendData(data)
    }

    fun onRenameClick(view: View) {
        val editText = EditText(this)
        editText.inputType = InputType.TYPE_CLASS_TEXT
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(16))
        editText.keyListener = NameKeyListener()
        AlertDialog.Builder(this)
            .setTitle(R.string.rename_bt)
            .setView(editText)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                val newName = editText.text.toString()
                if (!TextUtils.isEmpty(newName)) {
                    val nameBytes = newName.toByteArray()
                    // The payload is capped at 16 bytes, since the filter above limits characters
                    // rather than encoded bytes; a 20-byte name sends only its first 16 bytes, in
                    // a frame of header plus 19 bytes.
                    val dataLength = nameBytes.size.coerceAtMost(16)

                    // The layout is header, 0xAA, length, name bytes and checksum, hence header +
                    // 3 + dataLength; for a 2-byte name the checksum lands at headerLength + 4.
                    val data = ByteArray(HEADER.size + 3 + dataLength)
                    val headerLength = HEADER.size

                    System.arraycopy(HEADER, 0, data, 0, headerLength)
                    data[headerLength] = 0xAA.toByte()
                    data[headerLength + 1] = dataLength.toByte()
                    System.arraycopy(nameBytes, 0, data, headerLength + 2, dataLength)
                    data[headerLength + 2 + dataLength] = data.xorChecksum()

                    sendData(data)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }

    override fun onDataReceived(data: ByteArray) {
        // Replies shorter than header plus four bytes are dropped, which guarantees that the
        // payload bytes at header+2 and header+3, read below, exist.
        if (data.size < HEADER.size + 4) return
        val cmdType = data[HEADER.size]

        if (cmdType == 0xA7.toByte()) {
            // Read receiver mode settings response
            val tempArray = ByteArray(2)
            System.arraycopy(data, HEADER.size + 2, tempArray, 0, 2)

            // Only the 0x4E,0x4F pair counts as a failure; any other pair is taken as spinner
            // positions.
            if (tempArray[0] != 0x4E.toByte() || tempArray[1] != 0x4F.toByte()) {
                // Data read successful, update UI
                runOnUiThread {
                    updateSpinners(tempArray)
                }
            } else {
                // Read failed
                Logger.log(getString(R.string.write_failed_recv))
            }
        } else if (cmdType == 0xA6.toByte() || cmdType == 0xAA.toByte()) {
            // Save response
            val response = ByteArray(2)
            System.arraycopy(data, HEADER.size + 2, response, 0, 2)

            // An unrecognised status pair returns without logging; command bytes other than 0xA6,
            // 0xA7 and 0xAA are ignored entirely.
            val msg = when {
                response[0] == 0x4F.toByte() && response[1] == 0x4B.toByte() -> getString(R.string.save_successful)
                response[0] == 0x4E.toByte() && response[1] == 0x4F.toByte() -> getString(R.string.save_failed)
                else -> return
            }
            Logger.log(msg)
        }
    }

    /**
     * XORs every byte from index 0 up to, but not including, the last one, which is the checksum
     * slot, so the header is covered too; for example, [0x01, 0x02, 0x00] gives 0x03. The array
     * must be non-empty because this[0] is read first.
     */
    private fun ByteArray.xorChecksum(): Byte {
        var checksum = this[0]
        for (i in 1 until this.size - 1) {
            checksum = (checksum.toInt() xor this[i].toInt()).toByte()
        }
        return checksum
    }

    /**
     * Has the same shape as a settings write, but with command 0xA7 and a fixed two-byte payload;
     * the 0xA7 branch of onDataReceived handles the reply.
     */
    private fun queryReceiverSettings() {
        val data = ByteArray(HEADER.size + 5)
        val headerLength = HEADER.size

        System.arraycopy(HEADER, 0, data, 0, headerLength)
        data[headerLength] = 0xA7.toByte()
        data[headerLength + 1] = 0x02
        data[headerLength + 2] = 0x52
        data[headerLength + 3] = 0x01
        data[headerLength + 4] = data.xorChecksum()

        sendData(data)
    }

    private fun updateSpinners(tempArray: ByteArray) {
        binding.spinnerFirst?.setSelection(tempArray[0].toInt())
        binding.spinnerSecond?.setSelection(tempArray[1].toInt())
    }

    /**
     * Querying on readiness fills the spinners with the receiver's stored values before the user
     * edits them.
     */
    override fun onDeviceReady() {
        queryReceiverSettings()
    }
}

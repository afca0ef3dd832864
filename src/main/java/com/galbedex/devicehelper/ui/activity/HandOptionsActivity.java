/*
 * Reads and sets a hand option on the device that is stored as a pair of left/right bytes, using
 * frames with function code 0xA9. The device-ready callback and the read button send a read
 * request. The apply button turns the spinner position into a byte pair and writes it. Replies are
 * turned back into spinner positions, or they log the save result.
 */
package com.galbedex.devicehelper.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;

import com.galbedex.devicehelper.R;

import com.device.helper.base.BaseActivity;
import databinding.ActivityHandOptionsBinding;
import com.device.helper.utils.Logger;

public final class HandOptionsActivity extends BaseActivity {

    public ActivityHandOptionsBinding binding;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_hand_options);
        if (null != binding) {
            if (null != binding.applyButton) {
                binding.applyButton.setOnClickListener(view -> onApplyClick(this, view));
            }
        }

        if (null != binding) {
            if (null != binding.readButton) {
                binding.readButton.setOnClickListener(view -> onReadClick(this, view));
            }
        }
        connectDevice();
    }

    @Override
    public void onDeviceReady() {
        sendReadRequest();
    }

    /**
     * 申请读取手操当前的配置参数
     */
    public final void sendReadRequest() {
        // Frame layout is header, function code, length 2, payload 0x52 0x01, checksum. That is
        // header.length+5 bytes in total.
        byte[] data = new byte[header.length + 5];
        //帧头
        System.arraycopy(header, 0, data, 0, header.length);
        //功能标识
        int i = header.length;
        data[i] = (byte) 0xA9;
        //数据长度
        data[i + 1] = (byte) 2;
        //读命令
        data[i + 2] = (byte) 0x52;
        data[i + 3] = (byte) 1;
        //异或校验
        byte checkSum = data[0];
        // The XOR runs over every byte except the last slot, header included. The payload part is
        // 0xA9^0x02^0x52^0x01 = 0xF8, which is then XORed with the header bytes.
        for (int index = 1, end = data.length - 1; index < end; index++) {
            checkSum ^= data[index];
        }
        data[i + 4] = checkSum;
        sendData(data);
    }


    @Override
    public void onDataReceived(byte[] data) {
        if (data == null || data.length < header.length + 4) {
            return;
        }
        // Autoboxed from a primitive, so it is never null.
        Byte funcCode = data[header.length];
        if (funcCode != null && funcCode == (byte) 0xa9) {
            byte[] read = new byte[2];
            // The two reply bytes follow the length byte. Read replies and write results share
            // function code 0xA9 and are told apart only by these values.
            System.arraycopy(data, header.length + 2, read, 0, 2);

            // This mapping reverses onApplyClick: (1,0)→1, (0,1)→2, (0,0)→3, (1,1)→4. Pairs that
            // match no case are ignored.
            if (read[0] == 1 && read[1] == 0) {
                Logger.INSTANCE.log(getString(R.string.read_successful));
                showSelection(1);

            } else if (read[0] == 0 && read[1] == 1) {
                Logger.INSTANCE.log(getString(R.string.read_successful));
                showSelection(2);
            } else if (read[0] == 0 && read[1] == 0) {
                Logger.INSTANCE.log(getString(R.string.read_successful));
                showSelection(3);
            } else if (read[0] == 1 && read[1] == 1) {
                Logger.INSTANCE.log(getString(R.string.read_successful));
                showSelection(4);
            } else if (read[0] == 79 && read[1] == 75) {
                //写入结果
                Logger.INSTANCE.log(getString(R.string.save_successful));
            } else if (read[0] == 78 && read[1] == 79) {
                //写入结果
                Logger.INSTANCE.log(getString(R.string.save_failed));
            }
        }
    }

    public static void onReadClick(HandOptionsActivity activity, View view) {
        activity.sendReadRequest();
    }


    public static void onApplyClick(HandOptionsActivity activity, View view) {
        Integer selected = null;
        if (null != activity.binding) {
            if (null != activity.binding.modeSpinner) {
                selected = activity.binding.modeSpinner.getSelectedItemPosition();
            }
        }

        // Position 0 means nothing is selected, so no frame is sent.
        if (selected == null || selected == 0) {
            //未选择
            Toast.makeText(activity, R.string.hand_select_prompt, Toast.LENGTH_SHORT).show();
            return;
        }


        byte left = 0;
        byte right = 0;

        // Position 1 sets only left, 2 sets only right, 3 clears both, and 4 sets both. Any other
        // position would send (0,0).
        switch (selected) {
            case 1:
                left = 1;
                break;
            case 2:
                right = 1;
                break;
            case 3:
                left = 0;
                right = 0;
                break;
            case 4:
                left = 1;
                right = 1;
                break;
        }

        // Same layout as the read request, but the payload is the left and right bytes. For
        // position 2 the payload XOR is 0xA9^0x02^0x00^0x01 = 0xAA before the header is folded in.
        byte[] data = new byte[header.length + 5];

        //帧头
        System.arraycopy(header, 0, data, 0, header.length);
        //功能标识
        int i = header.length;
        data[i] = (byte) 0xA9;
        //数据长度
        data[i + 1] = (byte) 2;

        data[i + 2] = left;
        data[i + 3] = right;

        //异或校验
        byte checkSum = data[0];
        for (int index = 1, end = data.length - 1; index < end; index++) {
            checkSum ^= data[index];
        }
        data[i + 4] = checkSum;

        activity.sendData(data);

    }


    public final void showSelection(int selection) {
        // Spinner changes are posted to the UI thread, because Android views must be changed
        // there.
        runOnUiThread(() -> setSpinnerSelection(this, selection));
    }


    public static void setSpinnerSelection(HandOptionsActivity activity, int selection) {
        if (null != activity.binding) {
            if (null != activity.binding.modeSpinner) {
                activity.binding.modeSpinner.setSelection(selection);
            }
        }
    }
}

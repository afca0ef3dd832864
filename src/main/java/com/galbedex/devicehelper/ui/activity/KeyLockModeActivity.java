/*
 * Reads and writes four key-lock options on the device, each stored as a spinner position, using
 * frames with function code 0xB9. A read request is sent on device ready and from the read button.
 * The apply button sends all four current positions in one frame. Replies are sorted by the byte
 * after the function code: 2 means a two-byte save result and 4 means the four option values. The
 * values are stored in fields and then pushed back into the spinners on the UI thread.
 */
package com.galbedex.devicehelper.ui.activity;

import android.os.Bundle;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import com.galbedex.devicehelper.R;

import com.device.helper.base.BaseActivity;
import databinding.ActivityKeyLockModeBinding;
import com.device.helper.utils.Logger;

public final class KeyLockModeActivity extends BaseActivity {

    public ActivityKeyLockModeBinding binding;
    /**
     * 定义四个控制量
     */
    public byte firstOption;
    public byte secondOption;
    public byte thirdOption;
    public byte fourthOption;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_key_lock_mode);
        if (null != binding) {
            if (null != binding.firstSpinner) {
                // All four spinners start at position 1 until a read reply arrives.
                binding.firstSpinner.setSelection(1);
            }
        }

        if (null != binding) {
            if (null != binding.secondSpinner) {
                binding.secondSpinner.setSelection(1);
            }
        }

        if (null != binding) {
            if (null != binding.thirdSpinner) {
                binding.thirdSpinner.setSelection(1);
            }
        }

        if (null != binding) {
            if (null != binding.fourthSpinner) {
                binding.fourthSpinner.setSelection(1);
            }
        }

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
    public void onDataReceived(byte[] data) {
        // The header plus 2 bytes is just enough for the function code and type byte. Each branch
        // below checks the length its own payload needs.
        if (data == null || data.length < header.length + 2) {
            return;
        }
        Byte funcCode = data[header.length];
        if (funcCode != null && funcCode == (byte) 0xB9) {
            // This is the byte that outgoing frames use as their data length. A value of 2 carries
            // a save result and 4 carries options; any other value is ignored.
            byte type = data[header.length + 1];
            if (type == 2) {
                if (data.length < header.length + 4) {
                    return;
                }
                //设置结果
                byte[] result = new byte[2];
                System.arraycopy(data, header.length + 2, result, 0, 2);

                // (79,75) logs a save success and (78,79) logs a failure. Any other pair is
                // dropped without a log.
                if (result[0] == 79 && result[1] == 75) {
                    Logger.INSTANCE.log(getString(R.string.save_successful));
                } else if (result[0] == 78 && result[1] == 79) {
                    Logger.INSTANCE.log(getString(R.string.save_failed));
                }
            } else if (type == 4) {
                if (data.length < header.length + 6) {
                    return;
                }
                //读取结果
                byte[] options = new byte[4];
                // The four option bytes follow the type byte in order, first to fourth.
                System.arraycopy(data, header.length + 2, options, 0, 4);

                this.firstOption = options[0];
                this.secondOption = options[1];
                this.thirdOption = options[2];
                this.fourthOption = options[3];

                // The fields are set on the receiving thread first, and the spinners are updated
                // afterwards on the UI thread.
                runOnUiThread(() -> refreshSpinners(KeyLockModeActivity.this));

                Logger.INSTANCE.log(getString(R.string.read_successful));
            }

        }
    }


    public static void refreshSpinners(KeyLockModeActivity activity) {
        if (null != activity.binding) {
            if (null != activity.binding.firstSpinner) {
                // The stored byte is widened to int and used directly as the spinner position.
                activity.binding.firstSpinner.setSelection(activity.firstOption);
            }
        }

        if (null != activity.binding) {
            if (null != activity.binding.secondSpinner) {
                activity.binding.secondSpinner.setSelection(activity.secondOption);
            }
        }

        if (null != activity.binding) {
            if (null != activity.binding.thirdSpinner) {
                activity.binding.thirdSpinner.setSelection(activity.thirdOption);
            }
        }

        if (null != activity.binding) {
            if (null != activity.binding.fourthSpinner) {
                activity.binding.fourthSpinner.setSelection(activity.fourthOption);
            }
        }
    }


    @Override
    public void onDeviceReady() {
        sendReadRequest();
    }


    /**
     * Same frame as the hand-options read request (length 2, payload 0x52 0x01, XOR checksum), but
     * with function code 0xB9.
     */
    public final void sendReadRequest() {
        byte[] data = new byte[header.length + 5];
        //帧头
        System.arraycopy(header, 0, data, 0, header.length);
        //功能标识
        int i = header.length;
        data[i] = (byte) 0xB9;
        //数据长度
        data[i + 1] = (byte) 2;
        //读命令
        data[i + 2] = (byte) 0x52;
        data[i + 3] = (byte) 1;
        //异或校验
        byte checkSum = data[0];
        for (int index = 1, end = data.length - 1; index < end; index++) {
            checkSum ^= data[index];
        }
        data[i + 4] = checkSum;
        sendData(data);
    }


    public static void onReadClick(KeyLockModeActivity activity, View view) {
        activity.sendReadRequest();
    }


    public static void onApplyClick(KeyLockModeActivity activity, View view) {

        // The spinner position is cast to byte. It stays 0 when the binding or spinner is missing.
        byte first = 0;
        if (null != activity.binding) {
            if (null != activity.binding.firstSpinner) {
                first = (byte) activity.binding.firstSpinner.getSelectedItemPosition();
            }
        }
        activity.firstOption = first;

        byte second = 0;
        if (null != activity.binding) {
            if (null != activity.binding.secondSpinner) {
                second = (byte) activity.binding.secondSpinner.getSelectedItemPosition();
            }
        }
        activity.secondOption = second;

        byte third = 0;
        if (null != activity.binding) {
            if (null != activity.binding.thirdSpinner) {
                third = (byte) activity.binding.thirdSpinner.getSelectedItemPosition();
            }
        }
        activity.thirdOption = third;

        byte fourth = 0;
        if (null != activity.binding) {
            if (null != activity.binding.fourthSpinner) {
                fourth = (byte) activity.binding.fourthSpinner.getSelectedItemPosition();
            }
        }
        activity.fourthOption = fourth;

        // Layout is header, 0xB9, length 4, four option bytes, checksum, so header.length+7 bytes.
        byte[] data = new byte[header.length + 7];

        //帧头
        System.arraycopy(header, 0, data, 0, header.length);
        //功能标识
        int i = header.length;
        data[i] = (byte) 0xB9;
        //数据长度
        data[i + 1] = 4;

        data[i + 2] = activity.firstOption;

        data[i + 3] = activity.secondOption;

        data[i + 4] = activity.thirdOption;

        data[i + 5] = activity.fourthOption;

        //异或校验
        byte checkSum = data[0];
        // With all four options set to 1, the non-header XOR is 0xB9^0x04^1^1^1^1 = 0xBD, which is
        // then XORed with the header bytes.
        for (int index = 1, end = data.length - 1; index < end; index++) {
            checkSum ^= data[index];
        }
        data[i + 6] = checkSum;
        activity.sendData(data);
    }


}

/*
 * Runs a two-step joystick calibration over the link set up by BaseActivity, which it opens in
 * onCreate. The start button asks the user to center the sticks, then doStart writes the start
 * frame on the UI thread and reads the reply on singleThreadPool. An OK reply posts MSG_START_OK.
 * Its dialog asks for full stick travel, and its save button sends the stop frame through doStop.
 * That reply is checked the same way and reported by MSG_STOP_OK, and failures post MSG_ERROR,
 * shown as a toast.
 */
package com.galbedex.devicehelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;

public class CalibrateActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Codes 0 to 2 stay clear of the code 255 that BaseActivity reserves.
     */
    private static final int MSG_START_OK = 0;
    private static final int MSG_STOP_OK = 1;
    private static final int MSG_ERROR = 2;

    /**
     * Builds the header followed by 0xA5, 0x02, 0x53, 0x01 and a last byte filled from
     * UpdateActivity.BCC over the whole array. With the 15-byte header the frame is 20 bytes.
     */
    private static byte[] getStartFuncCode() {
        byte[] SF_CMD = new byte[]{(byte) 0xA5, 0x02, 0x53, 0x01, 0x00};
        byte[] temp = new byte[BaseActivity.header.length + 5];
        System.arraycopy(BaseActivity.header, 0, temp, 0, BaseActivity.header.length);
        System.arraycopy(SF_CMD, 0, temp, BaseActivity.header.length, 5);
        temp[temp.length - 1] = UpdateActivity.BCC(temp);
        return temp;
    }

    /**
     * Same layout as the start frame, with 0x02 in place of 0x01 as the fourth byte after the
     * header.
     */
    private static byte[] getStopFuncCode() {
        byte[] SF_CMD = new byte[]{(byte) 0xA5, 0x02, 0x53, 0x02, 0x00};
        byte[] temp = new byte[BaseActivity.header.length + 5];
        System.arraycopy(BaseActivity.header, 0, temp, 0, BaseActivity.header.length);
        System.arraycopy(SF_CMD, 0, temp, BaseActivity.header.length, 5);
        temp[temp.length - 1] = UpdateActivity.BCC(temp);
        return temp;
    }

    @Override
    protected void handleMessage(Message msg) {
        String txt;
        switch (msg.what) {
            case MSG_START_OK:
                // Non-cancelable, so this step can only be left through the save button, which
                // sends the stop frame.
                new AlertDialog.Builder(this).setTitle(getTitle()).setMessage("正在校准，将所有摇杆最大行程晃动，完成后点击保存。").setCancelable(false).setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doStop();
                    }
                }).create().show();
                break;
            case MSG_STOP_OK:
                txt = "校准成功完成！";
                Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
                break;
            case MSG_ERROR:
                txt = "发送校准命令时出错，请重试！";
                Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId()!=R.id.buttonStart) {
            return;
        }
        new AlertDialog.Builder(this).setTitle(getTitle()).setMessage("将所有摇杆放到中点，然后点击开始校准！").setCancelable(false).setPositiveButton("开始校准", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doStart();
            }
        }).setNegativeButton(android.R.string.cancel, null).create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibrate);
        findViewById(R.id.buttonStart).setOnClickListener(this);
        connectDevice();
    }

    private void doStart() {
        if (!connected()) {
            Toast.makeText(this, "请先连接设备！", Toast.LENGTH_SHORT).show();
            return;
        }
        final byte[] request = getStartFuncCode();
        try {
            // A short or failed write, including -1 when no USB port is open, returns without any
            // message or toast.
            if (write(request) != request.length) {
                return;
            }
            singleThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The expected reply is header, 0xA5, 2, 'O', 'K' and a check byte, 20
                        // bytes. read reports that size because the length byte is 2.
                        final int len = BaseActivity.header.length + 5;
                        byte[] buffer = new byte[len];
                        int readLen = read(buffer);
                        // A reply of another size, a wrong header or a bad check byte ends the
                        // task without posting anything, so no result is shown.
                        if (readLen != len) {
                            return;
                        }
                        if (!BaseActivity.arrayEquals(BaseActivity.header, BaseActivity.header.length, buffer, BaseActivity.header.length) || buffer[len - 1] != UpdateActivity.BCC(buffer)) {
                            return;
                        }
                        Message msg;
                        // Any well-formed reply other than 0xA5, 2, 'O', 'K' is treated as a
                        // failure.
                        if (buffer[BaseActivity.header.length] == (byte) 0xA5 && buffer[BaseActivity.header.length + 1] == 2 && buffer[BaseActivity.header.length + 2] == 'O' && buffer[BaseActivity.header.length + 3] == 'K') {
                            msg = new Message();
                            msg.what = MSG_START_OK;
                            sendMessage(msg);
                            return;
                        }
                        msg = new Message();
                        msg.what = MSG_ERROR;
                        sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = MSG_ERROR;
                        sendMessage(msg);
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = MSG_ERROR;
            sendMessage(msg);
        }
    }

    /**
     * Mirrors doStart for the stop frame and posts MSG_STOP_OK on an OK reply. It is reached only
     * from the dialog shown on MSG_START_OK.
     */
    private void doStop() {
        if (!connected()) {
            Toast.makeText(this, "请先连接设备！", Toast.LENGTH_SHORT).show();
            return;
        }
        final byte[] request = getStopFuncCode();
        try {
            if (write(request) != request.length) {
                return;
            }
            singleThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final int len = BaseActivity.header.length + 5;
                        byte[] buffer = new byte[len];
                        int readLen = read(buffer);
                        if (readLen != len) {
                            return;
                        }
                        if (!BaseActivity.arrayEquals(BaseActivity.header, BaseActivity.header.length, buffer, BaseActivity.header.length) || buffer[len - 1] != UpdateActivity.BCC(buffer)) {
                            return;
                        }
                        Message msg;
                        if (buffer[BaseActivity.header.length] == (byte) 0xA5 && buffer[BaseActivity.header.length + 1] == 2 && buffer[BaseActivity.header.length + 2] == 'O' && buffer[BaseActivity.header.length + 3] == 'K') {
                            msg = new Message();
                            msg.what = MSG_STOP_OK;
                            sendMessage(msg);
                            return;
                        }
                        msg = new Message();
                        msg.what = MSG_ERROR;
                        sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = MSG_ERROR;
                        sendMessage(msg);
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = MSG_ERROR;
            sendMessage(msg);
        }
    }

    /**
     * Nothing runs on connect; calibration starts only from the button.
     */
    @Override
    protected void onSerialConnected() {

    }
}

/*
 * Reads and writes a device serial number over the serial link that BaseActivity provides. A write
 * builds a frame of the shared header, the command byte 0xB5, a length byte, the hex-decoded input
 * and a BCC byte. A read sends a fixed request, then parses the reply on singleThreadPool. Both
 * paths report through sendMessage to handleMessage, which shows toasts and stores the read SN.
 * The write panel stays hidden until five taps on tvRead land within two seconds.
 */
package com.galbedex.devicehelper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galbedex.devicehelper.utils.String2ByteArrayUtils;

import java.io.IOException;
import java.util.Arrays;

public class SNActivity extends BaseActivity implements View.OnClickListener {

    private Button buttonSave, buttonRead;
    private View viewSave;
    private EditText etSn;
    private TextView tvRead;
    private static final int MSG_SUCCESS = 1;
    private static final int MSG_ERROR = 2;
    private static final int MSG_NODEBUG = 3;
    private static final int MSG_SUCCESS_R = 4;
    private static final int MSG_ERROR_R = 5;

    /**
     * Holds the uptime of the last COUNTS taps, with the oldest at index 0 and the newest at the
     * end.
     */
    long[] mHits = new long[COUNTS];
    static final long DURATION = 2000;//两秒
    static final int COUNTS = 5;// 连点五次

    //连续点击5次解锁SN写入功能
    private void continuousClick(int count, long time) {
        // Drops the oldest tap and frees the last slot. Taps at 0, 400, 800, 1200 and 1600 ms
        // leave mHits[0]=0, which is at least 1600-2000, so the write panel is shown.
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        if (mHits[0] >= (SystemClock.uptimeMillis() - DURATION)) {
            // The reset means the next unlock needs five fresh taps instead of one more.
            mHits = new long[COUNTS];//重新初始化数组
            viewSave.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The last SN that was read, as a hex string. Only the MSG_SUCCESS_R branch sets it, and the
     * long-press copy uses it.
     */
    private String snStr;

    //在continuousClick内连续点控件，解锁右侧写入控件
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sn);


        //解锁的右侧写入部分
        buttonSave = (Button) findViewById(R.id.buttonSave);
        //读取的左侧读取部分
        buttonRead = (Button) findViewById(R.id.buttonRead);
        //整个右侧写入控件部分
        viewSave = findViewById(R.id.viewSave);
        //右侧写入的Et控件，可获取到输入的SN
        etSn = (EditText) findViewById(R.id.etSn);
        tvRead = (TextView) findViewById(R.id.tvRead);
        tvRead.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Before any successful read there is nothing to copy. Returning true still marks
                // the long press as handled.
                if (TextUtils.isEmpty(snStr)) {
                    return true;
                }
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("Label", snStr);
                cm.setPrimaryClip(clipData);
                Toast.makeText(SNActivity.this, String.format(getString(R.string.copy_to_clipboard), "\"" + snStr + "\""), Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        tvRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continuousClick(COUNTS, DURATION);
            }
        });

        //点击写入
        buttonSave.setOnClickListener(this);
        buttonRead.setOnClickListener(this);

        //进入页面先调用本方法，用于建立串口连接
        connectDevice();
    }

    @Override
    protected void handleMessage(Message msg) {
        // The messages arrive from save, from read and from the read worker thread, and are shown
        // here as toasts.
        switch (msg.what) {
            case MSG_SUCCESS://写入成功
                Toast.makeText(this, R.string.write_succeed, Toast.LENGTH_SHORT).show();
                break;
            case MSG_ERROR://未获取到底层返回值
                Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
                break;
            case MSG_NODEBUG://写入失败
                Toast.makeText(this, R.string.write_failed_recv, Toast.LENGTH_SHORT).show();
                break;
            case MSG_SUCCESS_R://读取成功，读取到SN
                Toast.makeText(this, R.string.read_succeed, Toast.LENGTH_SHORT).show();
                // obj carries the hex string that the reader thread built from the reply payload.
                snStr=(String)msg.obj;
                tvRead.setText("SN：" + snStr);
                break;
            case MSG_ERROR_R://读取成功，未读取到SN
                Toast.makeText(this, "无SN码", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onClick(View v) {//点击逻辑
        if (!connected()) {
            Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        if (v.getId() == R.id.buttonSave) {
            save();
        } else if (v.getId() == R.id.buttonRead) {
            read();
        }
    }


    //点击写入逻辑
    private void save() {
        // The input is trimmed, and an empty field sends nothing.
        String sn = etSn.getText().toString().trim();
        if (TextUtils.isEmpty(sn)) {
            return;
        }
        // The input is parsed as hex, so "A1B2" becomes two bytes.
        byte[] data = String2ByteArrayUtils.INSTANCE.hexString2ByteArray(sn);
        // The frame is the header, the command byte, the length byte, the data and the BCC. With a
        // two-byte SN and a header of h bytes, that is h+5 bytes.
        byte[] sendData = new byte[header.length + 1 + 1 + data.length + 1];
        System.arraycopy(header, 0, sendData, 0, header.length);
        sendData[header.length] = (byte) 0xB5;
        sendData[header.length + 1] = (byte) data.length;

        System.arraycopy(data, 0, sendData, header.length + 2, data.length);

        // The BCC is computed over the whole array while its last byte is still zero.
        sendData[sendData.length - 1] = UpdateActivity.BCC(sendData);

        try {
            int len = write(sendData);
            // Only a complete write counts. A short write raises no message at all.
            if (len == sendData.length) {
                // The button stays disabled for one second so that fast clicks cannot queue
                // duplicate frames.
                buttonSave.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buttonSave.setEnabled(true);
                    }
                }, 1000);


                //通过串口写入，返回值进行判断，成功写入即可，
                //len==sendData.length，进这里即写入成功，msg即返回提示

                Message msg = new Message();
                msg.what = MSG_SUCCESS;
                // Success is judged from the byte count alone. No reply from the device is read
                // here.
                sendMessage(msg);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = MSG_ERROR;
            sendMessage(msg);
        }
    }

    //左侧读取，通过功能后的返回值获取读取的SN
    private void read() {
        // Header plus four body bytes (command, length and two payload bytes) plus the BCC.
        byte[] sendData = new byte[header.length + 5];
        System.arraycopy(header, 0, sendData, 0, header.length);
        sendData[header.length] = (byte) 0xB4;
        sendData[header.length + 1] = (byte) 2;
        sendData[header.length + 2] = (byte) 0x52;
        sendData[header.length + 3] = (byte) 1;
        sendData[sendData.length - 1] = UpdateActivity.BCC(sendData);

        try {
            int len = write(sendData);
            if (len == sendData.length) {
                buttonRead.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buttonRead.setEnabled(true);
                    }
                }, 1000);


                //读取22B4成功后，读取回复22B4及sn码，但是sn码返回的byte[]，需要自己根据返回值进行前面正常码的截取
                //比如正常是0xb4 00 xx xx xx来截取
                //因为有可能串口会传来其他的杂乱信息，两个异常验证很有可能进到空
                // 返回值若为空，即返回提示无sn码，否则提示读取成功，读取到sn码
                singleThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            byte[] readData = new byte[1024];
                            int dlen = read(readData);
                            if (dlen > 0) {
                                // This local copy shadows BaseActivity.header and receives the
                                // first bytes of the reply for comparison.
                                byte[] header = new byte[BaseActivity.header.length];
                                System.arraycopy(readData, 0, header, 0, header.length);
                                if (Arrays.equals(header, BaseActivity.header)) {
                                    byte cmd = readData[BaseActivity.header.length];
                                    byte len = readData[BaseActivity.header.length + 1];

                                    // The expected frame size is header + cmd + len + payload +
                                    // bcc. With len=4 and header h, that is h+7 bytes, with the
                                    // BCC at index h+6.
                                    byte[] data = new byte[BaseActivity.header.length + len + 3];
                                    byte bcc = readData[data.length - 1];
                                    System.arraycopy(readData, 0, data, 0, data.length);
                                    // A reply whose checksum fails, or whose command is not 0xB4,
                                    // is dropped without any message.
                                    if (bcc == UpdateActivity.BCC(data) && cmd == (byte) 0xB4) {
                                        // A length of 2 is taken to mean the device holds no SN.
                                        if (len == 2) {
                                            Message msg = new Message();
                                            msg.what = MSG_ERROR_R;
                                            sendMessage(msg);
                                        } else {
                                            byte[] sn = new byte[len];
                                            // The SN bytes start right after the command and
                                            // length bytes.
                                            System.arraycopy(data, BaseActivity.header.length + 2, sn, 0, len);
                                            Message msg = new Message();
                                            msg.what = MSG_SUCCESS_R;
                                            msg.obj = String2ByteArrayUtils.INSTANCE.bytes2Hex(sn);
                                            sendMessage(msg);
                                        }
                                    }
                                }

                            }
                        } catch (Exception e) {
                            // Any failure in the background read, including index errors from a
                            // short reply, is reported as a connection error.
                            e.printStackTrace();
                            Message msg = new Message();
                            msg.what = MSG_ERROR;
                            sendMessage(msg);
                        }
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = MSG_ERROR;
            sendMessage(msg);
        }
    }

    /**
     * Nothing extra needs to happen on connect. The buttons check connected() on each click.
     */
    @Override
    protected void onSerialConnected() {

    }
}

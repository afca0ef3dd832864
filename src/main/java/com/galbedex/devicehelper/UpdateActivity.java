/*
 * Checks a connected device's firmware version and flashes new firmware to it, over a USB serial
 * port or, when the connection type is not 0, a Bluetooth socket. CheckThread sends a version
 * query frame, parses the model and major.minor reply, fetches a text description of the newest
 * firmware from a server, and downloads the image into firmwareBuffer when it is newer; the file
 * picker can fill firmwareBuffer instead. UpdateThread switches the device into update mode, then
 * answers its one-byte requests with 2048-byte sectors carrying an XOR checksum. Both threads
 * report back only through MyHandler messages, which update buttons, progress bar and text on the
 * UI thread. When USB access is not yet granted, the thread is started later by the permission
 * broadcast receiver.
 */
package com.galbedex.devicehelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.commons.io.IOUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class UpdateActivity extends AppCompatActivity {
    /**
     * Boolean intent extra; true selects the receiver path (version function byte 0xC1 and the
     * receiver update-mode command), false or absent the transmitter path.
     */
    public static final String Extra_UPDATE_RECEIVER = "_extra_update_receiver";
    /**
     * Message codes posted by the worker threads to MyHandler; MSG_UPDATE_ERROR also carries the
     * success text when an update ends.
     */
    private static final int MSG_CHECK_SUCCESS = 2;
    private static final int MSG_UPDATE_ERROR = 1;
    private static final int MSG_UPDATE_PROGRESS = 0;
    /**
     * The file request code goes to startActivityForResult; the two USB codes ride in the
     * permission broadcast so the receiver knows which thread to start.
     */
    private static final int REQUEST_FILE_CONTENT = 0;
    private static final int REQUEST_USB_CHECK = 1;
    private static final int REQUEST_USB_UPDATE = 2;
    /**
     * Action of the broadcast that delivers the USB permission result; the static filter built
     * from it is registered for broadcastReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);

    /**
     * Forwards messages to the activity on the thread that created it, the UI thread since
     * onCreate builds it; the weak reference lets a finished activity be collected, after which
     * late worker messages are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<UpdateActivity> mActivity;

        MyHandler(UpdateActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UpdateActivity activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    private Button buttonCheck;
    private Button buttonOpen;
    private Button buttonUpdate;
    private CheckThread checkThread;
    private UpdateThread updateThread;
    private ProgressBar progressBar;
    private MyHandler myHandler;
    /**
     * Image to flash, or null when none is needed or loaded. Set by the file picker on the UI
     * thread or by CheckThread on its own thread just before it posts MSG_CHECK_SUCCESS, and
     * cleared once the last sector's progress arrives. Its length also sets the progress bar
     * maximum.
     */
    private byte[] firmwareBuffer;

    /**
     * True when the receiver is updated; chooses the version function byte and, in UpdateThread,
     * which command puts the device into update mode.
     */
    private boolean bReceiver = false;

    /**
     * Runs on the UI thread. The success and error cases re-enable the buttons a worker's
     * constructor disabled and fall through to the shared toast, while progress messages and the
     * update-mode dialog return early without one.
     */
    private void handleMessage(Message msg) {
        Toast toast;
        switch (msg.what) {
            case MSG_CHECK_SUCCESS:
                buttonOpen.setEnabled(true);
                buttonCheck.setEnabled(true);
                // Update is only offered when CheckThread downloaded a newer image.
                buttonUpdate.setEnabled(firmwareBuffer != null);

                progressBar.setProgress(0);
                Bundle b = msg.getData();
                // Keys match the Bundle CheckThread fills; the defaults only apply if a key is
                // missing.
                int major = b.getInt("major", 0);
                int minor = b.getInt("minor", 0);
                String model = b.getString("model", "");
                int onlineMajor = b.getInt("onlineMajor", 0);
                int onlineMinor = b.getInt("onlineMinor", 0);
                String onlineInfo = b.getString("updateInfo", "");

                TextView textViewInfo = findViewById(R.id.textViewInfo);
                // Builds an HTML summary of model, device version, whether an update is needed
                // (yes or no), online version and release notes, rendered with Html.fromHtml.
                StringBuilder sb = new StringBuilder();
                sb.append("<b>").append(getString(R.string.update_hw_info)).append("：</b>")
                        .append(model).append("<br />");
                sb.append("<b>").append(getString(R.string.update_hw_fw)).append("：</b>")
                        .append(major).append(".").append(minor).append("<br />");
                sb.append("<b>").append(getString(R.string.update_hw_necessary)).append("：</b>")
                        .append((firmwareBuffer != null) ? "是" : "否").append("<br />");
                sb.append("<b>").append(getString(R.string.update_hw_online_fw)).append("：</b>")
                        .append(onlineMajor).append(".").append(onlineMinor).append("<br />");
                sb.append("<b>").append(getString(R.string.update_hw_online_fw_info)).append("：</b>")
                        .append(onlineInfo);
                if (firmwareBuffer != null) {
                    // One step per 2048-byte sector plus one, e.g. 5000 bytes gives 5000 / 2048 +
                    // 1 = 3, matching the sector counts UpdateThread reports.
                    progressBar.setMax(firmwareBuffer.length / 2048 + 1);
                }
                textViewInfo.setText(Html.fromHtml(sb.toString()));

                int resId;
                if (firmwareBuffer == null) {
                    resId = R.string.update_no_necessary;
                } else {
                    // updateMode is true when the version reply echoed the version function byte;
                    // otherwise the device must first be put into update mode, so a dialog says so
                    // and no toast is shown.
                    boolean bUpdateMode = b.getBoolean("updateMode", false);
                    if (bUpdateMode) {
                        resId = R.string.update_ready;
                    } else {
                        new AlertDialog.Builder(UpdateActivity.this)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.update_ready_update_mode)
                                .setPositiveButton(android.R.string.ok, null)
                                .create()
                                .show();
                        return;
                    }
                }
                toast = Toast.makeText(UpdateActivity.this, resId, Toast.LENGTH_SHORT);
                break;
            // Also used for normal completion, since UpdateThread posts its success text through
            // this case, so all buttons come back either way.
            case MSG_UPDATE_ERROR:
                buttonOpen.setEnabled(true);
                buttonCheck.setEnabled(true);
                buttonUpdate.setEnabled(true);
                toast = Toast.makeText(UpdateActivity.this,
                        msg.obj.toString(), Toast.LENGTH_SHORT);
                break;
            case MSG_UPDATE_PROGRESS:
                int progress = msg.arg1;
                progressBar.setProgress(progress);

                // The last progress value is the count after the final sector, one more than
                // length / 2048; for 5000 bytes the third sector sends 3 > 2, which resets the UI
                // and drops the image, so a further Update click asks for a new check first.
                if (progress > firmwareBuffer.length / 2048) {
                    buttonOpen.setEnabled(true);
                    buttonUpdate.setEnabled(false);
                    buttonCheck.setEnabled(true);

                    ((TextView) findViewById(R.id.textViewInfo)).setText("");
                    firmwareBuffer = null;
                }
                return;
            default:
                return;
        }
        toast.show();
    }

    /**
     * Shared I/O for both workers over one of two channels: the USB serial port passed in, or,
     * when it is null, a Bluetooth socket opened in connect. bRun is volatile because cancel()
     * clears it from the UI thread while run() polls it.
     */
    private static class BaseThread extends Thread {
        final WeakReference<UpdateActivity> mActivity;
        final UsbSerialPort driver;
        final SocketConnection socketConnection = new SocketConnection();
        volatile boolean bRun = true;

        BaseThread(UpdateActivity activity, UsbSerialPort driver) {
            mActivity = new WeakReference<>(activity);
            this.driver = driver;
        }

        private boolean serialConnected() {
            return (driver != null);
        }

        /**
         * Called from the UI thread before join(); clears bRun, which the retry loops in run()
         * test, and closes the channel.
         */
        void cancel() {
            bRun = false;
            close();
        }

        /**
         * Closes serial port and socket; the catch also absorbs the NullPointerException
         * driver.close() raises when there is no serial port.
         */
        void close() {
            try {
                driver.close();
            } catch (Exception ignore) {
            }
            socketConnection.close();
        }

        /**
         * Serial: sets 8 data bits, 1 stop bit and no parity at the given baud. Otherwise connects
         * the socket to the Bluetooth address MainActivity returns for the activity, failing with
         * the device-selection prompt if the activity is gone or no address is set.
         */
        void connect(int baud) throws Exception {
            if (serialConnected()) {
                driver.setParameters(baud, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            } else {
                UpdateActivity activity = mActivity.get();
                if (activity == null) {
                    throw new Exception(getString(R.string.sel_device_prompt));
                }
                String address = MainActivity.getRemoteBluetoothAddress(activity);
                if (address == null) {
                    throw new Exception(getString(R.string.sel_device_prompt));
                }
                socketConnection.connectToBtSocket(address);
            }
        }

        /**
         * Resource strings for a thread that may outlive the activity; returns an empty string
         * once the activity is collected.
         */
        String getString(int resId) {
            Activity activity = mActivity.get();
            return (activity != null) ? activity.getString(resId) : "";
        }

        /**
         * Serial reads wait 200 ms first, then up to 2 s; returns -1 when neither channel is open,
         * which callers treat as failure.
         */
        protected int read(byte[] dest) throws IOException {
            if (driver != null) { // 有串口设备
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return driver.read(dest, 2000);
            }
            if (socketConnection.connected()) {
                return socketConnection.read(dest);
            }
            return -1;
        }

        /**
         * Returns one frame, header then function byte, length byte n, n payload bytes and a BCC
         * byte, i.e. header.length + 3 + n bytes, or null if none is found. The checksum is not
         * tested here but by the callers.
         */
        byte[] readResponse() throws IOException {
            if (driver != null) {
                // 串口
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] dest = new byte[4096];
                // Serial replies are taken from a single read of up to 4096 bytes; a frame not
                // wholly inside this read yields null and the caller retries.
                int len = driver.read(dest, 1000);
                if (len <= 0) {
                    return null;
                }
                baos.write(dest, 0, len);
                byte[] bytes = baos.toByteArray();
                int p = BaseActivity.Find(bytes, BaseActivity.header);
                // The function and length bytes plus one more must follow the header before the
                // length is read; e.g. a header at p with n = 4 needs p + header.length + 7 <=
                // bytes.length to be returned.
                if (p != -1 && p + BaseActivity.header.length + 3 <= bytes.length) {
                    int l = 0 + (bytes[p + BaseActivity.header.length + 1] & 0xFF);
                    dest = new byte[BaseActivity.header.length + 1 + 2 + l];
                    if (p + dest.length <= bytes.length) {
                        System.arraycopy(bytes, p, dest, 0, dest.length);
                        return dest;
                    }
                }
                return null;
            }
            // T通道
            int num = 0, p = 0;
            byte[] buffer = new byte[1];
            while (true) {
                int len = read(buffer);
                if (len < 0) {
                    return null; // 错误或结束
                }
                if (len == 1 && buffer[0] == BaseActivity.header[p]) {
                    if (++p >= BaseActivity.header.length) {
                        // 数据头已找到
                        break;
                    }
                } else {
                    p = 0;
                }
            }
            // 已找到数据头，接着读取剩下的两个字节
            byte[] temp = new byte[2];
            // Reads the function byte and the length byte.
            BaseActivity.readFully(socketConnection, temp);
            // 得到剩下的数据长度
            num += temp[1] & 0xFF; // &0xFF 的作用是将有符号字节转化为unsigned int，否则会是负数
            byte[] dest = new byte[BaseActivity.header.length + 1 + 2 + num];
            // 复制第一阶段数据
            System.arraycopy(BaseActivity.header, 0, dest, 0, BaseActivity.header.length);
            // 第二阶段数据
            System.arraycopy(temp, 0, dest, BaseActivity.header.length, 2);
            // 第三阶段数据（读取数据）
            temp = new byte[Math.min(num + 1, dest.length - BaseActivity.header.length - 2)]; // +1是为了包含BCC
            BaseActivity.readFully(socketConnection, temp);
            System.arraycopy(temp, 0, dest, BaseActivity.header.length + 2, temp.length);
            return dest;
        }

        /**
         * Returns the count written, or -1 with no channel; callers compare it with the array
         * length to detect failure.
         */
        int write(byte[] src) throws IOException {
            if (driver != null) {
                return driver.write(src, 2000);
            }
            if (socketConnection.connected()) {
                return socketConnection.write(src);
            }
            return -1;
        }
    }

    /**
     * Reads the device's model and version, then asks the server for the newest version and
     * downloads it when newer. The constructor runs on the UI thread and disables all three
     * buttons; unless run() returns early because bRun was cleared, it ends by posting
     * MSG_CHECK_SUCCESS or MSG_UPDATE_ERROR while the activity still exists.
     */
    private static class CheckThread extends BaseThread {
        private String model = "";
        private int verMajor = 0;
        private int verMinor = 0;

        CheckThread(UpdateActivity activity) {
            this(activity, null);
        }

        CheckThread(UpdateActivity activity, UsbSerialPort driver) {
            super(activity, driver);

            activity.buttonOpen.setEnabled(false);
            activity.buttonUpdate.setEnabled(false);
            activity.buttonCheck.setEnabled(false);
        }

        /**
         * The text travels as msg.obj and is shown as a toast by the MSG_UPDATE_ERROR case.
         */
        private void sendErrorMsg(String error) {
            UpdateActivity activity = mActivity.get();
            if (activity != null) {
                Message msg = new Message();
                msg.what = MSG_UPDATE_ERROR;
                msg.obj = error;
                activity.myHandler.sendMessage(msg);
            }
        }

        @Override
        public void run() {
            // -1 marks a version not yet read, tested after the query loop.
            verMajor = -1;
            verMinor = -1;
            model = "";
            boolean bUpdateMode = false;
            try {
                connect(115200);
                // 得到实际Major和Minor
                for (int i = 0; i < 10; ++i) {
                    byte[] buffer = mActivity.get().getVersionFuncCode();
                    if (write(buffer) != buffer.length) {
                        throw new Exception(getString(R.string.update_e_mode));
                    }
                    buffer = readResponse();
                    // The left operand of == is read before BCC runs, which matters because BCC
                    // zeroes the array's last byte in place; the stored checksum is thus compared
                    // with the XOR of all earlier bytes.
                    if (buffer != null
                            && BaseActivity.arrayEquals(BaseActivity.header, BaseActivity.header.length,
                                    buffer, BaseActivity.header.length)
                            && buffer[buffer.length - 1] == UpdateActivity.BCC(buffer)) {
                        bUpdateMode = buffer[BaseActivity.header.length] == mActivity.get().getVersionFuncByte();
                        // The length byte counts major, minor and model bytes, so l is the model
                        // length; e.g. length 6 gives major, minor and a 4-character model. A
                        // length of exactly 2 means no model and raises the receiver-not-open
                        // error.
                        int l = (buffer[BaseActivity.header.length + 1] & 0xFF) - 2;
                        if (l == 0) {
                            throw new Exception("接收机没打开");
                        }
                        verMajor = buffer[BaseActivity.header.length + 2] & 0xFF;
                        verMinor = buffer[BaseActivity.header.length + 3] & 0xFF;
                        StringBuilder sb = new StringBuilder(l * 2);
                        for (int j = 0; j < l; ++j) {
                            sb.append((char) buffer[BaseActivity.header.length + 4 + j]);
                        }
                        model = sb.toString();
                        break;
                    } else {
                        sleep(200);
                        if (!bRun) {
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                sendErrorMsg(e.getMessage());
                return;
            } finally {
                // The channel is closed on every exit from the try, before any network step.
                close();
            }
            if (!bRun) {
                return;
            }
            // 拿在线版本号
            if (TextUtils.isEmpty(model) || verMajor == -1 || verMinor == -1) {
                sendErrorMsg(getString(R.string.update_e_get_info));
                return;
            }
            // 5 s connect and read timeouts; any HTTP failure only leaves ret empty, which later
            // fails parsing and yields the online-firmware error.
            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 5000);
            HttpConnectionParams.setSoTimeout(params, 5000);
            HttpClient httpclient = new DefaultHttpClient(params);
            // The description file is named after the lower-cased model; its body is decoded as
            // GBK and trimmed.
            HttpGet httpGet = new HttpGet("https://firmware.example/download/" + model.toLowerCase() + "-update.txt");
            String ret = "";
            try {
                HttpResponse httpRES = httpclient.execute(httpGet);
                if (httpRES.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity httpEntity = httpRES.getEntity();
                    if (httpEntity != null) {
                        try (InputStream inputStream = httpEntity.getContent()) {
                            ret = IOUtils.toString(inputStream, "GBK").trim();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!bRun) {
                return;
            }
            byte[] buffer = null;
            try {
                // 获取在线固件信息
                String[] onlineInf = ret.split(System.getProperty("line.separator"));
                String onlineFilename = onlineInf[0].replace(".bin", "").trim();
                String[] filen = onlineFilename.split("-");
                String[] vers = filen[1].split("\\.");
                int onlineMajor = Integer.parseInt(vers[0].trim());
                int onlineMinor = Integer.parseInt(vers[1].trim());
                StringBuilder sb = new StringBuilder(256);
                for (int i = 1; i < onlineInf.length; i++) {
                    sb.append(onlineInf[i]);
                    sb.append(System.getProperty("line.separator"));
                }
                String updateInfo = sb.toString();

                // Newer means a larger major, or the same major and a larger minor: device 1.3
                // against online 1.4 downloads, 2.0 against 1.9 does not. When not newer, buffer
                // stays null and the success message reports that no update is needed.
                if (onlineMajor > verMajor || (onlineMajor == verMajor && onlineMinor > verMinor)) {
                    // 提取最新版固件
                    httpclient = new DefaultHttpClient(params);
                    // The image is fetched by the first line's file name from the same server
                    // directory.
                    httpGet = new HttpGet("https://firmware.example/download/" + onlineInf[0].trim());
                    try {
                        HttpResponse httpResponse = httpclient.execute(httpGet);
                        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            HttpEntity httpEntity = httpResponse.getEntity();
                            if (httpEntity != null) {
                                try (InputStream inputStream = httpEntity.getContent()) {
                                    buffer = IOUtils.toByteArray(inputStream);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (buffer == null) {
                        sendErrorMsg(getString(R.string.update_e_online_firmware));
                        return;
                    }
                }

                UpdateActivity activity = mActivity.get();
                if (activity != null) {
                    // Written from this worker thread; the UI reads it when handling the message
                    // posted right after.
                    activity.firmwareBuffer = buffer;
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putInt("major", verMajor);
                    data.putInt("minor", verMinor);
                    data.putString("model", model);
                    data.putInt("onlineMajor", onlineMajor);
                    data.putInt("onlineMinor", onlineMinor);
                    data.putString("updateInfo", updateInfo);
                    data.putBoolean("updateMode", bUpdateMode);
                    msg.setData(data);
                    msg.what = MSG_CHECK_SUCCESS;
                    activity.myHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendErrorMsg(getString(R.string.update_e_online_firmware));
            }
        }
    }

    /**
     * Flashes a copy of firmwareBuffer: puts the device into update mode, confirms it answers the
     * version query, sends a start frame, then serves the device's one-byte requests until it
     * reports completion, fails or is cancelled.
     */
    private static class UpdateThread extends BaseThread {
        private final int fileLength;
        private final byte[] fileBuffer;
        /**
         * Read by onBackPressed on the UI thread to decide whether leaving needs confirmation.
         */
        private volatile boolean bUpdating = false;
        /**
         * Number of sectors sent so far, which is also the index of the next sector to send.
         */
        private int count = 0;

        boolean isbUpdating() {
            return bUpdating;
        }

        UpdateThread(UpdateActivity activity) {
            this(activity, null);
        }

        UpdateThread(UpdateActivity activity, UsbSerialPort driver) {
            super(activity, driver);

            fileLength = activity.firmwareBuffer.length;
            // Copies the image into a zero-padded buffer two sectors longer than its whole
            // sectors, e.g. 5000 bytes gives (2 + 2) * 2048 = 8192, so sector reads up to index
            // fileLength / 2048 + 1 stay inside it. The UI sets firmwareBuffer to null after the
            // last sector, so the thread works from this copy.
            fileBuffer = new byte[(fileLength / 2048 + 2) * 2048];
            System.arraycopy(activity.firmwareBuffer, 0, fileBuffer, 0, fileLength);

            activity.buttonOpen.setEnabled(false);
            activity.buttonUpdate.setEnabled(false);
            activity.buttonCheck.setEnabled(false);
        }

        @Override
        public void run() {
            bUpdating = true;
            // Default error text for channel failures and repeated read failures.
            String failMsg = getString(R.string.update_e_mode);
            try {
                connect(115200);
                // Receiver: up to 10 attempts to send the update-mode command until a valid reply
                // whose first payload byte is 'O'; any other valid reply aborts. Transmitter: the
                // reboot command is sent once without waiting for a reply.
                if (mActivity.get().bReceiver) { // 升级通道选择为《接收机》
                    // 在接收机上发送一条指令，使其处于升级模型
                    for (int i = 0; i < 10 && bRun; ++i) {
                        byte[] buffer = mActivity.get().getUpdateReceiverCode();
                        if (write(buffer) != buffer.length) {
                            throw new Exception(failMsg);
                        }
                        buffer = readResponse();
                        if (buffer != null
                                && BaseActivity.arrayEquals(BaseActivity.header, BaseActivity.header.length,
                                        buffer, BaseActivity.header.length)
                                && buffer[buffer.length - 1] == UpdateActivity.BCC(buffer)) {
                            if (buffer[BaseActivity.header.length + 2] == 'O') {
                                // 回复OK，表示接收机已切换到升级模式
                                break;
                            }
                            throw new Exception("接收机没打开");
                        } else {
                            sleep(200);
                        }
                    }
                } else { // 升级通道选择为《图传》
                    byte[] buffer = mActivity.get().getRebootTxCode();
                    if (write(buffer) != buffer.length) {
                        throw new Exception(failMsg);
                    }
                }
                // Gives the device time to restart into update mode before it is queried again.
                sleep(2000); // 等待设备重启
                // 发送查询新版固件信息的指令
                for (int i = 0; i < 10 && bRun; ++i) {
                    byte[] temp = mActivity.get().getVersionFuncCode();
                    if (write(temp) != temp.length) {
                        throw new Exception(failMsg);
                    }
                    temp = readResponse();
                    if (temp != null
                            && BaseActivity.arrayEquals(BaseActivity.header, BaseActivity.header.length,
                                    temp, BaseActivity.header.length)
                            && temp[temp.length - 1] == UpdateActivity.BCC(temp)) {
                        if (temp[BaseActivity.header.length] != mActivity.get().getVersionFuncByte()) {
                            throw new Exception(getString(R.string.update_e_mode_2));
                        }
                        int l = (temp[BaseActivity.header.length + 1] & 0xFF) - 2;
                        if (l == 0) {
                            throw new Exception("接收机没打开");
                        }
                        // 开始与接收机通信
                        temp = new byte[4];
                        temp[0] = 0x5F;
                        temp[1] = 0x00; // space
                        temp[2] = 0x00; // space
                        temp[3] = (byte) 0xF5;
                        if (write(temp) != temp.length) {
                            throw new Exception(getString(R.string.update_e_send_cmd));
                        }
                        break;
                    } else {
                        sleep(200);
                    }
                }
                byte[] buffer = new byte[1];
                byte[] temp;
                // 连续读取失败的次数，每次成功读取后清零
                int errorCount = 0;
                // Device-driven loop in which each byte read is a command. More than 10
                // consecutive reads that do not return exactly one byte abort; any good byte
                // resets the counter, and unknown bytes are ignored.
                while (bRun) {
                    int len = read(buffer);
                    Log.w("USB Serial", "Read " + (buffer[0] & 0xFF) + " bytes.");
                    if (len != 1) {
                        ++errorCount;
                        if (errorCount > 10) {
                            throw new Exception(failMsg);
                        }
                        continue;
                    }
                    errorCount = 0;
                    switch (buffer[0]) {
                        // Completion is signalled by throwing with the success text, so the catch
                        // posts it and finally closes the channel.
                        case (byte) 0xAA: // 升级完毕
                            throw new Exception(getString(R.string.update_ok));
                        case (byte) 0xC5: // 发送下一扇区，从0开始
                            // Sector frame: 2048 data bytes plus their XOR; BCC zeroes index 2048
                            // before summing, so only the data bytes count. Progress is reported
                            // as the new count.
                            temp = new byte[2049];
                            System.arraycopy(fileBuffer, count * 2048, temp, 0, 2048);
                            temp[2048] = UpdateActivity.BCC(temp);
                            write(temp);
                            ++count;
                            UpdateActivity activity = mActivity.get();
                            if (activity != null) {
                                Message msg = new Message();
                                msg.what = MSG_UPDATE_PROGRESS;
                                msg.arg1 = count;
                                activity.myHandler.sendMessage(msg);
                            }
                            break;
                        case (byte) 0xE5: // start
                            // Start reply: '^', length high and low bytes, whole-sector count,
                            // then 0xE5; e.g. 5000 bytes gives 19, 136 and 2. The byte casts keep
                            // only the low eight bits of each value.
                            int sectorCount = fileLength / 2048;
                            temp = new byte[5];
                            temp[0] = 94; //'^';
                            temp[1] = (byte) (fileLength / 256); // H
                            temp[2] = (byte) (fileLength % 256); // L
                            temp[3] = (byte) sectorCount;
                            temp[4] = (byte) 0xE5;
                            write(temp);
                            break;
                        case (byte) 0x55: // 重发上一扇区
                            temp = new byte[2049];
                            // Resends the sector at count - 1, the last one sent, without
                            // advancing count or progress.
                            System.arraycopy(fileBuffer, (count - 1) * 2048, temp, 0, 2048);
                            temp[2048] = UpdateActivity.BCC(temp);
                            write(temp);
                            break;
                    }
                }
            } catch (Exception e) {
                UpdateActivity activity = mActivity.get();
                if (activity != null) {
                    Message msg = new Message();
                    msg.what = MSG_UPDATE_ERROR;
                    // Reports success instead of the exception text once count reaches
                    // fileBuffer.length / 2048 - 1, which equals fileLength / 2048 + 1; for 5000
                    // bytes that is 4 - 1 = 3 sectors sent.
                    msg.obj = (count < (fileBuffer.length / 2048 - 1))
                            ? e.getMessage()
                            : getString(R.string.update_ok);
                    activity.myHandler.sendMessage(msg);
                }
            } finally {
                close();
                // Cleared only after the channel is closed, so onBackPressed asks for confirmation
                // until then.
                bUpdating = false;
            }
        }
    }

    /**
     * XOR checksum over every byte but the last, which it first overwrites with 0; callers reserve
     * the last byte for the result. E.g. {0x01, 0x02, 0x04, x} returns 0x07 and leaves the array
     * as {0x01, 0x02, 0x04, 0}.
     */
    public static byte BCC(byte[] array) {
        int sum = 0;
        array[array.length - 1] = 0;
        for (byte aByte : array) {
            sum = sum ^ aByte;
        }
        return (byte) sum;
    }

    // 重启电传
    private byte[] getRebootTxCode() {
        // Frame body after the header: function byte, length 4, four payload bytes, then the BCC
        // slot.
        byte[] temp1 = new byte[7];
        temp1[0] = (byte) 0xA0;
        temp1[1] = 4;
        temp1[2] = (byte) 0xAA;
        temp1[3] = (byte) 0xBB;
        temp1[4] = (byte) 0xCC;
        temp1[5] = (byte) 0xDD;
        temp1[6] = 0;

        // Prepends the header, and the checksum covers header and body; the other two command
        // builders follow the same steps.
        byte[] temp2 = new byte[BaseActivity.header.length + temp1.length];
        System.arraycopy(BaseActivity.header, 0, temp2, 0, BaseActivity.header.length);
        System.arraycopy(temp1, 0, temp2, BaseActivity.header.length, temp1.length);
        temp2[temp2.length - 1] = UpdateActivity.BCC(temp2);
        return temp2;
    }

    // 将接收机置为升级模式
    private byte[] getUpdateReceiverCode() {
        // Frame body: function byte, length 2, two payload bytes, then the BCC slot.
        byte[] temp1 = new byte[5];
        temp1[0] = (byte) 0xC2;
        temp1[1] = 2;
        temp1[2] = (byte) 0xAB;
        temp1[3] = (byte) 0xCD;
        temp1[4] = 0;

        byte[] temp2 = new byte[BaseActivity.header.length + temp1.length];
        System.arraycopy(BaseActivity.header, 0, temp2, 0, BaseActivity.header.length);
        System.arraycopy(temp1, 0, temp2, BaseActivity.header.length, temp1.length);
        temp2[temp2.length - 1] = UpdateActivity.BCC(temp2);
        return temp2;
    }

    // 获取版本信息指令,
    // 这里只需要获取版本号和下载网址Key
    private byte[] getVersionFuncCode() {
        // Frame body: this channel's version function byte, length 2, two payload bytes, then the
        // BCC slot; CheckThread and UpdateThread parse the replies.
        byte[] temp1 = new byte[5];
        temp1[0] = UpdateActivity.this.getVersionFuncByte();
        temp1[1] = 2;
        temp1[2] = 0x52;
        temp1[3] = 0x01;
        temp1[4] = 0x00;
        byte[] temp2 = new byte[BaseActivity.header.length + temp1.length];
        System.arraycopy(BaseActivity.header, 0, temp2, 0, BaseActivity.header.length);
        System.arraycopy(temp1, 0, temp2, BaseActivity.header.length, temp1.length);
        temp2[temp2.length - 1] = UpdateActivity.BCC(temp2);
        return temp2;
    }

    private byte getVersionFuncByte() {
        // Replies to the version query echo this byte; UpdateThread requires the echo, while
        // CheckThread records it as updateMode.
        return bReceiver ? (byte) 0xC1 : (byte) 0xA1;
    }

    /**
     * For content URIs the provider's display name is used; otherwise, or when the query yields
     * nothing, the last path segment, e.g. a path ending in /fw/name-1.4.bin gives name-1.4.bin.
     */
    private String getFileName(Uri uri) {
        String result = null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns without touching the current image.
        if (resultCode != RESULT_OK) { // 操作是否成功
            return;
        }
        switch (requestCode) {
            case REQUEST_FILE_CONTENT:
                progressBar.setProgress(0);
                Uri uri = data.getData();
                if (uri == null) {
                    return;
                }
                ContentResolver cr = this.getContentResolver();
                try { // 获取内容
                    try (InputStream inputStream = cr.openInputStream(uri)) {
                        // Reads the whole chosen file into memory as the image, replacing any
                        // downloaded one; a read failure clears it and shows an error toast.
                        firmwareBuffer = IOUtils.toByteArray(inputStream);
                    }
                    // Same step count as for a downloaded image, length / 2048 + 1.
                    progressBar.setMax(firmwareBuffer.length / 2048 + 1);
                    String fileName = getFileName(uri);
                    buttonOpen.setText(fileName);
                    buttonUpdate.setEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(UpdateActivity.this, R.string.firmware_e_open, Toast.LENGTH_SHORT).show();
                    firmwareBuffer = null;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // Without the extra the activity updates the transmitter.
        if (intent.hasExtra(Extra_UPDATE_RECEIVER)) {
            bReceiver = intent.getBooleanExtra(Extra_UPDATE_RECEIVER, false);
        }
        setTitle(bReceiver ? R.string.update_receiver : R.string.update_transmitter);
        // Created here on the UI thread, so worker messages are handled there.
        myHandler = new MyHandler(UpdateActivity.this);

        TextView textViewPrompt = findViewById(R.id.textViewPrompt);
        textViewPrompt.setText(bReceiver ? getString(R.string.update_receiver_prompt)
                : Html.fromHtml(getString(R.string.update_prompt)));

        progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(0);

        buttonOpen = findViewById(R.id.buttonOpen);
        buttonOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                startActivityForResult(intent, REQUEST_FILE_CONTENT);
            }
        });
        buttonUpdate = findViewById(R.id.buttonUpdate);
        buttonUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires an image from a check or from the file picker.
                if (firmwareBuffer == null) {
                    Toast.makeText(UpdateActivity.this, R.string.check_update_first, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A previous update thread is cancelled and joined on the UI thread before a new
                // one is made.
                if (updateThread != null) {
                    updateThread.cancel();
                    try {
                        updateThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Connection type 0 uses USB serial; other types leave the driver null so the
                // thread connects over Bluetooth. A null port means no device or a pending
                // permission request, in which case broadcastReceiver starts the thread once
                // access is granted.
                if (MainActivity.getConnectionType(UpdateActivity.this) == 0) {
                    UsbSerialPort driver = openSerialPort(REQUEST_USB_UPDATE);
                    if (driver == null) {
                        return;
                    }
                    updateThread = new UpdateThread(UpdateActivity.this, driver);
                } else {
                    updateThread = new UpdateThread(UpdateActivity.this);
                }
                updateThread.start();
            }
        });
        // Stays disabled until an image exists.
        buttonUpdate.setEnabled(false);

        buttonCheck = findViewById(R.id.buttonCheck);
        buttonCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same cancel, join and restart sequence as Update, with REQUEST_USB_CHECK carried
                // in any permission request.
                if (checkThread != null) {
                    checkThread.cancel();
                    try {
                        checkThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (MainActivity.getConnectionType(UpdateActivity.this) == 0) {
                    UsbSerialPort driver = openSerialPort(REQUEST_USB_CHECK);
                    if (driver == null) {
                        return;
                    }
                    checkThread = new CheckThread(UpdateActivity.this, driver);
                } else {
                    checkThread = new CheckThread(UpdateActivity.this);
                }
                checkThread.start();
            }
        });

        LinearLayout layoutButtons = findViewById(R.id.layoutButtons);
        // Buttons form a row in landscape and a column otherwise; onConfigurationChanged repeats
        // this on rotation.
        int ori = getResources().getConfiguration().orientation;
        layoutButtons.setOrientation(ori == Configuration.ORIENTATION_LANDSCAPE
                ? LinearLayout.HORIZONTAL
                : LinearLayout.VERTICAL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both workers are cancelled and joined so no thread keeps using the channel after the
        // activity ends.
        BaseThread thread = updateThread;
        if (thread != null) {
            thread.cancel();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        thread = checkThread;
        if (thread != null) {
            thread.cancel();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LinearLayout layoutButtons = findViewById(R.id.layoutButtons);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutButtons.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            layoutButtons.setOrientation(LinearLayout.VERTICAL);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // While flashing, leaving needs confirmation; finishing leads to onDestroy, which cancels
        // the update.
        if (updateThread != null && updateThread.isbUpdating()) {
            new AlertDialog.Builder(UpdateActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.update_exit_prompt)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .create()
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is ignored.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException ignore) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so a permission result
        // delivered while paused is not received.
        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Uses the first matched driver and its first port. Returns null with a toast when no device
     * is found, or after requesting USB permission when the device cannot be opened yet;
     * requestCode travels in the PendingIntent for broadcastReceiver.
     */
    private UsbSerialPort openSerialPort(int requestCode) {
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> availableDrivers = getUsbSerialProber().findAllDrivers(manager);
        if (availableDrivers.isEmpty()) {
            Toast.makeText(this, R.string.update_connect_phone_prompt, Toast.LENGTH_SHORT).show();
            return null;
        }
        UsbSerialDriver driver = availableDrivers.get(0);
        UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
        if (connection == null) {
            Intent intent = new Intent(ACTION_USB_PERMISSION);
            intent.putExtra("requestCode", requestCode);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // the latest requestCode is delivered.
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(UpdateActivity.this,
                            0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            manager.requestPermission(driver.getDevice(), pendingIntent);
            return null;
        }

        UsbSerialPort port = driver.getPorts().get(0); // Most devices have just one port (port 0)
        UsbSerialPort result = null;
        try {
            port.open(connection);
            result = port;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * On a granted permission it probes the device again, opens its first port and starts the
     * thread that requestCode names; denied results, a missing device, a failed open or an unknown
     * code start nothing.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (usbDevice == null) {
                        return;
                    }
                    UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbSerialDriver driver = getUsbSerialProber().probeDevice(usbDevice);
                    UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
                    if (connection == null) {
                        return;
                    }
                    try {
                        UsbSerialPort serialPort = driver.getPorts().get(0); // Most devices have just one port (port 0)
                        serialPort.open(connection);

                        int requestCode = intent.getIntExtra("requestCode", 0);
                        BaseThread thread;
                        switch (requestCode) {
                            case REQUEST_USB_CHECK:
                                checkThread = new CheckThread(UpdateActivity.this, serialPort);
                                thread = checkThread;
                                break;
                            case REQUEST_USB_UPDATE:
                                updateThread = new UpdateThread(UpdateActivity.this, serialPort);
                                thread = updateThread;
                                break;
                            default:
                                return;
                        }
                        thread.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * The default probe table plus four vendor and product ID pairs handled as CDC ACM devices; a
     * new table and prober are built on each call.
     */
    public static UsbSerialProber getUsbSerialProber() { // 默认探测表加上额外的CDC ACM设备
        ProbeTable customTable = UsbSerialProber.getDefaultProbeTable();
        customTable.addProduct(0x2341, 0x0010, CdcAcmSerialDriver.class);
        customTable.addProduct(0x26AC, 0x0010, CdcAcmSerialDriver.class);
        customTable.addProduct(0x26AC, 0x0011, CdcAcmSerialDriver.class);
        customTable.addProduct(0x0483, 0x5740, CdcAcmSerialDriver.class);
        return new UsbSerialProber(customTable);
    }
}

/*
 * Base for screens that talk to a device over either a USB serial port or a Bluetooth socket,
 * chosen once in onCreate from MainActivity.getConnectionType. connectDevice opens the chosen
 * link. For USB it may first go through a permission request, whose broadcast completes the open.
 * For Bluetooth it connects on singleThreadPool and reports back through MyHandler. On success
 * both paths call the subclass hook onSerialConnected, and on failure they close the screen. read
 * and write hide the link type: read returns one frame made of header, two bytes, a payload sized
 * by the second of those bytes, and a check byte.
 */
package com.galbedex.devicehelper;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Start marker of every frame; both readers locate frames by it, and requests are built by
     * prefixing it. It is 15 bytes long, so a frame is 15 + 2 + payload + 1 bytes.
     */
    public final static byte[] header = "fengyingdianzi:".getBytes();
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final IntentFilter intentFilter = new IntentFilter(BaseActivity.ACTION_USB_PERMISSION);
    /**
     * Reserved code: MyHandler consumes it and never passes it to handleMessage, so subclass
     * message codes must use other values.
     */
    private static final int MSG_CONNECTING_FINISH = 255;
    /**
     * One worker thread, so the Bluetooth connect and subclass read tasks run one at a time in the
     * order they were submitted.
     */
    protected final  ExecutorService singleThreadPool = Executors.newSingleThreadExecutor();
    /**
     * Set in onCreate; it selects the link in connectDevice, connected, read, write and the
     * receiver registration in onStart and onStop.
     */
    private boolean isUsbSerialConnection=true;
    protected final SocketConnection socketConnection = new SocketConnection();
    /**
     * Non-null once a USB port has been opened; connected() uses it as the USB connection state.
     */
    protected UsbSerialPort serialPort;
    /**
     * Broadcast sent with the user's USB permission answer; broadcastReceiver picks it up and
     * completes the open.
     */
    private PendingIntent usbPermissionIntent;
    private MyHandler myHandler;
    private ProgressDialog progressDialog;

    /**
     * Zeroes bs[len - 1], then XORs every byte of the whole array, not just the first len, and
     * changes the array in place. When the bytes after len are already zero, as in read's
     * 4096-byte chunk, the result is the XOR of the first len - 1 bytes. Example: {0x01, 0x03,
     * 0x07} with len 3 becomes {0x01, 0x03, 0x00} and gives 0x02.
     */
    public static byte BCC(byte[] bs, int len) {
        bs[len - 1] = 0;
        int check = 0;
        for (byte b : bs) {
            check ^= b;
        }
        return (byte) check;
    }

    /**
     * Returns the first index where find begins in source, or -1. Only start indices below
     * source.length - find.length are tried. find must hold at least one byte, since find[0] is
     * read first.
     */
    public static int Find(byte[] source, byte[] find) {
        for (int i = 0; i < source.length - find.length; i++) {
            if (source[i] == find[0]) {
                int j;
                for (j = 1; j < find.length; j++) {
                    if (source[i + j] != find[j]) {
                        break;
                    }
                }
                // j reaches find.length only when the inner loop never broke, meaning every byte
                // of find matched.
                if (j == find.length) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * True only when both lengths agree, neither array is null, each array holds at least its
     * length, and the first len1 bytes match. A length of 0 with two non-null arrays gives true.
     */
    public static boolean arrayEquals(byte[] b1, int len1, byte[] b2, int len2) {
        if (len1 != len2) {
            return false;
        }
        if (b1 == null || b2 == null) {
            return false;
        }
        if (b1.length < len1 || b2.length < len2) {
            return false;
        }
        for (int i = 0; i < len1; i++) {
            if (b1[i] != b2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bluetooth frame reader. It scans byte by byte for the header, then copies header, two length
     * bytes and payload into buffer and returns the number of bytes placed. If the stream ends
     * before a full header, it returns the negative read result.
     */
    protected static int btRead(SocketConnection btSocket, byte[] buffer) throws IOException {
        byte[] cache = new byte[1];
        int len;
        int posHead = 0;
        while (true) {
            len = btSocket.read(cache);
            if (len < 0) {
                break;
            }
            if (len == 1) {
                // A mismatch drops the partial match; the mismatching byte itself is not retried
                // as the first header byte.
                if (cache[0] != header[posHead]) {
                    posHead = 0;
                } else {
                    posHead++;
                    if (posHead >= header.length) {
                        System.arraycopy(header, 0, buffer, 0, header.length);
                        byte[] len_arr = new byte[2];
                        readFully(btSocket, len_arr);
                        System.arraycopy(len_arr, 0, buffer, header.length, 2);
                        // The second length byte plus one covers payload and check byte, capped to
                        // the room left in buffer. For the reply bytes 0xA5, 0x02 this is 3, so 15
                        // + 2 + 3 = 20 bytes are returned.
                        int read_len = Math.min((len_arr[1] & 0xff) + 1, buffer.length - header.length - 2);
                        byte[] temp = new byte[read_len];
                        // The link may hand the frame on in pieces, so this reads until all
                        // read_len bytes are in; a stream that ends first gives a short count.
                        len = readFully(btSocket, temp);
                        System.arraycopy(temp, 0, buffer, header.length + 2, read_len);
                        return len + header.length + 2;
                    }
                }
            } else {
                // A read of zero bytes also resets the partial header match.
                posHead = 0;
            }
        }
        return len;
    }

    /** Reads until buffer is full or the stream ends, and returns the count read. */
    static int readFully(SocketConnection btSocket, byte[] buffer) throws IOException {
        int count = 0;
        while (count < buffer.length) {
            byte[] part = new byte[buffer.length - count];
            // Each pass reads into a fresh array sized to the bytes still missing, then copies
            // what arrived into place; a read of 0 simply loops again.
            int len = btSocket.read(part);
            if (len < 0) {
                break;
            }
            System.arraycopy(part, 0, buffer, count, len);
            count += len;
        }
        return count;
    }

    /**
     * Opens the first port of the first USB serial driver found, at 115200 baud, 8 data bits, 1
     * stop bit, no parity. If no driver is found, or opening the port fails, the screen closes.
     */
    private void connectSerialDevice(){
        //关闭串口
        try {
            // Errors while closing the previous port are ignored so the driver search still runs.
            if (serialPort != null) {
                serialPort.close();
            }
        } catch (Exception ignore) {
        }
        //搜索串口
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> availableDrivers = UpdateActivity.getUsbSerialProber().findAllDrivers(manager);
        if (availableDrivers.isEmpty()) {
            Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        UsbSerialDriver driver = availableDrivers.get(0);
        UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
        // A null connection means permission is missing. Only the request is sent here, and
        // broadcastReceiver finishes the job when the answer arrives.
        if (connection == null) {
            manager.requestPermission(driver.getDevice(), usbPermissionIntent);
            return;
        }
        UsbSerialPort port = driver.getPorts().get(0);
        try {
            port.open(connection);
            // Assigned right after open so connected(), read and write see the port.
            serialPort = port;
            serialPort.setParameters(115200, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            Toast.makeText(this, R.string.connected, Toast.LENGTH_SHORT).show();
            onSerialConnected();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Connects to the Bluetooth address chosen in MainActivity on singleThreadPool behind a
     * progress dialog. If no address is chosen, the screen closes at once.
     */
    private void connectSocketDevice(){
        //获取蓝牙地址
        final String btAddress = MainActivity.getRemoteBluetoothAddress(this);
        if (btAddress == null) {
            Toast.makeText(this, R.string.sel_device_prompt, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.bt_connecting));
        // The dialog is not cancelable, so it stays until MyHandler dismisses it on
        // MSG_CONNECTING_FINISH, or onDestroy does.
        progressDialog.setCancelable(false);
        progressDialog.show();
        //建立蓝牙连接
        singleThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    socketConnection.connectToBtSocket(btAddress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted whether or not connecting threw; MyHandler judges success by asking
                // socketConnection.connected().
                Message message = new Message();
                message.what = MSG_CONNECTING_FINISH;
                sendMessage(message);
            }
        });
    }

    protected void closeBt() {
        socketConnection.close();
    }

    protected void connectDevice() {
        if (isUsbSerialConnection) {
            connectSerialDevice();
        }else {
            connectSocketDevice();
        }
    }

    /**
     * For USB, a non-null port counts as connected.
     */
    protected boolean connected() {
        if (isUsbSerialConnection) {
            return serialPort != null;
        } else {
            return socketConnection.connected();
        }
    }

    /**
     * Receives every message passed to sendMessage except MSG_CONNECTING_FINISH, on the thread
     * that created MyHandler in onCreate.
     */
    protected abstract void handleMessage(Message message);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Connection type 0 selects USB serial and any other value selects Bluetooth. This must
        // run before connectDevice, which subclasses call from their own onCreate after
        // super.onCreate.
        isUsbSerialConnection = MainActivity.getConnectionType(this)==0;
        myHandler = new MyHandler(this);
        // The intent's action matches intentFilter, so the permission answer reaches
        // broadcastReceiver.
        usbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_base, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed here in case the screen ends while a Bluetooth connect is still
        // showing it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        try {
            if (serialPort != null) {
                serialPort.close();
            }
        } catch (Exception ignore) {
        }
        socketConnection.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.item_connect:
                connectDevice();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called on the UI thread once a link is up, from connectSerialDevice, broadcastReceiver or
     * MyHandler.
     */
    protected abstract void onSerialConnected();

    @Override
    protected void onStart() {
        super.onStart();
        // The permission receiver is registered only in USB mode, and only between onStart and
        // onStop.
        if (isUsbSerialConnection) {
            registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isUsbSerialConnection) {
            try {
                // Unregistering a receiver that was never registered throws
                // IllegalArgumentException, which is ignored here.
                unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException ignore) {
            }
        }
    }

    /**
     * Copies one whole frame into buffer and returns its size. It returns -1 when there is no
     * port, no header, a truncated frame, or a frame larger than buffer. Bluetooth goes through
     * btRead instead.
     */
    protected int read(byte[] buffer) throws IOException {
        if (isUsbSerialConnection) {
            if (serialPort == null) {
                return -1;
            }
            final ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
            // Up to 10 reads, each waiting at most 100 ms, gather bytes, so a USB read gives up
            // after roughly one second without a closing check byte.
            for (int i = 0; i < 10; i++) {
                byte[] temp = new byte[4096];
                int len=serialPort.read(temp, 100);
                if(len > 0)
                {
                    arrayOutputStream.write(temp, 0, len);
                    // Stops early when a chunk ends in its own XOR check byte. Java reads the left
                    // side before BCC zeroes temp[len - 1], and the chunk was already copied to
                    // the stream, so the stored frame keeps that byte. Only the current chunk is
                    // checked, not earlier ones.
                    if (temp[len - 1] == BCC(temp, len)) {
                        break;
                    }
                }
            }
            byte[] arr = arrayOutputStream.toByteArray();
            int pos = Find(arr, header);
            if (pos == -1 || pos + header.length + 3 > arr.length) {
                return -1;
            }
            // The length byte is the second byte after the header. The frame is header, two bytes,
            // len payload bytes and one check byte, so len 2 gives 15 + 2 + 2 + 1 = 20 bytes, the
            // same as btRead.
            int len = (arr[pos + header.length + 1]) & 0xff;
            // Rejects a frame that would overflow buffer or that runs past the bytes received.
            if (len + header.length + 3 > buffer.length || pos + len + header.length + 3 > arr.length) {
                return -1;
            }
            System.arraycopy(arr, pos, buffer, 0, len + header.length + 3);
            return len + header.length + 3;
        }else {
            return btRead(socketConnection, buffer);
        }
    }

    /**
     * The message is dropped if onCreate has not yet created the handler.
     */
    protected void sendMessage(Message message) {
        if (myHandler != null) {
            myHandler.sendMessage(message);
        }
    }

    /**
     * USB writes wait up to 2000 ms. With no port open it returns -1, which callers compare
     * against the request length.
     */
    protected int write(byte[] request) throws IOException {
        if (isUsbSerialConnection) {
            if (serialPort == null) {
                return -1;
            }
            return serialPort.write(request, 2000);
        }else {
            return socketConnection.write(request);
        }
    }

    /**
     * Holds the activity weakly so a queued message does not keep a destroyed screen alive;
     * messages arriving after it is collected are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<BaseActivity> mActivity;

        MyHandler(BaseActivity baseActivity) {
            this.mActivity = new WeakReference<>(baseActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseActivity activity = mActivity.get();
            if (activity != null) {
                // Ends the Bluetooth connect. The dialog is cleared in both outcomes, then success
                // runs onSerialConnected and failure closes the screen.
                if (msg.what == MSG_CONNECTING_FINISH) {
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                        activity.progressDialog = null;
                    }
                    if (activity.socketConnection.connected()) {
                        activity.onSerialConnected();
                        Toast.makeText(activity, R.string.connected, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, R.string.connection_failed, Toast.LENGTH_SHORT).show();
                        activity.finish();
                    }
                } else {
                    activity.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Handles the answer to the USB permission request sent by connectSerialDevice. When
     * permission is granted, it probes the device and opens its first port with the same settings.
     * If the open fails, the port is closed and serialPort is cleared.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
                    UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbSerialDriver driver = UpdateActivity.getUsbSerialProber().probeDevice(device);
                    UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
                    if (connection == null) {
                        Toast.makeText(BaseActivity.this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    UsbSerialPort port = driver.getPorts().get(0);
                    try {
                        port.open(connection);
                        serialPort = port;
                        serialPort.setParameters(115200, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                        Toast.makeText(BaseActivity.this, R.string.connected, Toast.LENGTH_SHORT).show();
                        onSerialConnected();
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            port.close();
                        } catch (IOException ignore) {
                        }
                        serialPort = null;
                    }
                }
                // Whenever serialPort is still null at this point, whether permission was denied
                // or the open failed, the failure is shown and the screen closes.
                if (serialPort == null) {
                    Toast.makeText(BaseActivity.this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    };
}

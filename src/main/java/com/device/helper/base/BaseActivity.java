package com.device.helper.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;

import com.galbedex.devicehelper.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Base of the ui.activity device screens: the top-level link (USB serial or Bluetooth), with each
 * received frame pushed to onDataReceived from a receive loop that runs while the link is up.
 */
public abstract class BaseActivity extends com.galbedex.devicehelper.BaseActivity {
    /** While set, Back asks before leaving. */
    public boolean busy;
    public boolean isConnected;
    /** Whether onDeviceReady runs when the link comes up. */
    public boolean defaultFlowEnabled = true;
    private volatile int link;

    /** A frame (header, command, length, payload, check byte) or boot-loader bytes. Runs on the receive thread. */
    public abstract void onDataReceived(byte[] data);

    /** The link is up. */
    public void onDeviceReady() {
    }

    /** The link is lost. Runs on the main thread. */
    public void onDeviceDisconnected() {
    }

    /** Writes a frame on a worker thread; a failed write ends the link. */
    public void sendData(final byte[] data) {
        singleThreadPool.execute(() -> {
            try {
                write(data);
            } catch (IOException e) {
                lost(link);
            }
        });
    }

    @Override
    protected void onSerialConnected() {
        isConnected = true;
        final int current = ++link;
        new Thread(() -> receive(current), "receive").start();
        if (defaultFlowEnabled) {
            onDeviceReady();
        }
    }

    /**
     * Hands on what the link delivers: each frame whole, and, one at a time, the bytes that start
     * no frame, such as the boot loader's.
     */
    private void receive(int current) {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        try {
            while (current == link) {
                int len = serialPort != null ? serialPort.read(buffer, 100) : socketConnection.read(buffer);
                if (len < 0) {
                    break;
                }
                pending.write(buffer, 0, len);
                byte[] bytes = pending.toByteArray();
                int used = 0;
                for (int size; used < bytes.length && current == link && (size = frameSize(bytes, used)) > 0; used += size) {
                    onDataReceived(Arrays.copyOfRange(bytes, used, used + size));
                }
                pending.reset();
                pending.write(bytes, used, bytes.length - used);
            }
        } catch (IOException ignored) {
        }
        lost(current);
    }

    /** The size of what starts at from: a whole frame, 1 for a byte that starts none, 0 while more is due. */
    private static int frameSize(byte[] bytes, int from) {
        int available = bytes.length - from;
        for (int i = 0; i < Math.min(available, header.length); i++) {
            if (bytes[from + i] != header[i]) {
                return 1;
            }
        }
        if (available < header.length + 2) {
            return 0;
        }
        int size = header.length + 3 + (bytes[from + header.length + 1] & 0xFF);
        return available < size ? 0 : size;
    }

    private void lost(int current) {
        if (current == link) {
            link++;
            runOnUiThread(() -> {
                isConnected = false;
                onDeviceDisconnected();
            });
        }
    }

    @Override
    protected void handleMessage(Message message) {
    }

    @Override
    public void onBackPressed() {
        if (!busy) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this)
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
    }
}

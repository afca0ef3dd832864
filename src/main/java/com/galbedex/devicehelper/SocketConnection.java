package com.galbedex.devicehelper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth SPP (RFCOMM) link to one device: connect by address, then blocking reads and writes.
 */
public class SocketConnection {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    public void connectToBtSocket(String mac) throws IOException {
        close();
        BluetoothSocket s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID);
        s.connect();
        inputStream = s.getInputStream();
        outputStream = s.getOutputStream();
        socket = s;
    }

    public boolean connected() {
        return socket != null && socket.isConnected();
    }

    /**
     * One blocking read; returns the count, or -1 at the end of the stream or without a link.
     */
    public int read(byte[] buffer) throws IOException {
        if (socket == null) {
            return -1;
        }
        return inputStream.read(buffer);
    }

    public int write(byte[] data) throws IOException {
        if (socket == null) {
            return -1;
        }
        outputStream.write(data);
        outputStream.flush();
        return data.length;
    }

    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
            socket = null;
        }
    }
}

/*
 * Stand-in for usb-serial-for-android (2.x API): a USB CDC-ACM device with one port, driven through
 * the device's communication and data interfaces.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Finds the device's communication and data interfaces and bulk endpoints on open, then carries
 * reads, writes and line settings as single transfers on that connection.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int REQUEST_TYPE = 0x21;

    private final UsbDevice device;
    private final UsbSerialPort port = new AcmPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class AcmPort implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            // Unlike the library, which throws when the port is already open, this stub simply
            // opens it again.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    controlInterface = usbInterface;
                } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    dataInterface = usbInterface;
                }
            }
            if (controlInterface == null || dataInterface == null) {
                throw new IOException("Not a CDC-ACM device");
            }
            if (!connection.claimInterface(controlInterface, true) || !connection.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim the CDC-ACM interfaces");
            }
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                } else {
                    writeEndpoint = endpoint;
                }
            }
            if (readEndpoint == null || writeEndpoint == null) {
                throw new IOException("No bulk endpoints");
            }
            this.connection = connection;
            // DTR and RTS on.
            control(SET_CONTROL_LINE_STATE, 0x3, null);
        }

        @Override
        public void close() throws IOException {
            if (connection == null) {
                throw new IOException("Already closed");
            }
            connection.releaseInterface(controlInterface);
            connection.releaseInterface(dataInterface);
            connection.close();
            connection = null;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Line coding: baud rate (little endian), stop bits (0 = 1 bit), parity, data bits.
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits};
            // Any stop-bits value other than one goes out as code 2 here, so one and a half stop
            // bits become two; the library sends code 1 for them.
            control(SET_LINE_CODING, 0, coding);
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            int len = checkOpen().bulkTransfer(readEndpoint, dest, dest.length, timeoutMillis);
            return Math.max(len, 0);
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            int len = checkOpen().bulkTransfer(writeEndpoint, src, src.length, timeoutMillis);
            if (len < 0) {
                throw new IOException("Write failed");
            }
            return len;
        }

        private void control(int request, int value, byte[] data) throws IOException {
            int len = data == null ? 0 : data.length;
            if (checkOpen().controlTransfer(REQUEST_TYPE, request, value, controlInterface.getId(), data, len, 5000) < 0) {
                throw new IOException("Control request " + request + " failed");
            }
        }

        private UsbDeviceConnection checkOpen() throws IOException {
            if (connection == null) {
                throw new IOException("Port not open");
            }
            return connection;
        }
    }
}

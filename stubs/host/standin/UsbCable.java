/*
 * Stand-in for the USB cable to the remote controller and for the controller's USB CDC-ACM port.
 * plug() attaches the stand-in device to Robolectric's UsbManager, with permission granted: a
 * communication interface (class 2) and a data interface (class 10, one bulk IN and one bulk OUT
 * endpoint), under an id that UpdateActivity.getUsbSerialProber() knows. This class, a shadow of
 * UsbDeviceConnection registered in robolectric.properties, carries each connection's transfers:
 * bulk OUT hands the bytes to the device, bulk IN returns the reply bytes ready within the timeout
 * (0 when none), control transfers (the line settings) are accepted. Robolectric's own shadow does
 * not tell IN from OUT and cannot time out a read, so it cannot carry the app's protocol.
 */
package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

@Implements(UsbDeviceConnection.class)
public class UsbCable {
    /** The device plugged in. */
    private static volatile RemoteController device;

    private final PipedOutputStream toDevice = new PipedOutputStream();
    private final PipedInputStream fromDevice = new PipedInputStream(4096);
    private volatile boolean open = true;
    private boolean started;

    /** Plugs the device in as a CDC-ACM device (STMicroelectronics' virtual COM port id, 0483:5740). */
    public static void plug(RemoteController device) {
        UsbInterface control = new UsbInterface(0, 0, "CDC ACM", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[]{new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{control, data});
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, UsbConstants.USB_CLASS_COMM, 0, 0,
                "Galbedex", "RC-1", "1.0", new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbCable.device = device;
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(usb, true);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        try {
            start();
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                toDevice.write(buffer, 0, length);
                toDevice.flush();
                return length;
            }
            for (long end = System.currentTimeMillis() + timeout; fromDevice.available() == 0; ) {
                if (System.currentTimeMillis() >= end) return 0;
                Thread.sleep(2);
            }
            return fromDevice.read(buffer, 0, Math.min(length, fromDevice.available()));
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    /** Ends the device's side of this connection. */
    @Implementation
    protected void close() {
        open = false;
    }

    /** The first transfer of a connection has the plugged-in device answer it, as one link of its own. */
    private synchronized void start() throws IOException {
        if (started) return;
        started = true;
        RemoteController device = UsbCable.device;
        RemoteController.Link link = new RemoteController.Link(new PipedInputStream(toDevice, 4096),
                new PipedOutputStream(fromDevice), () -> open);
        Thread thread = new Thread(() -> device.serve(link), "remote-controller-usb");
        thread.setDaemon(true);
        thread.start();
    }
}

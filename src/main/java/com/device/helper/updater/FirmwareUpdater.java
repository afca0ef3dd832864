package com.device.helper.updater;

import android.content.Context;

import com.device.helper.network.RetrofitClient;
import com.galbedex.devicehelper.BaseActivity;
import com.galbedex.devicehelper.R;
import com.galbedex.devicehelper.bean.LocalMCUFirmwareInfo;
import com.galbedex.devicehelper.bean.MCUFirmwareInfo;
import com.galbedex.devicehelper.utils.LibKit;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Firmware update of the transmitter or the receiver, in the protocol of the top-level
 * UpdateActivity: the version query (0xA1 / 0xC1), the online firmware of that product, then the
 * update-mode command (transmitter reboot 0xA0 AA BB CC DD, or receiver 0xC2 AB CD), the version
 * query until the device answers in update mode, and the boot loader's handshake: 5F 00 00 F5,
 * then E5 (start), C5 (next 2048-byte sector), 55 (send it again), AA (done).
 */
public class FirmwareUpdater {
    private static final int SECTOR = 2048;
    private static final int H = BaseActivity.header.length;

    /** The screen: where frames go and what it shows. */
    public interface Delegate {
        boolean isReceiver();

        void send(byte[] data);

        /** The device's version frame: header, command, length, major, minor, product name. */
        void onVersion(byte[] frame);

        /** The online firmware of the device's product. */
        void onOnlineInfo(MCUFirmwareInfo info);

        void setBusy(boolean busy);

        void onProgress(int sectors, int total);

        /** The end of an update or of a failed step, with the message for the user. */
        void onFinished(String message);
    }

    public Delegate delegate;
    private volatile String firmwarePath;
    private volatile boolean flashing;
    private final BlockingQueue<Byte> incoming = new LinkedBlockingQueue<>();

    private byte versionCommand() {
        return (byte) (delegate.isReceiver() ? 0xC1 : 0xA1);
    }

    private static byte[] frame(int command, int... payload) {
        byte[] frame = new byte[H + 3 + payload.length];
        System.arraycopy(BaseActivity.header, 0, frame, 0, H);
        frame[H] = (byte) command;
        frame[H + 1] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[H + 2 + i] = (byte) payload[i];
        }
        frame[frame.length - 1] = BaseActivity.BCC(frame, frame.length);
        return frame;
    }

    /** What the device sent: bytes of an update go to the update, a version frame to the screen. */
    public void handleData(byte[] data) {
        if (flashing) {
            for (byte b : data) {
                incoming.add(b);
            }
            return;
        }
        boolean version = data.length > H + 3 && BaseActivity.arrayEquals(BaseActivity.header, H, data, H)
                && (data[H] == versionCommand() || data[H] == versionCommand() - 1);
        if (version) {
            delegate.onVersion(data);
            int nameLength = Math.max(0, Math.min(data[H + 1] - 2, data.length - H - 4));
            fetchOnlineInfo(new String(data, H + 4, nameLength, StandardCharsets.UTF_8));
        }
    }

    /** Asks the device for its version; the online firmware of its product follows. */
    public void requestFirmwareInfo() {
        delegate.send(frame(versionCommand(), 'R', 1));
    }

    private void fetchOnlineInfo(final String product) {
        RetrofitClient.INSTANCE.getApi().getFirmwareInfo().enqueue(new Callback<List<MCUFirmwareInfo>>() {
            @Override
            public void onResponse(Call<List<MCUFirmwareInfo>> call, Response<List<MCUFirmwareInfo>> response) {
                if (response.body() != null) {
                    for (MCUFirmwareInfo info : response.body()) {
                        if (product.equalsIgnoreCase(info.getName())) {
                            delegate.onOnlineInfo(info);
                            return;
                        }
                    }
                }
                delegate.onFinished(text(R.string.update_e_online_firmware));
            }

            @Override
            public void onFailure(Call<List<MCUFirmwareInfo>> call, Throwable t) {
                delegate.onFinished(text(R.string.update_e_online_firmware));
            }
        });
    }

    public void setFirmwarePath(String path) {
        firmwarePath = path;
    }

    /** Flashes the firmware file on a thread of its own. */
    public void startUpgrade() {
        if (firmwarePath != null && !flashing) {
            flashing = true;
            incoming.clear();
            new Thread(this::flash, "firmware-update").start();
        }
    }

    public void reset() {
        firmwarePath = null;
        incoming.clear();
    }

    private void flash() {
        String message;
        delegate.setBusy(true);
        try {
            byte[] image = FileUtils.readFileToByteArray(new File(firmwarePath));
            if (delegate.isReceiver()) {
                delegate.send(frame(0xC2, 0xAB, 0xCD));
                byte[] reply = nextFrame();
                if (reply[H] != (byte) 0xC2 || reply[H + 2] != 'O') {
                    throw new IOException(text(R.string.update_e_mode));
                }
            } else {
                delegate.send(frame(0xA0, 0xAA, 0xBB, 0xCC, 0xDD));
            }
            Thread.sleep(2000);
            byte[] reply = null;
            for (int i = 0; i < 10 && (reply == null || reply[H] != versionCommand()); i++) {
                delegate.send(frame(versionCommand(), 'R', 1));
                reply = nextFrame();
            }
            if (reply[H] != versionCommand()) {
                throw new IOException(text(R.string.update_e_mode_2));
            }
            delegate.send(new byte[]{0x5F, 0, 0, (byte) 0xF5});
            // The boot loader asks for one sector more than the sector count it is sent.
            int total = image.length / SECTOR + 1;
            byte[] padded = Arrays.copyOf(image, (total + 1) * SECTOR);
            byte[] sector = null;
            int sent = 0;
            while (true) {
                int b = next() & 0xFF;
                if (b == 0xE5) {
                    delegate.send(new byte[]{'^', (byte) (image.length / 256), (byte) (image.length % 256), (byte) (image.length / SECTOR), (byte) 0xE5});
                } else if (b == 0xC5) {
                    sector = Arrays.copyOfRange(padded, sent * SECTOR, (sent + 1) * SECTOR + 1);
                    sector[SECTOR] = BaseActivity.BCC(sector, sector.length);
                    delegate.send(sector);
                    delegate.onProgress(++sent, total);
                } else if (b == 0x55 && sector != null) {
                    delegate.send(sector);
                } else if (b == 0xAA) {
                    message = text(R.string.update_ok);
                    break;
                }
            }
        } catch (Exception e) {
            message = e.getMessage();
        }
        flashing = false;
        delegate.setBusy(false);
        delegate.onFinished(message);
    }

    private byte next() throws IOException, InterruptedException {
        Byte b = incoming.poll(5, TimeUnit.SECONDS);
        if (b == null) {
            throw new IOException(text(R.string.update_e_send_cmd));
        }
        return b;
    }

    /** The next frame from the device, skipping what comes before its header. */
    private byte[] nextFrame() throws IOException, InterruptedException {
        for (int matched = 0; matched < H; ) {
            byte b = next();
            matched = b == BaseActivity.header[matched] ? matched + 1 : (b == BaseActivity.header[0] ? 1 : 0);
        }
        byte command = next();
        byte[] frame = new byte[H + 3 + (next() & 0xFF)];
        System.arraycopy(BaseActivity.header, 0, frame, 0, H);
        frame[H] = command;
        frame[H + 1] = (byte) (frame.length - H - 3);
        for (int i = H + 2; i < frame.length; i++) {
            frame[i] = next();
        }
        return frame;
    }

    private static String text(int resId) {
        return LibKit.INSTANCE.getStringByRecouse(resId);
    }

    /** Whether the online firmware is newer than the device's. */
    public static boolean isNewer(LocalMCUFirmwareInfo local, MCUFirmwareInfo online) {
        double current = local == null || local.getVersion() == null ? 0 : versionValue(local.getVersion());
        return online.getVersionCode() != null && current < versionValue(String.valueOf(online.getVersionCode()));
    }

    /** A "major.minor" version as one number that orders as the pair does, so 1.10 comes after 1.9. */
    private static double versionValue(String version) {
        String[] parts = version.split("\\.");
        return Double.parseDouble(parts[0]) * 1000 + (parts.length > 1 ? Double.parseDouble(parts[1]) : 0);
    }

    /** The online firmware as the update screens show it: needed or not, version, notes. */
    public static String describe(Context context, MCUFirmwareInfo online, boolean newer) {
        return context.getString(R.string.need_update) + ":" + context.getString(newer ? R.string.yes : R.string.no) + "\n"
                + context.getString(R.string.online_firmware_version) + ":" + online.getVersionCode() + "\n"
                + context.getString(R.string.online_firmware_information) + ":" + "\n" + online.getBrief();
    }
}

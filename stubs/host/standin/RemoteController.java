/*
 * Stand-in for the remote controller (and the receiver behind it), a device we lack. It speaks
 * the app's frame protocol over the Bluetooth socket the app opens (under Robolectric, the shadow
 * socket's streams) and, attached by UsbCable, over USB serial, keeps the state the screens read
 * and write, and computes each reply from what it received.
 *
 * Frame, both ways: HEADER ("fengyingdianzi:"), command, length n, n payload bytes, then the XOR
 * of every byte before it. "OK" / "NO" below are two-byte payloads ('O','K' / 'N','O'); a device
 * set to refuse answers NO where it would have answered OK.
 *
 *   A2 02 'R' 01           read params   -> A2/C2/D2 (T12/T10/SG) 72: 12 records of
 *                                           mapping, min, mid, max, reverse (0 = reversed), ooc
 *   A3/C3/D3 72 records     write params  -> same command 02 OK   (refusing: A2/A3 02 NO)
 *   A9 02 'R' 01 | l r      hand mode     -> A9 02 l r | A9 02 OK
 *   A7 02 'R' 01           band and PPM  -> A7 02 band ppm
 *   A6 02 band ppm         write them    -> A6 02 OK
 *   AA n name              Bluetooth name -> AA 02 OK
 *   B4 02 'R' 01           identifier    -> B4 n id (20 bytes as shipped) | B4 02 NO when empty
 *   B5 n id                write it      -> B5 02 OK
 *   A5 02 'S' 01|02        calibration start / stop -> A5 02 OK
 *   A4 18 ch1..ch8 + 8x00  joystick stream, channels as big-endian shorts; no reply
 *   B9 02 'R' 01 | 04 a b c d   key-lock options -> B9 04 a b c d | B9 02 OK
 *   BE 02 'R' 01 | on option     blend state     -> BE 02 on option | BE 02 OK
 *   B1 02 'R' 01           channel values -> B1 18 ch1..ch12 (big-endian shorts, µs; the
 *                                           joystick stream sets the first eight)
 *
 * Firmware (transmitter: query A1, normal-mode answer A0; receiver: query C1, answer C0):
 *   A1|C1 02 'R' 01        version       -> A0|C0 n major minor model (in update mode A1|C1;
 *                                           n = 2, no model, when the receiver is off)
 *   A0 04 AA BB CC DD      transmitter reboots into its boot loader (update mode); no reply
 *   C2 02 AB CD            receiver enters update mode -> C2 02 OK
 * In update mode the raw bytes 5F 00 00 F5 start the boot loader: it sends E5 and reads
 * '^' lenHigh lenLow sectors E5; then, for sectors + 1 sectors of 2048 bytes, it sends C5 (55 to
 * have a sector with a wrong XOR byte sent again) and reads the sector plus its XOR byte; at the
 * end it sends AA, keeps the image's first len bytes and leaves update mode.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public class RemoteController {
    public static final byte[] HEADER = "fengyingdianzi:".getBytes();
    /** The address the app is given for the device; Robolectric does not tell sockets apart. */
    public static final String ADDRESS = "00:11:22:33:44:55";

    public enum Model {
        T12(0xA2, 0xA3), T10(0xC2, 0xC3), SG(0xD2, 0xD3);
        final byte read, write;

        Model(int read, int write) {
            this.read = (byte) read;
            this.write = (byte) write;
        }
    }

    public volatile Model model = Model.T12;
    /** 12 records of 6 bytes: mapping, min, mid, max, reverse (0 = reversed), ooc; µs / 10. */
    public final byte[] params = new byte[72];
    public volatile boolean refuse;
    /** The next reply goes out with a wrong check byte. */
    public volatile boolean corruptNextReply;
    /** Replies go out in two pieces, 50 ms apart, as a slow link hands them on. */
    public volatile boolean splitReplies;
    public final byte[] hand = {1, 0};
    public volatile int band = 1, ppm = 0;
    public volatile String bluetoothName = "RC-1";
    public volatile byte[] identifier = "GB12-2026-1200004217".getBytes();
    public volatile boolean calibrating;
    public final byte[] keyLock = {1, 1, 1, 1};
    public final byte[] blend = {0, 0};
    public volatile int polls;
    public final short[] channels = new short[12];
    public volatile int joystickFrames;
    public final Unit transmitter = new Unit("T12", 1, 2), receiver = new Unit("R12", 2, 0);
    public volatile boolean receiverOn = true;

    /** The transmitter or the receiver: firmware version, model, and what the boot loader received. */
    public static final class Unit {
        public volatile String model;
        public volatile int major, minor;
        public volatile boolean updateMode;
        public volatile byte[] image;

        Unit(String model, int major, int minor) {
            this.model = model;
            this.major = major;
            this.minor = minor;
        }
    }

    private static volatile BluetoothSocket pending;
    /** The connection whose frame the calling thread is answering. */
    private final ThreadLocal<Link> link = new ThreadLocal<>();

    public RemoteController() {
        for (int i = 0; i < 12; i++) {
            byte[] record = {(byte) (i + 1), 100, (byte) 150, (byte) 200, 1, 0};
            System.arraycopy(record, 0, params, i * 6, 6);
        }
        Arrays.fill(channels, (short) 1500);
    }

    /**
     * Waits for the app's next Bluetooth connection. Robolectric hands every createRfcommSocket
     * call the same socket until ShadowBluetoothDevice.reset(), so the device makes that socket
     * itself, and a fresh one each time the app connects, as a real device accepts connections.
     */
    public synchronized RemoteController attach() throws IOException {
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        pending = socket;
        Thread thread = new Thread(() -> accept(socket), "remote-controller");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** Waits until the app connects this socket, then listens for the next one and answers this one. */
    private void accept(BluetoothSocket socket) {
        try {
            while (!socket.isConnected()) {
                if (pending != socket) return;
                sleep(5);
            }
            attach();
        } catch (IOException e) {
            return;
        }
        serve(new Link(socket));
    }

    /** Answers the frames of one connection, Bluetooth or USB, until the app closes it. */
    void serve(Link connection) {
        link.set(connection);
        try {
            while (true) {
                int matched = 0, last4 = 0;
                while (matched < HEADER.length) {
                    int b = connection.read();
                    matched = b == (HEADER[matched] & 0xFF) ? matched + 1 : (b == (HEADER[0] & 0xFF) ? 1 : 0);
                    last4 = (last4 << 8) | b;
                    Unit unit = transmitter.updateMode ? transmitter : receiver.updateMode ? receiver : null;
                    if (last4 == 0x5F0000F5 && unit != null) {
                        bootLoader(connection, unit);
                    }
                }
                byte command = (byte) connection.read();
                byte[] payload = new byte[connection.read()];
                for (int i = 0; i < payload.length; i++) {
                    payload[i] = (byte) connection.read();
                }
                byte check = (byte) connection.read();
                if (check == xor(command, payload)) {
                    handle(command, payload);
                }
            }
        } catch (IOException closed) {
            // The app closed this connection.
        }
    }

    /** One connection: the app's writes come in through in, replies go out through out. */
    static final class Link {
        final BooleanSupplier open;
        final InputStream in;
        final OutputStream out;

        /** A Bluetooth connection: in is the shadow socket's sink, out its feeder. */
        Link(BluetoothSocket socket) {
            this(Shadows.shadowOf(socket).getOutputStreamSink(), Shadows.shadowOf(socket).getInputStreamFeeder(), socket::isConnected);
        }

        /** Any other connection (UsbCable's); open tells whether the app still holds it. */
        Link(InputStream in, OutputStream out, BooleanSupplier open) {
            this.in = in;
            this.out = out;
            this.open = open;
        }

        /**
         * Polls, so that a closed connection ends the wait; a blocking pipe read would not. An empty
         * pipe wakes a writer that waits for room, as a blocking read does.
         */
        int read() throws IOException {
            while (in.available() == 0) {
                if (!open.getAsBoolean()) throw new IOException("closed");
                synchronized (in) {
                    in.notifyAll();
                    try {
                        in.wait(2);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
            }
            return in.read();
        }

        byte[] read(int count) throws IOException {
            byte[] bytes = new byte[count];
            for (int i = 0; i < count; i++) bytes[i] = (byte) read();
            return bytes;
        }

        void send(byte[] bytes) {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                // The app's reading thread has ended; the bytes are lost as on a real link.
            }
        }
    }

    private static byte xor(byte command, byte[] payload) {
        int x = command ^ payload.length;
        for (byte b : HEADER) x ^= b;
        for (byte b : payload) x ^= b;
        return (byte) x;
    }

    private static boolean isRead(byte[] p) {
        return p.length == 2 && p[0] == 'R' && p[1] == 1;
    }

    private byte[] ok() {
        return refuse ? new byte[]{'N', 'O'} : new byte[]{'O', 'K'};
    }

    protected void handle(byte command, byte[] p) throws IOException {
        switch (command & 0xFF) {
            case 0xA2:
                if (refuse) reply(command, ok());
                else reply(model.read, params);
                break;
            case 0xA3: case 0xC3: case 0xD3:
                if (!refuse && p.length == 72) System.arraycopy(p, 0, params, 0, 72);
                reply(command, ok());
                break;
            case 0xA9:
                if (isRead(p)) {
                    reply(command, hand.clone());
                } else {
                    if (!refuse) System.arraycopy(p, 0, hand, 0, 2);
                    reply(command, ok());
                }
                break;
            case 0xA7:
                reply(command, refuse ? ok() : new byte[]{(byte) band, (byte) ppm});
                break;
            case 0xA6:
                if (!refuse) {
                    band = p[0];
                    ppm = p[1];
                }
                reply(command, ok());
                break;
            case 0xAA:
                if (!refuse) bluetoothName = new String(p);
                reply(command, ok());
                break;
            case 0xB4:
                reply(command, identifier.length == 0 ? new byte[]{'N', 'O'} : identifier.clone());
                break;
            case 0xB5:
                if (!refuse) identifier = p.clone();
                reply(command, ok());
                break;
            case 0xB9:
                if (isRead(p)) {
                    reply(command, keyLock.clone());
                } else {
                    if (!refuse) System.arraycopy(p, 0, keyLock, 0, 4);
                    reply(command, ok());
                }
                break;
            case 0xBE:
                if (isRead(p)) {
                    reply(command, blend.clone());
                } else {
                    if (!refuse) System.arraycopy(p, 0, blend, 0, 2);
                    reply(command, ok());
                }
                break;
            case 0xB1: {
                polls++;
                byte[] values = new byte[24];
                for (int i = 0; i < 12; i++) {
                    values[i * 2] = (byte) (channels[i] >> 8);
                    values[i * 2 + 1] = (byte) channels[i];
                }
                reply(command, values);
                break;
            }
            case 0xA5:
                if (!refuse) calibrating = p[1] == 1;
                reply(command, ok());
                break;
            case 0xA1: case 0xC1: {
                Unit unit = (command & 0xFF) == 0xA1 ? transmitter : receiver;
                byte answer = unit.updateMode ? command : (byte) (command - 1);
                byte[] model = unit == receiver && !receiverOn ? new byte[0] : unit.model.getBytes();
                byte[] payload = new byte[2 + model.length];
                payload[0] = (byte) unit.major;
                payload[1] = (byte) unit.minor;
                System.arraycopy(model, 0, payload, 2, model.length);
                reply(answer, payload);
                break;
            }
            case 0xA0:
                if (Arrays.equals(p, new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD})) transmitter.updateMode = true;
                break;
            case 0xC2:
                if (receiverOn && !refuse) receiver.updateMode = true;
                reply(command, receiverOn ? ok() : new byte[]{'N', 'O'});
                break;
            case 0xA4:
                joystickFrames++;
                for (int i = 0; i < 8; i++) {
                    channels[i] = (short) (((p[i * 2] & 0xFF) << 8) | (p[i * 2 + 1] & 0xFF));
                }
                break;
            default:
                break;
        }
    }

    private void bootLoader(Link connection, Unit unit) throws IOException {
        connection.send(new byte[]{(byte) 0xE5});
        byte[] start = connection.read(5);
        int length = ((start[1] & 0xFF) << 8) | (start[2] & 0xFF);
        int sectors = (start[3] & 0xFF) + 1;
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        byte ask = (byte) 0xC5;
        while (image.size() < sectors * 2048) {
            connection.send(new byte[]{ask});
            byte[] sector = connection.read(2049);
            int x = 0;
            for (int i = 0; i < 2048; i++) x ^= sector[i];
            ask = (byte) (x == sector[2048] ? 0xC5 : 0x55);
            if (x == sector[2048]) image.write(sector, 0, 2048);
        }
        connection.send(new byte[]{(byte) 0xAA});
        unit.image = Arrays.copyOf(image.toByteArray(), length);
        unit.updateMode = false;
    }

    protected void reply(byte command, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(HEADER);
        frame.write(command);
        frame.write(payload.length);
        frame.write(payload);
        byte check = xor(command, payload);
        frame.write(corruptNextReply ? check ^ 0x55 : check);
        corruptNextReply = false;
        byte[] bytes = frame.toByteArray();
        if (splitReplies) {
            link.get().send(Arrays.copyOf(bytes, HEADER.length + 3));
            sleep(50);
            bytes = Arrays.copyOfRange(bytes, HEADER.length + 3, bytes.length);
        }
        link.get().send(bytes);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

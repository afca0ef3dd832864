/*
 * Drives a settings screen that talks to a device over the connection held by the base activity.
 * It reads and saves a band and a PPM choice, renames the device's Bluetooth name, and copies an
 * ID from one device to paste onto another. Each action builds a frame of header, command byte,
 * payload length byte, payload and a final UpdateActivity.BCC byte, writes it, then waits on
 * singleThreadPool for the matching reply. Worker results travel back as Message codes through
 * sendMessage into handleMessage, which shows toasts and updates spinners and buttons. The copied
 * frame is kept in rcId between the copy and paste steps, and paste opens its own socket to a
 * device picked in DeviceListActivity.
 */
package com.galbedex.devicehelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;

/**
 * Registers itself as the click listener for all five buttons, so every action is routed through
 * onClick by view id.
 */
public class OtherOptionsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Positions of these two spinners are sent raw as payload bytes, so the item order in their
     * adapters must match the device's numbering.
     */
    private Spinner spinnerBand;
    private Spinner spinnerPPM;

    /**
     * Message codes run from 1 to 8 in sequence; each is produced by a worker branch and consumed
     * by the matching case in handleMessage.
     */
    private static final int MSG_SUCCESS = 1;
    private static final int MSG_ERROR = MSG_SUCCESS + 1;
    private static final int MSG_NODEBUG = MSG_ERROR + 1;
    private static final int MSG_SUCCESS_R = MSG_NODEBUG + 1;
    private static final int MSG_SUCCESS_RENAME = MSG_SUCCESS_R + 1;
    private static final int MSG_SUCCESS_CP = MSG_SUCCESS_RENAME + 1;
    private static final int MSG_ERROR_CP = MSG_SUCCESS_CP + 1;
    private static final int MSG_SUCCESS_PASTE = MSG_ERROR_CP + 1;

    /**
     * Request code used when launching DeviceListActivity for the paste target, and checked again
     * in onActivityResult.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;

    /**
     * Null until a copy succeeds; then it holds the whole reply frame rewritten as a paste
     * command, ready to be written unchanged to another device. Whether it is null also decides
     * which of the copy and paste buttons are enabled.
     */
    private byte[] rcId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_other_options);

        spinnerBand = findViewById(R.id.spinnerBand);
        spinnerPPM = findViewById(R.id.spinnerPPM);

        findViewById(R.id.buttonRead).setOnClickListener(this);
        findViewById(R.id.buttonSave).setOnClickListener(this);
        findViewById(R.id.buttonRename).setOnClickListener(this);
        findViewById(R.id.buttonCpId).setOnClickListener(this);
        findViewById(R.id.buttonPasteId).setOnClickListener(this);

        // Opening the connection here leads to onSerialConnected, which starts the first read.
        connectDevice();
    }

    /**
     * Reading immediately on connect fills the spinners with the device's current values before
     * the user edits them.
     */
    @Override
    protected void onSerialConnected() {
        findViewById(R.id.buttonRead).performClick();
    }

    @Override
    protected void handleMessage(Message msg) {
        Toast toast;
        switch (msg.what) {
            case MSG_SUCCESS:
                toast = Toast.makeText(this, R.string.write_succeed, Toast.LENGTH_SHORT);
                break;
            case MSG_NODEBUG:
                toast = Toast.makeText(this, R.string.write_failed_recv, Toast.LENGTH_SHORT);
                break;
            case MSG_ERROR:
                toast = Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_SHORT);
                break;
            // The toast text is the exception message carried in msg.obj, so paste failures show
            // the concrete reason rather than a fixed string.
            case MSG_ERROR_CP:
                toast = Toast.makeText(this, (String) msg.obj, Toast.LENGTH_SHORT);
                toast.show();
                // Paste was disabled while it ran; this re-enables it only if a copied frame is
                // still held.
                findViewById(R.id.buttonPasteId).setEnabled(rcId != null);
                return;
            // rcId has just been set by the copy worker, so copy turns off and paste turns on.
            case MSG_SUCCESS_CP:
                findViewById(R.id.buttonCpId).setEnabled(rcId == null);
                findViewById(R.id.buttonPasteId).setEnabled(rcId != null);
                toast = Toast.makeText(this, R.string.read_succeed, Toast.LENGTH_SHORT);
                break;
            case MSG_SUCCESS_PASTE:
                toast = Toast.makeText(this, R.string.write_succeed, Toast.LENGTH_SHORT);
                toast.show();
                findViewById(R.id.buttonPasteId).setEnabled(rcId != null);
                return;
            // arg1 and arg2 carry the two payload bytes of the read reply, used directly as
            // spinner positions.
            case MSG_SUCCESS_R:
                toast = Toast.makeText(this, R.string.read_succeed, Toast.LENGTH_SHORT);
                toast.show();
                spinnerBand.setSelection(msg.arg1);
                spinnerPPM.setSelection(msg.arg2);
                return;
            // The rename was acknowledged, so the current connection is dropped and a
            // non-cancelable dialog makes the user confirm before the screen closes.
            case MSG_SUCCESS_RENAME:
                closeBt();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false)
                        .setTitle(R.string.rename_bt)
                        .setMessage(R.string.rename_bt_prompt)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //重命名之后关闭页面
                                finish();
                            }
                        })
                        .create()
                        .show();
                return;
            default:
                return;
        }
        toast.show();
    }

    /**
     * Runs when DeviceListActivity returns a chosen address; only then is the stored rcId frame
     * written to that device.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CONNECT_DEVICE) {
            if (data != null && data.hasExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS)) {
                // The existing connection is closed first so the paste goes over a fresh socket to
                // the picked device.
                closeBt();
                // Paste stays disabled until MSG_SUCCESS_PASTE or MSG_ERROR_CP re-enables it in
                // handleMessage.
                findViewById(R.id.buttonPasteId).setEnabled(false);
                final String btAddress = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                try {
                    singleThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            SocketConnection socketConnection = new SocketConnection();
                            try {
                                socketConnection.connectToBtSocket(btAddress);
                                if (socketConnection.connected()) {
                                    socketConnection.write(rcId);
                                    // The expected acknowledgement is header, 0xB5, length 0x02,
                                    // 'O', 'K' and the check byte, five bytes after the header.
                                    byte[] data = new byte[header.length + 5];
                                    if (btRead(socketConnection, data) == data.length && arrayEquals(header, header.length, data, header.length) && data[data.length - 1] == UpdateActivity.BCC(data)
                                            && data[header.length] == (byte) 0xB5 && data[header.length + 1] == 0x02 && data[header.length + 2] == 'O' && data[header.length + 3] == 'K') {
                                        Message msg = new Message();
                                        msg.what = MSG_SUCCESS_PASTE;
                                        sendMessage(msg);
                                        return;
                                    }
                                }
                                // Any outcome short of a valid OK reply, including a socket that
                                // never connected, is turned into an exception so the catch below
                                // reports every failure through one message path.
                                throw new Exception(getString(R.string.connection_failed));
                            } catch (Exception e) {
                                e.printStackTrace();
                                Message msg = new Message();
                                msg.what = MSG_ERROR_CP;
                                msg.obj = e.getMessage();
                                sendMessage(msg);
                            } finally {
                                // The paste socket is closed on every path, success or failure.
                                socketConnection.close();
                            }
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Button states are restored from rcId each time the screen becomes visible, so a copied ID
     * keeps paste available after returning from the device list.
     */
    @Override
    public void onStart() {
        super.onStart();
        findViewById(R.id.buttonCpId).setEnabled(rcId == null);
        findViewById(R.id.buttonPasteId).setEnabled(rcId != null);
    }

    /**
     * Sends command 0xAA with the name bytes as payload; an empty or null name sends nothing.
     */
    private void renameBluetooth(String name) {
        if(TextUtils.isEmpty(name))
            return;
        byte[] btName = name.getBytes();
        // Caps the payload at 16 bytes, matching the 16-character input filter; this value is also
        // written as the frame's length byte.
        byte nameLen = (byte) Math.min(btName.length, 16);
        // Header, command, length, name and check byte: for the five-character name "Robot" the
        // buffer is header.length + 8 bytes.
        byte[] buffer = new byte[header.length + 3 + nameLen];
        System.arraycopy(header, 0, buffer, 0, header.length);
        buffer[header.length] = (byte) 0xAA;
        buffer[header.length + 1] = nameLen;
        System.arraycopy(btName, 0, buffer, header.length + 2, nameLen);
        // The last slot is filled only after every other byte is in place, because the check value
        // is computed from the buffer.
        buffer[buffer.length - 1] = UpdateActivity.BCC(buffer);
        try {
            if (write(buffer) == buffer.length) {
                findViewById(R.id.buttonRename).setEnabled(false);
                // Re-enables the button after one second, so repeated taps cannot queue duplicate
                // rename commands in the meantime.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.buttonRename).setEnabled(true);
                    }
                }, 1000);
                singleThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            byte[] data = new byte[header.length + 5];
                            // Only a valid 'OK' acknowledgement for 0xAA produces a message; a
                            // reply of the right length that fails these tests is dropped without
                            // feedback, while an exception from read reports MSG_ERROR.
                            if (read(data) == data.length && arrayEquals(header, header.length, data, header.length) && data[data.length - 1] == UpdateActivity.BCC(data)
                                    && data[header.length] == (byte) 0xAA && data[header.length + 1] == 0x02 && data[header.length + 2] == 'O' && data[header.length + 3] == 'K') {
                                Message msg = new Message();
                                msg.what = MSG_SUCCESS_RENAME;
                                sendMessage(msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Message msg = new Message();
                            msg.what = MSG_ERROR;
                            sendMessage(msg);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = MSG_ERROR;
            sendMessage(msg);
        }
    }

    /**
     * Each branch that writes a frame returns after the write; only an IOException from write
     * falls through to the shared MSG_ERROR at the end.
     */
    @Override
    public void onClick(final View v) {
        // Paste is exempt from the connection check because it connects on its own to a device
        // chosen later.
        if (v.getId() != R.id.buttonPasteId && !connected()) {
            Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        if (v.getId() == R.id.buttonSave) {
            int band = spinnerBand.getSelectedItemPosition();
            int ppm = spinnerPPM.getSelectedItemPosition();
            // Save frame: command 0xA6, length 0x02, then the band and PPM positions cast to
            // single bytes.
            byte[] buffer = new byte[header.length + 5];
            System.arraycopy(header, 0, buffer, 0, header.length);
            buffer[header.length] = (byte) 0xA6;
            buffer[header.length + 1] = 0x02;
            buffer[header.length + 2] = (byte) band;
            buffer[header.length + 3] = (byte) ppm;
            buffer[buffer.length - 1] = UpdateActivity.BCC(buffer);
            try {
                if (write(buffer) == buffer.length) {
                    v.setEnabled(false);
                    // Same one-second lockout as rename, applied to whichever button was tapped.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setEnabled(true);
                        }
                    }, 1000);
                    singleThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                byte[] data = new byte[header.length + 5];
                                // The reply must echo the same header, then pass the check byte
                                // test and repeat command 0xA6 with length 0x02 before its payload
                                // is looked at.
                                if (read(data) == data.length && arrayEquals(header, header.length, data, header.length)) {
                                    if (data[data.length - 1] == UpdateActivity.BCC(data) && data[header.length] == (byte) 0xA6 && data[header.length + 1] == 0x02) {
                                        Message msg;
                                        // 'OK' means saved, 'NO' maps to MSG_NODEBUG, and any
                                        // other payload returns without a toast.
                                        if (data[header.length + 2] == 'O' && data[header.length + 3] == 'K') {
                                            msg = new Message();
                                            msg.what = MSG_SUCCESS;
                                        } else if (data[header.length + 2] == 'N' && data[header.length + 3] == 'O') {
                                            msg = new Message();
                                            msg.what = MSG_NODEBUG;
                                        } else
                                            return;
                                        sendMessage(msg);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Message msg = new Message();
                                msg.what = MSG_ERROR;
                                sendMessage(msg);
                            }
                        }
                    });
                }
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.buttonRead) {
            // Read frame: command 0xA7 with payload 'R', 0x01.
            byte[] buffer = new byte[header.length + 5];
            System.arraycopy(header, 0, buffer, 0, header.length);
            buffer[header.length] = (byte) 0xA7;
            buffer[header.length + 1] = 0x02;
            buffer[header.length + 2] = 'R';
            buffer[header.length + 3] = 0x01;
            buffer[buffer.length - 1] = UpdateActivity.BCC(buffer);
            try {
                if (write(buffer) == buffer.length) {
                    v.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setEnabled(true);
                        }
                    }, 1000);
                    singleThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                byte[] data = new byte[header.length + 5];
                                if (read(data) == data.length && arrayEquals(header, header.length, data, header.length)) {
                                    if (data[data.length - 1] == UpdateActivity.BCC(data) && data[header.length] == (byte) 0xA7 && data[header.length + 1] == 0x02) {
                                        Message msg;
                                        // 'NO' means the device refused; any other payload is
                                        // taken as the band and PPM values.
                                        if (data[header.length + 2] == 'N' && data[header.length + 3] == 'O') {
                                            msg = new Message();
                                            msg.what = MSG_NODEBUG;
                                        } else {
                                            msg = new Message();
                                            msg.what = MSG_SUCCESS_R;
                                            // Masking with 0xFF gives 0 to 255 instead of a
                                            // negative int; a reply payload of 0x03, 0x01 selects
                                            // band position 3 and PPM position 1.
                                            msg.arg1 = data[header.length + 2] & 0xFF;
                                            msg.arg2 = data[header.length + 3] & 0xFF;
                                        }
                                        sendMessage(msg);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Message msg = new Message();
                                msg.what = MSG_ERROR;
                                sendMessage(msg);
                            }
                        }
                    });
                }
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.buttonRename) {
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            // Limits the name to 16 characters, the same cap renameBluetooth applies to the byte
            // count.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
            input.setKeyListener(new NumberKeyListener() {
                @Override
                protected char[] getAcceptedChars() {
                    // Accepts character codes 32 through 127, one per index 0 to 95, so on
                    // Android, whose default charset is UTF-8, each typed character becomes a
                    // single byte when getBytes runs on the name.
                    char[] ar = new char[96];
                    for (int i = 0; i < ar.length; i++) {
                        ar[i] = (char) (i + 32);
                    }
                    return ar;
                }

                @Override
                public int getInputType() {
                    return InputType.TYPE_CLASS_TEXT;
                }
            });
            new AlertDialog.Builder(this)
                    .setTitle(R.string.rename_bt)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            renameBluetooth(input.getText().toString());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
            return;
        } else if (v.getId() == R.id.buttonCpId) {
            // Copy frame: command 0xB4 with payload 'R', 0x01.
            byte[] buffer = new byte[header.length + 5];
            System.arraycopy(header, 0, buffer, 0, header.length);
            buffer[header.length] = (byte) 0xB4;
            buffer[header.length + 1] = 0x02;
            buffer[header.length + 2] = 'R';
            buffer[header.length + 3] = 0x01;
            buffer[buffer.length - 1] = UpdateActivity.BCC(buffer);
            try {
                if (write(buffer) == buffer.length) {
                    v.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setEnabled(true);
                        }
                    }, 1000);
                    singleThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The reply carries 20 payload bytes, matching length byte 0x14:
                                // command, length, 20 bytes and the check byte make header.length
                                // + 23.
                                byte[] data = new byte[header.length + 23];
                                if (read(data) == data.length && arrayEquals(header, header.length, data, header.length)) {
                                    if (data[data.length - 1] == UpdateActivity.BCC(data) && data[header.length] == (byte) 0xB4 && data[header.length + 1] == 0x14) {
                                        Message msg;
                                        // The reply array itself is kept, not a copy, and edited
                                        // in place into a paste frame.
                                        rcId = data;
                                        // Changing the command byte to 0xB5 changes the data the
                                        // check covers, so the check byte is recomputed
                                        // afterwards.
                                        rcId[header.length] = (byte) 0xB5;
                                        rcId[rcId.length - 1] = UpdateActivity.BCC(rcId);
                                        msg = new Message();
                                        msg.what = MSG_SUCCESS_CP;
                                        sendMessage(msg);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Message msg = new Message();
                                msg.what = MSG_ERROR;
                                sendMessage(msg);
                            }
                        }
                    });
                }
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.buttonPasteId) {
            // Nothing happens before an ID has been copied.
            if (rcId == null)
                return;
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            return;
        } else {
            return;
        }
        // Reached only when a write threw IOException.
        Message msg = new Message();
        msg.what = MSG_ERROR;
        sendMessage(msg);
    }
}

/*
 * Reads and writes a device's hand setting over the serial link that BaseActivity manages. Save
 * turns the spinner choice into two flag bytes and writes them as a framed command. Read sends a
 * query frame, then reads and checks the reply on singleThreadPool. Both paths report through
 * sendMessage, and handleMessage shows a toast and, for a read, moves the spinner. Both paths send
 * only while connected() is true.
 */
package com.galbedex.devicehelper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;

public class HandOptionsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message codes passed from onClick and the read task to handleMessage.
     */
    private static final int MSG_SUCCESS = 1;
    private static final int MSG_ERROR = 2;
    private static final int MSG_NODEBUG = 3;
    private static final int MSG_SUCCESS_R = 4;

    private Spinner spinnerHand;

    @Override
    protected void handleMessage(Message msg) {

        int message_id;
        switch (msg.what) {
            case MSG_SUCCESS:
                message_id = R.string.write_succeed;
                break;
            case MSG_ERROR:
                message_id = R.string.connection_failed;
                break;
            case MSG_NODEBUG:
                message_id = R.string.write_failed_recv;
                break;
            // A successful read puts the decoded hand (1-4) in arg1, or 0 when the flags did not
            // match a known pair, and selects that spinner row.
            case MSG_SUCCESS_R:
                Toast.makeText(HandOptionsActivity.this, R.string.read_succeed, Toast.LENGTH_SHORT).show();
                spinnerHand.setSelection(msg.arg1);
                return;
            default:
                return;
        }
        Toast.makeText(HandOptionsActivity.this, message_id, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(final View v) {
        if (connected()) {
            if (v.getId() == R.id.buttonSave) { //save
                int hand = spinnerHand.getSelectedItemPosition();
                // Row 0 of the spinner is not a hand, so saving is refused until the user picks
                // one.
                if (hand == 0) {
                    Toast.makeText(HandOptionsActivity.this, R.string.hand_select_prompt, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Frame layout: the header, the 0xA9 command byte, a length of 2, two flag bytes
                // and a trailing BCC byte, which is header.length + 5 bytes in all.
                byte[] t = new byte[header.length + 5];
                System.arraycopy(header, 0, t, 0, header.length);
                t[header.length] = (byte) 0xA9;
                t[header.length + 1] = 2;
                // The rows map to the two flags as 1 -> (1,0), 2 -> (0,1), 3 -> (0,0) and 4 ->
                // (1,1). The read path decodes them back with the same table.
                t[header.length + 2] = (byte) (hand != 2 && hand != 3 ? 1 : 0);
                t[header.length + 3] = (byte) (hand != 1 && hand != 3 ? 1 : 0);
                t[t.length - 1] = UpdateActivity.BCC(t);
                try {
                    // Success is reported only when the whole frame was written. A shorter write
                    // produces no message at all.
                    if (write(t) == t.length) {
                        // The button is disabled for 1000 ms after a write, which keeps rapid
                        // repeated taps from sending more frames.
                        v.setEnabled(false);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                v.setEnabled(true);
                            }
                        }, 1000);
                        Message message = new Message();
                        message.what = MSG_SUCCESS;
                        sendMessage(message);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = MSG_ERROR;
                    sendMessage(message);
                }
            } else if (v.getId() == R.id.buttonRead) { //read
                // Query frame with the same layout as Save, but with 82 in both flag positions in
                // place of a hand.
                byte[] t = new byte[header.length + 5];
                System.arraycopy(header, 0, t, 0, header.length);
                t[header.length] = (byte) 0xA9;
                t[header.length + 1] = 2;
                t[header.length + 2] = 82;
                t[header.length + 3] = 82;
                t[t.length - 1] = UpdateActivity.BCC(t);
                try {
                    if (write(t) == t.length) {
                        v.setEnabled(false);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                v.setEnabled(true);
                            }
                        }, 1000);
                        // The reply is read on the pool thread rather than the click thread.
                        // Results go to handleMessage only through sendMessage.
                        singleThreadPool.execute(new Runnable() {
                            public void run() {
                                try {
                                    byte[] b = new byte[header.length + 5];
                                    // A reply is accepted only if it is full length, starts with
                                    // the header, has a valid BCC, and carries command 0xA9 with
                                    // length 2. A reply that fails any check is dropped without a
                                    // message.
                                    if (read(b) == b.length && arrayEquals(header, header.length, b, header.length) && b[b.length - 1] == UpdateActivity.BCC(b) && b[header.length] == (byte) 0xA9 && b[header.length + 1] == 2) {
                                        int hand = 0;
                                        byte firstFlag = b[header.length + 2];
                                        byte secondFlag = b[header.length + 3];
                                        // Reverses the Save table. For example, flags (0,1) give
                                        // row 2, and any other pair leaves hand at 0.
                                        if (firstFlag == 1 && secondFlag == 0)
                                            hand = 1;
                                        else if (firstFlag == 0 && secondFlag == 1)
                                            hand = 2;
                                        else if (firstFlag == 0 && secondFlag == 0)
                                            hand = 3;
                                        else if (firstFlag == 1 && secondFlag == 1)
                                            hand = 4;

                                        Message message = new Message();
                                        message.what = MSG_SUCCESS_R;
                                        message.arg1 = hand;
                                        sendMessage(message);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Message message = new Message();
                                    message.what = MSG_ERROR;
                                    sendMessage(message);
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = MSG_ERROR;
                    sendMessage(message);
                }

            }
        } else {
            Toast.makeText(HandOptionsActivity.this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hand_options);
        spinnerHand = findViewById(R.id.spinnerHands);
        findViewById(R.id.buttonSave).setOnClickListener(this);
        findViewById(R.id.buttonRead).setOnClickListener(this);
        // The Read button is hidden, so the read path runs only if it is made visible again.
        findViewById(R.id.buttonRead).setVisibility(View.GONE);
        // Starts the connection as soon as the screen is built. Until it is up, connected() is
        // false and both buttons just show the connection failure toast.
        connectDevice();
    }

    @Override
    protected void onSerialConnected() {

    }

}

/*
 * Turns two on-screen sticks, four reverse switches and four seek bars into eight channel values
 * and streams them to the connected device. UI callbacks write the shared channels and reverses
 * arrays. Once onSerialConnected starts the sender, run packs channels into a fixed-layout frame
 * about every 49 ms until it is interrupted, the connection drops or a write fails. The throttle
 * switch (isJapan) decides which stick drives channels[1] and which drives channels[2], and which
 * stick may stay off-centre. Settings are restored from default preferences in onCreate and saved
 * back in onDestroy, after a final frame with all channel bytes at zero is sent.
 */
package com.galbedex.devicehelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

public class JoystickActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener, Runnable {

    /**
     * Posted by run when a write fails; handleMessage turns it into a short toast.
     */
    private static final int MSG_WRITE_ERROR = 1;

    private RCJoystickView joystickViewLeft;
    private RCJoystickView joystickViewRight;
    private TextView textViewLeft;
    private TextView textViewRight;
    private Switch switchThrottle;
    private Switch switchThrottleAutoCenter;
    private Switch[] switchReverseChannels = new Switch[4];
    private SeekBar seekBarChannel5;
    private SeekBar seekBarChannel6;
    private SeekBar seekBarChannel7;
    private SeekBar seekBarChannel8;

    /**
     * Slots 0..3 stand for channels 1..4; the reverse switches set them and the refresh methods
     * read them to flip an axis sign before scaling.
     */
    private boolean[] reverses = new boolean[switchReverseChannels.length];
    /**
     * Indices 0..3 come from the sticks, at 1500 when centred and ±5 per unit of axis value, e.g.
     * ±500 at strength 100; indices 4..7 come from the seek bars. run reads the array from the
     * sender thread.
     */
    private short[] channels = new short[8];
    private Thread thread;
    /**
     * When true, left-stick x feeds channels[1] and right-stick x feeds channels[2]; when false
     * the two swap.
     */
    private boolean isJapan = false;

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_WRITE_ERROR:
                Toast.makeText(this, "通讯时出错，请重新连接！", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving needs confirmation: only the Yes button reaches the default back behaviour.
        // onOptionsItemSelected routes the Up button through here too.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage("是否退出虚拟摇杆？")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JoystickActivity.super.onBackPressed();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_joystick);

        joystickViewLeft = (RCJoystickView) findViewById(R.id.joystick_left);
        joystickViewRight = (RCJoystickView) findViewById(R.id.joystick_right);
        seekBarChannel5 = (SeekBar) findViewById(R.id.seekbar_channel5);
        seekBarChannel6 = (SeekBar) findViewById(R.id.seekbar_channel6);
        seekBarChannel7 = (SeekBar) findViewById(R.id.seekbar_channel7);
        seekBarChannel8 = (SeekBar) findViewById(R.id.seekbar_channel8);
        textViewLeft = (TextView) findViewById(R.id.textViewLeft);
        textViewRight = (TextView) findViewById(R.id.textViewRight);
        switchThrottle = (Switch) findViewById(R.id.switch_throttle);
        switchThrottleAutoCenter = (Switch) findViewById(R.id.switch_throttle_auto_center);

        // One shared listener maps each reverse switch id to its slot in reverses; any other id is
        // ignored.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()) {
                    case R.id.switch_reverse_channel1:
                        reverses[0] = isChecked;
                        break;
                    case R.id.switch_reverse_channel2:
                        reverses[1] = isChecked;
                        break;
                    case R.id.switch_reverse_channel3:
                        reverses[2] = isChecked;
                        break;
                    case R.id.switch_reverse_channel4:
                        reverses[3] = isChecked;
                        break;
                    default:
                        break;
                }
            }
        };

        // Switches are found by the resource names switch_reverse_channel1..4, so the layout must
        // define those ids. getIdentifier returns 0 for a missing name, and the view cast from
        // that lookup would be null.
        for (int i = 1; i <= switchReverseChannels.length; i++) {
            String id = "switch_reverse_channel" + i;
            switchReverseChannels[i - 1] = (Switch) findViewById(getResources().getIdentifier(id, "id", getPackageName()));
            switchReverseChannels[i - 1].setOnCheckedChangeListener(listener);
        }

        joystickViewLeft.setOnMoveListener(new RCJoystickView.OnMoveListener() {
            @Override
            public void onMove(int angle, int strength) {
                refreshJoystickLeft();
            }
        });

        joystickViewRight.setOnMoveListener(new RCJoystickView.OnMoveListener() {
            @Override
            public void onMove(int angle, int strength) {
                refreshJoystickRight();
            }
        });

        // Registered before preferences are restored, so restoring a changed state already runs
        // setJapan.
        switchThrottle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setJapan(isChecked);
            }
        });

        // Reapplies the current mode so the auto-centre setting reaches whichever stick is allowed
        // to stay off-centre.
        switchThrottleAutoCenter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setJapan(isJapan);
            }
        });

        seekBarChannel5.setOnSeekBarChangeListener(this);
        seekBarChannel6.setOnSeekBarChangeListener(this);
        seekBarChannel7.setOnSeekBarChangeListener(this);
        seekBarChannel8.setOnSeekBarChangeListener(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        isJapan = prefs.getBoolean("joystick_is_japan", false);
        switchThrottle.setChecked(isJapan);
        switchThrottleAutoCenter.setChecked(prefs.getBoolean("joystick_throttle_auto_center", false));

        // reverses is assigned directly as well, because setChecked notifies the listener only
        // when the checked state changes.
        for (int i = 0; i < switchReverseChannels.length; i++) {
            reverses[i] = prefs.getBoolean("joystick_reverses_" + (i + 1), false);
            switchReverseChannels[i].setChecked(reverses[i]);
        }

        seekBarChannel5.setProgress(prefs.getInt("joystick_channel5", 0));
        seekBarChannel6.setProgress(prefs.getInt("joystick_channel6", 0));
        seekBarChannel7.setProgress(prefs.getInt("joystick_channel7", 0));
        seekBarChannel8.setProgress(prefs.getInt("joystick_channel8", 0));
        // Also set directly, because setProgress fires no listener when the value does not change.
        for (SeekBar seekBar : new SeekBar[]{seekBarChannel5, seekBarChannel6, seekBarChannel7, seekBarChannel8}) {
            onProgressChanged(seekBar, seekBar.getProgress(), false);
        }

        // Called unconditionally because setChecked above fires no listener when the state does
        // not change. This also fills the stick channels and labels before any sending starts.
        setJapan(isJapan);
        connectDevice();
    }

    @Override
    public void onDestroy() {
        // The sender is stopped, and waited for, before the stop frame is written. A failure of
        // that last write is ignored.
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException ignore) {
            }
        }

        try {
            write(getStopParams());
        } catch (Exception e) {
        }

        super.onDestroy();

        // The keys match the ones read in onCreate, and commit writes synchronously before the
        // activity is gone.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        editor.putBoolean("joystick_is_japan", switchThrottle.isChecked());
        editor.putBoolean("joystick_throttle_auto_center", switchThrottleAutoCenter.isChecked());

        for (int i = 0; i < switchReverseChannels.length; i++) {
            editor.putBoolean("joystick_reverses_" + (i + 1), switchReverseChannels[i].isChecked());
        }

        editor.putInt("joystick_channel5", seekBarChannel5.getProgress());
        editor.putInt("joystick_channel6", seekBarChannel6.getProgress());
        editor.putInt("joystick_channel7", seekBarChannel7.getProgress());
        editor.putInt("joystick_channel8", seekBarChannel8.getProgress());

        editor.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.seekbar_channel5:
                // Channels 5 and 6 step by 500: progress 0, 1 and 2 give 1000, 1500 and 2000.
                channels[4] = (short) (progress * 500 + 1000);
                break;
            case R.id.seekbar_channel6:
                channels[5] = (short) (progress * 500 + 1000);
                break;
            case R.id.seekbar_channel7:
                // Channels 7 and 8 step by 10, e.g. progress 50 gives 1500.
                channels[6] = (short) (progress * 10 + 1000);
                break;
            case R.id.seekbar_channel8:
                channels[7] = (short) (progress * 10 + 1000);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onSerialConnected() {
        // An older sender is only interrupted, not joined; its loop ends at its next interrupted
        // check or sleep.
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }

        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void run() {
        // Thread.interrupted clears the flag as it reads it. An interrupt that lands during sleep
        // ends the loop through the catch below instead.
        while (!Thread.interrupted() && connected()) {
            try {
                // A failed write reports MSG_WRITE_ERROR once and ends the loop. Sending resumes
                // only when onSerialConnected starts a new thread.
                write(getParamsFrame());
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = MSG_WRITE_ERROR;
                sendMessage(msg);
                break;
            }

            try {
                // Paces frames at roughly 20 per second, plus the time each write takes.
                Thread.sleep(49);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * After the header come two fixed bytes, then each channel as a big-endian 16-bit pair, then
     * eight zero bytes, and a BCC byte last. For example, channel value 1500 = 0x05DC is written
     * as 0x05, 0xDC.
     */
    private byte[] getParamsFrame() {
        byte[] params = new byte[getParamsLength()];
        Arrays.fill(params, (byte) 0);
        System.arraycopy(header, 0, params, 0, header.length);

        int startPos = getStartPos();

        params[startPos + 1] = (byte) 0xA4;
        params[startPos + 2] = (byte) 0x18;

        for (int i = 0; i < channels.length; i++) {
            // The shift keeps the high byte and the mask the low one, so 2000 = 0x07D0 becomes
            // 0x07, 0xD0.
            params[startPos + 3 + i * 2] = (byte) (channels[i] >> 8);
            params[startPos + 4 + i * 2] = (byte) (channels[i] & 0xFF);
        }

        // BCC runs over the whole array, including the last slot, which is still zero at this
        // point.
        params[params.length - 1] = UpdateActivity.BCC(params);

        return params;
    }

    private int getParamsLength() {
        // 27 bytes follow the header: 2 fixed, 16 for channels, 8 zero and 1 checksum.
        return header.length + 27;
    }

    private int getStartPos() {
        // Points at the header's last byte, so startPos + 1 is the first byte after the header.
        return header.length - 1;
    }

    /**
     * Same frame as getParamsFrame, with every channel byte left at zero.
     */
    private byte[] getStopParams() {
        byte[] params = new byte[getParamsLength()];
        Arrays.fill(params, (byte) 0);
        System.arraycopy(header, 0, params, 0, header.length);

        int startPos = getStartPos();

        params[startPos + 1] = (byte) 0xA4;
        params[startPos + 2] = (byte) 0x18;

        params[params.length - 1] = UpdateActivity.BCC(params);

        return params;
    }

    /**
     * Splits the stick into x = strength·sin(angle) and y = strength·cos(angle), then maps each to
     * 1500 + 5·value, truncated by the short cast. Example: angle 90 and strength 100 give x = 100
     * and y ≈ 0, so the x channel gets 2000, or 1000 when its reverse flag is set, and channels[3]
     * stays near 1500.
     */
    private void refreshJoystickLeft() {
        int angle = joystickViewLeft.getAngle();
        int strength = joystickViewLeft.getStrength();

        double radians = Math.toRadians(angle);
        double x = strength * Math.sin(radians);
        double y = strength * Math.cos(radians);

        if (reverses[3])
            y *= -1.0;

        channels[3] = (short) (1500.0 + y * 5.0);

        if (isJapan) {
            if (reverses[1])
                x *= -1.0;

            channels[1] = (short) (1500.0 + x * 5.0);
        } else {
            if (reverses[2])
                x *= -1.0;

            channels[2] = (short) (1500.0 + x * 5.0);
        }

        if (isJapan) {
            textViewLeft.setText(String.format("方向:%4d%%\n升降:%4d%%", (int) y, (int) x));
        } else {
            // The throttle reading rescales x from -100..100 to 0..100 as (x + 100) / 2, so x =
            // -100 reads 0 and x = 0 reads 50. The labels use the values before reversal is
            // applied only for y, since reverses flip x and y in place above.
            textViewLeft.setText(String.format("方向:%4d%%\n油门:%4d%%", (int) y, (int) ((x + 100.0) / 2.0)));
        }
    }

    /**
     * Mirror of refreshJoystickLeft: y always feeds channels[0] under reverses[0], and x goes to
     * whichever of channels[1] and channels[2] the left stick is not using in the current mode.
     */
    private void refreshJoystickRight() {
        int angle = joystickViewRight.getAngle();
        int strength = joystickViewRight.getStrength();

        double radians = Math.toRadians(angle);
        double x = strength * Math.sin(radians);
        double y = strength * Math.cos(radians);

        if (reverses[0])
            y *= -1.0;

        channels[0] = (short) (1500.0 + y * 5.0);

        if (isJapan) {
            if (reverses[2])
                x *= -1.0;

            channels[2] = (short) (1500.0 + x * 5.0);
        } else {
            if (reverses[1])
                x *= -1.0;

            channels[1] = (short) (1500.0 + x * 5.0);
        }

        if (isJapan) {
            textViewRight.setText(String.format("副翼:%4d%%\n油门:%4d%%", (int) y, (int) ((x + 100.0) / 2.0)));
        } else {
            textViewRight.setText(String.format("副翼:%4d%%\n升降:%4d%%", (int) y, (int) x));
        }
    }

    /**
     * The stick whose label shows throttle keeps its position unless the auto-centre switch is on;
     * the other stick always recentres. Both sticks are refreshed so the channels and labels
     * follow the new mapping at once.
     */
    private void setJapan(boolean japan) {
        isJapan = japan;

        if (isJapan) {
            joystickViewLeft.setFixedCenter(true);
            joystickViewLeft.setAutoReCenterButton(true);
            joystickViewRight.setFixedCenter(true);
            joystickViewRight.setAutoReCenterButton(switchThrottleAutoCenter.isChecked());
        } else {
            joystickViewRight.setFixedCenter(true);
            joystickViewRight.setAutoReCenterButton(true);
            joystickViewLeft.setFixedCenter(true);
            joystickViewLeft.setAutoReCenterButton(switchThrottleAutoCenter.isChecked());
        }

        refreshJoystickLeft();
        refreshJoystickRight();
    }
}

/*
 * Shows twelve read-only seek bars, each with a text view, and polls the device for their values.
 * onCreate collects the bar and text view from each item, disables the bars and connects. When the
 * device is ready, onDeviceReady starts a SendThread that sends a -95 command once, then a -79
 * request every 100 ms until interrupted. onDataReceived passes -79 replies to
 * RudderValuesRunnable and decodes -96 replies into UTF-8 text for a UiTask, both on the UI
 * thread. onDestroy stops the thread.
 */
package com.galbedex.devicehelper.ui.activity;

import databinding.ActivityRudderQuantityBinding;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import com.galbedex.devicehelper.R;
import com.zhouyou.view.seekbar.SignSeekBar;

import callbacks.RudderValuesRunnable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

import base.UiTask;

import com.device.helper.base.BaseActivity;

public final class RudderQuantityActivity extends BaseActivity {
    public static final int defaultValue = 0;
    /**
     * Set by onDeviceReady; onDestroy interrupts only the thread stored here and then clears the
     * field.
     */
    public SendThread sendThread;
    /**
     * Both lists are filled in itemIds order, so index i in each refers to item i+1.
     */
    public ArrayList<SignSeekBar> seekBars = new ArrayList<>();
    public ArrayList<TextView> valueViews = new ArrayList<>();

    /**
     * An inner class, so it can call sendData on the enclosing activity.
     */
    public final class SendThread extends Thread {
        public SendThread() {
            super();
            Intrinsics.checkNotNullParameter(RudderQuantityActivity.this, "this$0");
        }

        @Override
        public final void run() {
            super.run();
            byte[] header = BaseActivity.header;
            // Built once and resent unchanged on every poll. Layout is header, -79, 2, 82, 1,
            // checksum.
            byte[] request = new byte[header.length + 5];
            int length = header.length;
            System.arraycopy(header, 0, request, 0, length);
            request[length] = -79;
            request[length + 1] = 2;
            request[length + 2] = 82;
            request[length + 3] = 1;
            // XOR checksum of all bytes before the last one
            byte checksum = request[0];
            int end = request.length - 1;
            for (int i = 1; i < end; i++) {
                checksum ^= request[i];
            }
            request[length + 4] = checksum;

            // Same layout with command -95, sent once before polling starts.
            byte[] initialCommand = new byte[header.length + 5];
            System.arraycopy(header, 0, initialCommand, 0, length);
            initialCommand[length] = -95;
            initialCommand[length + 1] = 2;
            initialCommand[length + 2] = 82;
            initialCommand[length + 3] = 1;
            byte initialChecksum = initialCommand[0];
            int initialEnd = initialCommand.length - 1;
            for (int i = 1; i < initialEnd; i++) {
                initialChecksum ^= initialCommand[i];
            }
            initialCommand[length + 4] = initialChecksum;
            RudderQuantityActivity.this.sendData(initialCommand);
            try {
                // An interrupt during this first pause ends the thread before any poll is sent.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                return;
            }
            // poll the channel values until the thread is interrupted
            while (!isInterrupted()) {
                RudderQuantityActivity.this.sendData(request);
                try {
                    // A throwing sleep clears the interrupt flag. Calling interrupt() sets it
                    // again, so the loop condition sees it and exits instead of polling forever.
                    Thread.sleep(100L);
                } catch (Exception e) {
                    interrupt();
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ActivityRudderQuantityBinding activityRudderQuantityBinding =
                DataBindingUtil.setContentView(this, R.layout.activity_rudder_quantity);

        int[] itemIds = {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6, R.id.item7,
                R.id.item8, R.id.item9, R.id.item10, R.id.item11, R.id.item12};
        for (int itemId : itemIds) {
            View item = findViewById(itemId);
            // Each item layout has to contain a search_bar and a tv view.
            SignSeekBar seekBar = (SignSeekBar) item.findViewById(R.id.search_bar);
            TextView textView = (TextView) item.findViewById(R.id.tv);
            if (seekBars != null) {
                seekBars.add(seekBar);
            }
            if (valueViews != null) {
                valueViews.add(textView);
            }
        }

        Iterator<SignSeekBar> it = seekBars.iterator();
        while (it.hasNext()) {
            SignSeekBar seekBar = it.next();
            if (seekBar != null) {
                // The bars only display values, so click, enabled state and focus are all turned
                // off.
                seekBar.setClickable(false);
            }
            if (seekBar != null) {
                seekBar.setEnabled(false);
            }
            if (seekBar != null) {
                seekBar.setFocusable(false);
            }
        }
        connectDevice();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        SendThread thread = sendThread;
        if (thread != null) {
            // A thread that has already passed the loop check can still send one more request
            // before it stops.
            thread.interrupt();
        }
        sendThread = null;
    }

    @Override
    public final void onDataReceived(byte[] data) {
        Byte command = data[header.length];
        if (command != null && command == -79) {
            Ref.ByteRef count = new Ref.ByteRef();
            Ref.IntRef offset = new Ref.IntRef();
            // The values start at header.length+2. The count comes from the byte before them, at
            // header.length+1.
            offset.element = header.length + 2;
            count.element = data[offset.element - 1];
            // The count, data and offset go to the runnable in Ref holders.
            runOnUiThread(new RudderValuesRunnable(count, data, offset, this));
        } else if (command != null && command == -96) {
            byte size = data[header.length + 1];
            // size covers the two prefix bytes plus the text. A signed byte above 127 reads as
            // negative and is rejected by size < 2. For example, size 5 means 3 text bytes
            // starting at header.length+4, and the frame needs at least header.length+7 bytes.
            if (size < 2 || header.length + 2 + size > data.length) {
                return;
            }
            byte[] prefix = new byte[2];
            byte[] textBytes = new byte[(size - 2)];
            System.arraycopy(data, header.length + 2, prefix, 0, 2);
            System.arraycopy(data, header.length + 2 + 2, textBytes, 0, size - 2);
            Charset charset = Charset.forName("utf-8");
            Intrinsics.checkNotNullExpressionValue(charset, "forName(\"utf-8\")");
            String text = new String(textBytes, charset);
            // The decoded text is handed to a UiTask with mode 5.
            runOnUiThread(new UiTask(text, this, 5));
        }
    }

    @Override
    public final void onDeviceReady() {
        // Each call starts a new thread and overwrites the field; an earlier thread is interrupted
        // first, so that only one polls.
        if (sendThread != null) {
            sendThread.interrupt();
        }
        RudderQuantityActivity.SendThread thread = new RudderQuantityActivity.SendThread();
        // The field is stored before start() so that onDestroy can reach this thread.
        sendThread = thread;
        thread.start();
    }
}

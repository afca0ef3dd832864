/*
 * Screen that binds activity_blend, attaches a switch listener and two click listeners, then
 * connects to the device. Once the device is ready, it posts an ActivityTask to the shared handler
 * after 300 ms. Replies with command byte -66 carry two status bytes: "OK" or "NO" are logged, and
 * any other pair is passed to a UiTask on the UI thread. sendSaveCommand builds the matching -66
 * frame with an XOR checksum and sends it.
 */
package com.galbedex.devicehelper.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import databinding.ActivityBlendBinding;

import com.galbedex.devicehelper.R;

import callbacks.PrimaryClickListener;
import callbacks.SecondaryClickListener;
import callbacks.SwitchCheckedListener;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import base.ActivityTask;
import base.UiTask;

import com.device.helper.base.BaseActivity;
import com.device.helper.utils.Logger;
import com.galbedex.devicehelper.utils.LibKit;

public final class BlendActivity extends BaseActivity {
    /**
     * Passed as the second argument to both click listeners.
     */
    public static final int defaultValue = 0;
    /**
     * Assigned in onCreate. Later reads check it and report an unset value as property mBind.
     */
    public ActivityBlendBinding binding;

    @Override
    public final void onDeviceReady() {
        // The shared handler of the main looper.
        Handler handler = LibKit.INSTANCE.getHandler();
        if (handler != null) {
            // If no handler is available, the task is skipped rather than run immediately.
            handler.postDelayed(new ActivityTask(this, 2), 300L);
        }
    }

    @Override
    public final void onDataReceived(byte[] bytes) {
        // The command byte comes right after the header. A frame too short for the status bytes
        // below is dropped.
        if (bytes.length < header.length + 4) {
            return;
        }
        // The check above ensures the bytes at header.length through header.length+3 exist.
        Byte command = bytes[header.length];
        if (command != null && command == -66) {
            Ref.ObjectRef<byte[]> reply = new Ref.ObjectRef<>();
            reply.element = new byte[2];
            // The status pair starts at header.length+2, skipping the byte right after the
            // command.
            System.arraycopy(bytes, header.length + 2, reply.element, 0, 2);
            // "OK" means saved, "NO" means failed
            if (reply.element[0] == 79 && reply.element[1] == 75) {
                Logger messages = Logger.INSTANCE;
                String string = getString(R.string.save_successful);
                Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.save_successful)");
                messages.log(string);
            } else if (reply.element[0] != 78 || reply.element[1] != 79) {
                // The Ref holder is handed to the task together with mode 1.
                runOnUiThread(new UiTask(this, reply, 1));
            } else {
                Logger failedMessages = Logger.INSTANCE;
                String failedString = getString(R.string.save_failed);
                Intrinsics.checkNotNullExpressionValue(failedString, "getString(R.string.save_failed)");
                failedMessages.log(failedString);
            }
        }
    }


    /**
     * Frame layout is header, -66, 2, 82, 1, checksum, for a total of header.length+5 bytes.
     */
    public final void sendSaveCommand() {
        byte[] command = new byte[header.length + 5];
        int length = header.length;
        System.arraycopy(header, 0, command, 0, length);
        command[length] = -66;
        command[length + 1] = 2;
        command[length + 2] = 82;
        command[length + 3] = 1;
        // XOR checksum of all bytes before the last one
        byte checksum = command[0];
        int end = command.length - 1;
        // Starts at index 1 because the checksum was seeded with byte 0. It stops before the last
        // index, which holds the checksum itself.
        for (int i = 1; i < end; i++) {
            checksum ^= command[i];
        }
        // length+4 is command.length-1, so the checksum goes into the last byte
        // that the loop left out.
        command[length + 4] = checksum;
        sendData(command);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ViewDataBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_blend);
        Intrinsics.checkNotNullExpressionValue(binding, "setContentView(this, R.layout.activity_blend)");
        ActivityBlendBinding mBind = (ActivityBlendBinding) binding;
        this.binding = mBind;
        // The switch gets a listener only if the binding has that view.
        CompoundButton switchView = mBind.switchView;
        if (switchView != null) {
            switchView.setOnCheckedChangeListener(new SwitchCheckedListener(this));
        }
        ActivityBlendBinding mBind2 = this.binding;
        if (mBind2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBind");
            throw null;
        }
        View primaryView = mBind2.primaryView;
        if (primaryView != null) {
            primaryView.setOnClickListener(new PrimaryClickListener(this, defaultValue));
        }
        ActivityBlendBinding mBind3 = this.binding;
        if (mBind3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBind");
            throw null;
        }
        View secondaryView = mBind3.secondaryView;
        if (secondaryView != null) {
            secondaryView.setOnClickListener(new SecondaryClickListener(this, defaultValue));
        }
        // Runs last, after the content view and all listeners are in place.
        connectDevice();
    }
}

/*
 * Listens to the blend switch and, together with the two option click listeners, routes each
 * change through writeState. writeState highlights the chosen option and sends one frame with the
 * on/off flag and the option. UiTask detaches this listener while it shows the device's state, so
 * that display sends nothing back.
 */
package callbacks;

import android.widget.CompoundButton;

import base.UiTask;

import com.galbedex.devicehelper.BaseActivity;
import com.galbedex.devicehelper.ui.activity.BlendActivity;

/**
 * Turns blending on or off on the device, keeping the chosen option.
 */
public final class SwitchCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final BlendActivity activity;

    public SwitchCheckedListener(BlendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The option comes from the highlighted view: when the secondary view is selected, the
        // default plus one is sent.
        writeState(activity, isChecked, BlendActivity.defaultValue + (activity.binding.secondaryView.isSelected() ? 1 : 0));
    }

    /** Shows the option chosen and sends the blend state: header, 0xBE, 2, on/off, option, XOR check byte. */
    static void writeState(BlendActivity activity, boolean on, int option) {
        UiTask.select(activity.binding.primaryView, option == BlendActivity.defaultValue);
        UiTask.select(activity.binding.secondaryView, option != BlendActivity.defaultValue);
        // Five bytes follow the header: the command, length 2, two payload bytes and the check
        // byte. A 2-byte header gives a 7-byte frame.
        byte[] frame = new byte[BaseActivity.header.length + 5];
        System.arraycopy(BaseActivity.header, 0, frame, 0, BaseActivity.header.length);
        frame[BaseActivity.header.length] = (byte) 0xBE;
        frame[BaseActivity.header.length + 1] = 2;
        frame[BaseActivity.header.length + 2] = (byte) (on ? 1 : 0);
        frame[BaseActivity.header.length + 3] = (byte) option;
        frame[frame.length - 1] = BaseActivity.BCC(frame, frame.length);
        activity.sendData(frame);
    }
}

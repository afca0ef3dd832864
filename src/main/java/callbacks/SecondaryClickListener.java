/*
 * Click handler for the secondary blend option. It sends the switch's on/off state, with the
 * constructed value plus one, through SwitchCheckedListener.writeState; e.g. a value of 3 sends
 * option 4.
 */
package callbacks;

import android.view.View;

import com.galbedex.devicehelper.ui.activity.BlendActivity;

/**
 * Chooses the secondary blend option, the one after the screen's default option.
 */
public final class SecondaryClickListener implements View.OnClickListener {
    private final BlendActivity activity;
    private final int defaultValue;

    public SecondaryClickListener(BlendActivity activity, int defaultValue) {
        this.activity = activity;
        this.defaultValue = defaultValue;
    }

    @Override
    public void onClick(View v) {
        SwitchCheckedListener.writeState(activity, activity.binding.switchView.isChecked(), defaultValue + 1);
    }
}

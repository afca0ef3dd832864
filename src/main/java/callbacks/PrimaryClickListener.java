/*
 * Click handler for the primary blend option. It sends the switch's current on/off state, with the
 * value given at construction, through SwitchCheckedListener.writeState, which also highlights the
 * chosen view.
 */
package callbacks;

import android.view.View;

import com.galbedex.devicehelper.ui.activity.BlendActivity;

/**
 * Chooses the primary blend option, whose value is the screen's default option.
 */
public final class PrimaryClickListener implements View.OnClickListener {
    private final BlendActivity activity;
    private final int defaultValue;

    public PrimaryClickListener(BlendActivity activity, int defaultValue) {
        this.activity = activity;
        this.defaultValue = defaultValue;
    }

    @Override
    public void onClick(View v) {
        SwitchCheckedListener.writeState(activity, activity.binding.switchView.isChecked(), defaultValue);
    }
}

package base;

import com.galbedex.devicehelper.ui.activity.BlendActivity;

/**
 * A delayed step of BlendActivity; code 2 asks the device for its blend state.
 */
public final class ActivityTask implements Runnable {
    private final BlendActivity activity;
    private final int code;

    public ActivityTask(BlendActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void run() {
        if (code == 2) {
            activity.sendSaveCommand();
        }
    }
}

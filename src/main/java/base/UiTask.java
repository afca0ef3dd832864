package base;

import android.graphics.Color;
import android.view.View;

import com.galbedex.devicehelper.ui.activity.BlendActivity;
import com.galbedex.devicehelper.ui.activity.RudderQuantityActivity;

import callbacks.SwitchCheckedListener;
import kotlin.jvm.internal.Ref;

/**
 * A step on the main thread. Code 1 shows the blend state the device sent (on/off, then the option:
 * the default value for the primary option, the next for the secondary) on BlendActivity; code 5 shows the device's text as the
 * title of RudderQuantityActivity.
 */
public final class UiTask implements Runnable {
    private static final int SELECTED = Color.rgb(0xBB, 0xDE, 0xFB);

    private final int code;
    private BlendActivity blend;
    private Ref.ObjectRef<byte[]> state;
    private String text;
    private RudderQuantityActivity rudder;

    public UiTask(BlendActivity activity, Ref.ObjectRef<byte[]> state, int code) {
        this.blend = activity;
        this.state = state;
        this.code = code;
    }

    public UiTask(String text, RudderQuantityActivity activity, int code) {
        this.text = text;
        this.rudder = activity;
        this.code = code;
    }

    @Override
    public void run() {
        if (code == 1) {
            byte[] bytes = state.element;
            // Shown without writing it back to the device.
            blend.binding.switchView.setOnCheckedChangeListener(null);
            blend.binding.switchView.setChecked(bytes[0] != 0);
            blend.binding.switchView.setOnCheckedChangeListener(new SwitchCheckedListener(blend));
            select(blend.binding.primaryView, bytes[1] == BlendActivity.defaultValue);
            select(blend.binding.secondaryView, bytes[1] != BlendActivity.defaultValue);
        } else if (code == 5) {
            rudder.setTitle(text);
        }
    }

    public static void select(View view, boolean selected) {
        view.setSelected(selected);
        view.setBackgroundColor(selected ? SELECTED : Color.TRANSPARENT);
    }
}

package callbacks;

import com.galbedex.devicehelper.ui.activity.RudderQuantityActivity;

import kotlin.jvm.internal.Ref;

/**
 * Shows the channel values of a 0xB1 reply: count bytes from offset, one big-endian value in µs
 * (1000 to 2000) per channel, on the channel bars and their texts.
 */
public final class RudderValuesRunnable implements Runnable {
    private final Ref.ByteRef count;
    private final byte[] data;
    private final Ref.IntRef offset;
    private final RudderQuantityActivity activity;

    public RudderValuesRunnable(Ref.ByteRef count, byte[] data, Ref.IntRef offset, RudderQuantityActivity activity) {
        this.count = count;
        this.data = data;
        this.offset = offset;
        this.activity = activity;
    }

    @Override
    public void run() {
        int values = Math.min((count.element & 0xFF) / 2, activity.seekBars.size());
        for (int i = 0; i < values; i++) {
            int at = offset.element + i * 2;
            int value = ((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF);
            activity.seekBars.get(i).setProgress(value - 1000);
            activity.valueViews.get(i).setText(String.valueOf(value));
        }
    }
}

package app.device.common.ui.widget;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Accepts the single-byte characters 32 to 127, so that a Bluetooth name fits its byte limit.
 */
public class NameKeyListener extends NumberKeyListener {
    @Override
    protected char[] getAcceptedChars() {
        char[] chars = new char[96];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (i + 32);
        }
        return chars;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_TEXT;
    }
}

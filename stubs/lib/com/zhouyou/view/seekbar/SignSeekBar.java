/*
 * Stand-in for the SignSeekBar library, which no registry serves: a plain seek bar.
 */
package com.zhouyou.view.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SignSeekBar extends SeekBar {
    public SignSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

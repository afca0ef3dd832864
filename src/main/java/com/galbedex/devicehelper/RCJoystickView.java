/*
 * Draws a stick as two circles, a base around (centerX, centerY) and a knob at (knobX, knobY),
 * both sized from the view's smaller side. Each touch goes through moveKnob. It clamps the
 * finger's offset to the base radius, stores the knob position, angle and strength, redraws, and
 * tells the listener. The center comes from the view size on every size change or when fixedCenter
 * is set to true. With fixedCenter false, the center is also moved to each ACTION_DOWN point.
 */
package com.galbedex.devicehelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A virtual stick. The knob follows the finger inside the base circle; the listener gets the
 * direction as an angle in degrees, measured counter-clockwise from the right (0 is right, 90 is
 * up), and the deflection as 0 to 100.
 */
public class RCJoystickView extends View {

    public interface OnMoveListener {
        void onMove(int angle, int strength);
    }

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnMoveListener listener;
    /**
     * When false, ACTION_DOWN moves the base center to the finger instead of keeping it at the
     * middle of the view.
     */
    private boolean fixedCenter = true;
    private boolean autoReCenter = true;
    /**
     * All four are view pixels. The knob always stays within radius() of the center.
     */
    private float centerX, centerY, knobX, knobY;
    /**
     * Last values handed to the listener, kept for the getters.
     */
    private int angle, strength;

    public RCJoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setColor(Color.LTGRAY);
        knobPaint.setColor(Color.DKGRAY);
    }

    public void setOnMoveListener(OnMoveListener listener) {
        this.listener = listener;
    }

    /** With a fixed center the stick is centred in the view; otherwise where the finger lands. */
    public void setFixedCenter(boolean fixedCenter) {
        this.fixedCenter = fixedCenter;
        if (fixedCenter) {
            resetCenter();
        }
    }

    /** With auto re-center the knob springs back when the finger lifts. */
    public void setAutoReCenterButton(boolean autoReCenter) {
        this.autoReCenter = autoReCenter;
    }

    public int getAngle() {
        return angle;
    }

    public int getStrength() {
        return strength;
    }

    private float radius() {
        // Eighty percent of half the smaller side. For example, a 200 by 300 view gives 100 * 0.8
        // = 80 pixels.
        return Math.min(getWidth(), getHeight()) / 2f * 0.8f;
    }

    private void resetCenter() {
        centerX = knobX = getWidth() / 2f;
        centerY = knobY = getHeight() / 2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // getWidth and getHeight are 0 before layout, so the center is recomputed once the real
        // size is known.
        resetCenter();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, radius(), basePaint);
        canvas.drawCircle(knobX, knobY, radius() / 3f, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!fixedCenter) {
                    centerX = event.getX();
                    centerY = event.getY();
                }
                moveKnob(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveKnob(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (autoReCenter) {
                    // Moving to the center gives distance 0, so the listener receives angle 0 and
                    // strength 0.
                    moveKnob(centerX, centerY);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveKnob(float x, float y) {
        float dx = x - centerX;
        // Screen y grows downward. Flipping it here makes up positive, so atan2 measures angles
        // counter-clockwise.
        float dy = centerY - y;
        double distance = Math.hypot(dx, dy);
        double max = radius();
        if (distance > max) {
            // Scales both offsets by the same factor, which keeps the direction and puts the knob
            // on the rim.
            dx *= max / distance;
            dy *= max / distance;
            distance = max;
        }
        knobX = centerX + dx;
        knobY = centerY - dy;
        // Distance as a percent of the radius. A drag of 40 pixels with radius 80 gives 50. A zero
        // radius, as before layout, gives 0 instead of dividing by zero.
        strength = max > 0 ? (int) Math.round(distance * 100 / max) : 0;
        // atan2 returns -180 to 180. Adding 360 and taking the remainder maps it to 0 to 359, so
        // straight down (dx 0, dy -50) becomes -90 + 360 = 270.
        angle = strength == 0 ? 0 : (int) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        invalidate();
        if (listener != null) {
            listener.onMove(angle, strength);
        }
    }
}

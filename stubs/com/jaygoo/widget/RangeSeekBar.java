// Stand-in for the jaygoo RangeSeekBar library, which no package registry here serves: a slider
// over 0..100 with two thumbs, drawn as plain shapes. A touch moves the nearer thumb: the listener
// hears onStartTrackingTouch on down, onRangeChanged on each move and onStopTrackingTouch on up.
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {

    public interface OnRangeChangedListener {
        void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser);

        void onStartTrackingTouch(RangeSeekBar view, boolean isLeft);

        void onStopTrackingTouch(RangeSeekBar view, boolean isLeft);
    }

    private static final float RANGE = 100;

    private float min = 0;
    private float max = RANGE;
    private boolean trackingLeft;
    private OnRangeChangedListener listener;
    private final float thumbRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Any attributes in attrs, such as the library's rsb_min and rsb_max, reach only View in this
     * stub, so the range stays 0 to 100 and the colours and sizes stay as onDraw sets them, unlike
     * the library, which reads them from XML.
     */
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 10 * context.getResources().getDisplayMetrics().density;
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    public void setValue(float min, float max) {
        this.min = Math.max(0, Math.min(min, max));
        this.max = Math.min(RANGE, Math.max(min, max));
        invalidate();
    }

    public float[] getCurrentRange() {
        return new float[]{min, max};
    }

    private float trackWidth() {
        return getWidth() - 2 * thumbRadius;
    }

    private float xOf(float value) {
        return thumbRadius + trackWidth() * value / RANGE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float value = Math.max(0, Math.min(RANGE, (event.getX() - thumbRadius) * RANGE / trackWidth()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                trackingLeft = Math.abs(value - min) < Math.abs(value - max) || (value <= min && min == max);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, trackingLeft);
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (trackingLeft) {
                    min = Math.min(value, max);
                } else {
                    max = Math.max(value, min);
                }
                if (listener != null) {
                    listener.onRangeChanged(this, min, max, true);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        listener.onStopTrackingTouch(this, trackingLeft);
                    }
                }
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(0xffbdbdbd);
        canvas.drawLine(xOf(0), y, xOf(RANGE), y, paint);
        paint.setColor(0xff1ca67f);
        canvas.drawLine(xOf(min), y, xOf(max), y, paint);
        canvas.drawCircle(xOf(min), y, thumbRadius, paint);
        canvas.drawCircle(xOf(max), y, thumbRadius, paint);
    }
}

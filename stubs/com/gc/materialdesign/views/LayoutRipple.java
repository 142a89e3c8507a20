/*
 * Stand-in for LayoutRipple of the com.gc.materialdesign views library, which no registry serves:
 * a clickable RelativeLayout whose touch feedback is a circle that grows from the touch point.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class LayoutRipple extends RelativeLayout {
    public Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float rippleSpeed = 10f;
    public float rippleX = -1, rippleY, rippleRadius;

    public LayoutRipple(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setWillNotDraw(false);
        ripplePaint.setColor(0x40ffffff);
    }

    /** How many pixels the ripple's radius grows each frame. */
    public void setRippleSpeed(float rippleSpeed) {
        this.rippleSpeed = rippleSpeed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            rippleX = event.getX();
            rippleY = event.getY();
            rippleRadius = 0;
            invalidate();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (rippleX < 0) {
            return;
        }
        canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
        rippleRadius += rippleSpeed;
        if (rippleRadius > getWidth() + getHeight()) {
            rippleX = -1;
        }
        postInvalidateOnAnimation();
    }
}

/*
 * Draws a filled circle in the paint's colour, with an optional drawable centred in it, and adds
 * itself to the activity's content frame the first time it is shown. The Builder makes one button
 * in its constructor and writes every with... call straight into it. create() returns that same
 * instance, so a Builder call made after create() still changes the returned button. Showing
 * attaches the view only while it has no parent. Hiding sets GONE but keeps it attached, and
 * removeFromView detaches it, so the next show adds it again with the size, gravity and margins
 * current at that time.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A round button of one colour with a drawable in its middle, shown over the activity's content.
 * Nothing shows after create(): showFloatingActionButton() puts it over android.R.id.content at
 * its gravity and margins (sizes in dp).
 */
public class FloatingActionButton extends View
{
    private static final String _tag = "floating-action-button-java";

    private final Activity _activity;
    private final Paint    _paint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable       _drawable = null;
    private int            _gravity  = Gravity.BOTTOM | Gravity.RIGHT;
    /**
     * Width and height in dp; for example, 56 dp at density 2.0 becomes 112 px through _px.
     */
    private int            _size     = 56;
    /**
     * Left, top, right, bottom in dp, the order setMargins takes; all zero until withMargins
     * replaces the whole array.
     */
    private int[]          _margins  = new int[4];

    private FloatingActionButton(Activity activity)
    {
        super(activity);
        _activity = activity;
    }

    private int _px(int dp)
    {
        // Rounds to the nearest pixel, for example 5 dp at density 1.5 is 7.5 and becomes 8.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is the smaller half-side, so a view that is not square still shows a whole
        // circle; a 112x100 view gives radius 50.
        canvas.drawCircle(cx, cy, Math.min(cx, cy), _paint);

        if (_drawable != null)
        {
            int side = Math.min(getWidth(), getHeight());
            // A drawable without a positive intrinsic size takes half the shorter side, and a
            // larger one is capped to the shorter side. For example, a 200 px icon in a 112x100
            // view is drawn 100 px wide.
            int w = _drawable.getIntrinsicWidth() > 0 ? Math.min(_drawable.getIntrinsicWidth(), side) : side / 2;
            int h = _drawable.getIntrinsicHeight() > 0 ? Math.min(_drawable.getIntrinsicHeight(), side) : side / 2;
            _drawable.setBounds(Math.round(cx - w / 2f), Math.round(cy - h / 2f), Math.round(cx + w / 2f), Math.round(cy + h / 2f));
            _drawable.draw(canvas);
        }
    }

    public void showFloatingActionButton()
    {
        // Adds the view only once; on a button that is already attached, this call only changes
        // visibility.
        if (getParent() == null)
        {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(_px(_size), _px(_size), _gravity);
            params.setMargins(_px(_margins[0]), _px(_margins[1]), _px(_margins[2]), _px(_margins[3]));
            ((ViewGroup) _activity.findViewById(android.R.id.content)).addView(this, params);
        }
        setVisibility(View.VISIBLE);
        Logger.debug(_tag, "showFloatingActionButton: shown");
    }

    public void hideFloatingActionButton()
    {
        setVisibility(View.GONE);
        Logger.debug(_tag, "hideFloatingActionButton: hidden");
    }

    public boolean isHidden()
    {
        // Counts as hidden before the first show as well as after hideFloatingActionButton or
        // removeFromView.
        return getParent() == null || getVisibility() != View.VISIBLE;
    }

    public void removeFromView()
    {
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(this);
    }

    public static class Builder
    {
        private final FloatingActionButton _button;

        public Builder(Activity activity)
        {
            _button = new FloatingActionButton(activity);
        }

        public Builder withDrawable(Drawable drawable)
        {
            _button._drawable = drawable;
            return this;
        }

        public Builder withButtonColor(int color)
        {
            _button._paint.setColor(color);
            return this;
        }

        public Builder withGravity(int gravity)
        {
            _button._gravity = gravity;
            return this;
        }

        public Builder withButtonSize(int dp)
        {
            _button._size = dp;
            return this;
        }

        public Builder withMargins(int left, int top, int right, int bottom)
        {
            _button._margins = new int[] { left, top, right, bottom };
            return this;
        }

        public FloatingActionButton create()
        {
            return _button;
        }
    }
}

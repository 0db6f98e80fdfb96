/*
 * Intercepts a downward drag that starts while the child is scrolled to its top, and calls
 * onRefresh when the finger lifts far enough down.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Small working replacement for the support library's SwipeRefreshLayout, which no reachable
 * registry serves: while enabled, a long downward swipe from the child's top calls onRefresh();
 * while refreshing a circle shows.
 */
public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final int touchSlop;
    private final float triggerDistance;
    private final float indicatorRadius;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean tracking;
    private float startY;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 64 * density;
        indicatorRadius = 16 * density;
        indicatorPaint.setColor(0xFF1E88E5);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        invalidate();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event) && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && event.getY() - startY > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return track(event);
    }

    /** Follows one gesture; returns whether it may still become a refresh. */
    private boolean track(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                tracking = isEnabled() && !refreshing && !getChildAt(0).canScrollVertically(-1);
                break;
            case MotionEvent.ACTION_UP:
                if (tracking && event.getY() - startY > triggerDistance && listener != null) {
                    listener.onRefresh();
                }
                tracking = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
        }
        return tracking;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (refreshing) {
            // This stub draws a fixed blue circle, while the library's layout shows an animated
            // progress spinner.
            canvas.drawCircle(getWidth() / 2f, 2 * indicatorRadius, indicatorRadius, indicatorPaint);
        }
    }
}

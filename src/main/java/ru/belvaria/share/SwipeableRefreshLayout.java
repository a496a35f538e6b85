/*
 * Inspects every touch before the refresh layout sees it. ACTION_DOWN records the start point. An
 * early MOVE that passes the horizontal gate cancels the gesture for the wrapped layout and claims
 * the rest of it. The matching UP fires the listener only if the final movement is long and flat
 * enough. Every event of a claimed gesture returns true and never reaches super.
 */
package ru.belvaria.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * SwipeRefreshLayout keeps pull-to-refresh but also reports a deliberate
 * horizontal gesture to a listener. The strict gate prevents misfires from
 * ordinary vertical list scrolling.
 */
public class SwipeableRefreshLayout extends SwipeRefreshLayout {
    public interface SwipeListener { void onSwipe(int direction); }

    private SwipeListener swipeListener;
    private float downX;
    private float downY;
    private boolean horizontalSwipe;

    public SwipeableRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            horizontalSwipe = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !horizontalSwipe) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            // The gate scales with density: at 2.0 the slop is 24 px, so dx 30 with dy 20 passes,
            // because 30 ≥ 24 and 30 > 20 × 1.2.
            float touchSlop = 12f * getResources().getDisplayMetrics().density;
            if (Math.abs(dx) >= touchSlop && Math.abs(dx) > Math.abs(dy) * 1.2f) {
                horizontalSwipe = true;
                // A synthetic CANCEL makes the refresh layout and its children drop the gesture
                // they had already started.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && horizontalSwipe) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            // The final check is stricter than the start gate: at density 2.0 it needs at least
            // 112 px and a 1.3 ratio, so a short horizontal flick is swallowed without firing.
            float minDistance = 56f * getResources().getDisplayMetrics().density;
            if (Math.abs(dx) >= minDistance && Math.abs(dx) > Math.abs(dy) * 1.3f && swipeListener != null) {
                // Leftward movement reports 1 and rightward movement reports -1.
                swipeListener.onSwipe(dx < 0 ? 1 : -1);
            }
            horizontalSwipe = false;
            return true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            horizontalSwipe = false;
        }

        if (horizontalSwipe) return true;
        return super.dispatchTouchEvent(event);
    }
}

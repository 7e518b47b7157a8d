/*
 * A GridLayoutManager that, on large screens, picks its column count from the RecyclerView's real
 * width each time it is attached to a window. If the view has not been laid out yet, it puts off
 * the choice until the first global layout, using a one-shot listener. The view is held weakly and
 * dropped on detach, so the manager never keeps a detached view alive.
 */
package com.normerio.Maroon5MemoriesSong;

import android.os.Build;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends android.support.v7.widget.GridLayoutManager {

    /**
     * While this reference is empty, before attach or after detach, computeSpanCount returns its
     * argument unchanged.
     */
    protected WeakReference<android.support.v7.widget.RecyclerView> recyclerViewRef =
            new WeakReference<android.support.v7.widget.RecyclerView>(null);
    /**
     * Mirrors the last value passed to setSpanCount and is the starting point for each recount.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(android.content.Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries from spanCount up to spanCount+8 columns and keeps the count whose column width is
     * nearest the target. Example: view width 1200, screen width 1000, spanCount 2 gives a target
     * of 500; 2 columns are 600 wide (off by 100), 3 are 400 (off by 100, no better), 4 are 300
     * (off by 200, worse than the last step), so it returns 2. Screens that are not large keep
     * spanCount.
     */
    protected final int computeSpanCount(int spanCount) {
        final android.support.v7.widget.RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        else {
            if (recyclerView.getWidth() == 0) {
                // this RecyclerView is not laid out yet, we delay span count update
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new SpanUpdater(recyclerView));
                return spanCount;
            }
            android.content.Context context = recyclerView.getContext();
            if(ScreenUtils.isLargeScreen(context)) {
                int width = recyclerView.getWidth();
                int minDivisor = spanCount;
                // The target is the full screen width split into spanCount columns, measured
                // against the view's own width.
                int targetColumnWidth = ScreenUtils.getScreenWidth(context) / spanCount;
                int minimumOffset = Integer.MAX_VALUE;
                int previousOffset = Integer.MAX_VALUE;
                // pick the column count whose column width is closest to the target width
                for (int x = 0; x < 9; x++) {
                    int diff = Math.abs((width / (spanCount + x)) - targetColumnWidth);
                    if (diff < minimumOffset) {
                        minimumOffset = diff;
                        minDivisor = (spanCount + x);
                    } else {
                        // Stops once the distance grows after a step that did not improve it. Ties
                        // keep the smaller count, because only a strictly smaller distance
                        // replaces the best.
                        if (diff > previousOffset) {
                            return minDivisor;
                        }
                    }
                    previousOffset = diff;
                }
                return minDivisor;
            }else {
                recyclerView.getWidth();
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(android.support.v7.widget.RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<android.support.v7.widget.RecyclerView>(view);
        // Recomputed on every attach, starting from the last span count.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(android.support.v7.widget.RecyclerView view,
                                     android.support.v7.widget.RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<android.support.v7.widget.RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdater implements
            android.view.ViewTreeObserver.OnGlobalLayoutListener {

        public SpanUpdater(android.support.v7.widget.RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself before recomputing, so it runs once per time it is added
            // rather than on every later layout pass.
            android.support.v7.widget.RecyclerView recyclerView = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // removeOnGlobalLayoutListener(...) needs API 16
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(
                        this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(
                        this);
            }
            ((android.support.v7.widget.GridLayoutManager) this.recyclerView
                    .getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }

        private android.support.v7.widget.RecyclerView recyclerView;
    }

}

/*
 * Grid layout manager that widens its span count to suit the RecyclerView it is attached to. When
 * attached it computes a span count from the view's width; if the width is still zero it waits for
 * a global layout and computes again then. The requested count is kept in the spanCount field
 * through the setSpanCount override, while computed counts go straight to the superclass, so each
 * computation starts again from the requested count.
 */
package com.welronor.com;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached view alive; while it is empty, computeSpanCount
     * returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    protected int spanCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries up to nine counts from spanCount upward and keeps the one whose column width is
     * closest to the screen width divided by spanCount, stopping once the difference grows.
     * Example: spanCount 2, screen 1080, layout 1600: 3 gives 533 (diff 7), 4 gives 400 (diff 140)
     * and stops, so 3.
     */
    protected final int computeSpanCount(final int spanCount) {
        int result = spanCount;
        final RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return spanCount;
        }
        if (rv.getWidth() == 0) {
            // Until layout the width is 0, so the listener recomputes once it is known and the
            // requested count is returned for now.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(
                    new LayoutListener(rv));
        } else {
            final Context context = rv.getContext();
            if (ThemeUtils.hasAdaptiveColumns(context)) {
                // pick the span count whose column width is closest to the screen-based column width
                final int layoutWidth = rv.getWidth();
                final int screenWidth = ThemeUtils.getScreenWidth(context);
                final int avgCols = screenWidth / result;
                int minDiff = Integer.MAX_VALUE;
                int prevDiff = Integer.MAX_VALUE;
                for (int i = 0; i < 9; i++) {
                    final int n = spanCount + i;
                    final int cols = layoutWidth / n;
                    final int diff = Math.abs(cols - avgCols);
                    if (diff < minDiff) {
                        result = n;
                        minDiff = diff;
                    } else if (diff > prevDiff) {
                        break;
                    }
                    prevDiff = diff;
                }
            } else {
                rv.getWidth();
            }
        }
        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // Calls super directly so the field keeps the requested count; storing the computed count
        // would make each later computation start higher.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Holds the view strongly until it fires and removes itself.
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // the width is known now, so the listener is removed to avoid being called again
            final RecyclerView rv = recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16; earlier versions offer only
            // the older name.
            if (Build.VERSION.SDK_INT < 16) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // recalculate the number of columns now that the width is known
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}

/*
 * Chooses the column count of a RecyclerView grid from the width the list actually has on large
 * screens, and keeps the requested count elsewhere. setSpanCount stores the requested count, while
 * recomputed counts go straight to GridLayoutManager's setter, so each recompute starts from the
 * request. A recompute runs when the manager is attached to a view. If that view has no width yet,
 * SpanCountListener runs the recompute once more after the next global layout.
 */
package com.obneno.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int   spanCount;
	/**
	 * Set on attach and cleared on detach; while it is empty, computeSpanCount returns the
	 * requested count unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}
	
	protected final int computeSpanCount(int spanCount) {
        final RecyclerView recyclerView = this.recyclerView.get();
        if(null == recyclerView) {
            return spanCount;
        }

        if(0 == recyclerView.getWidth()) {
            // Not laid out yet: recompute once the width is known.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new SpanCountListener(recyclerView));
           return spanCount;            
        }
        
        final Context context = recyclerView.getContext();
                
        if (false == DisplayUtils.isLargeScreen(context)) { return spanCount; }

        final int containerWidth = recyclerView.getWidth();
        final int screenWidth = DisplayUtils.getScreenWidth(context);

        // Item width the requested count would give across the full screen, used as the width to
        // aim for.
        final int targetItemWidth = screenWidth / spanCount;

        int bestSpanCount = spanCount;
        int minDelta = Integer.MAX_VALUE;
        int lastDelta = Integer.MAX_VALUE;
        
        // Pick the span count whose item width is closest to the target width.
        for(int i = 0; i < 9; i++) {
            final int candidateSpanCount = spanCount + i; 
            final int candidateItemWidth = containerWidth / candidateSpanCount;
            
            final int delta = Math.abs(candidateItemWidth - targetItemWidth);
            if(delta < minDelta) { minDelta = delta; bestSpanCount = candidateSpanCount; }
            else if(delta > lastDelta) { break; }
            
            lastDelta = delta;
        }        
        
		return bestSpanCount;
	}
	
	@Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        // The field keeps the count asked for, so that a recompute, which sets only the grid's
        // count, always starts from it.
        this.spanCount = spanCount;
    }
    
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
	    private RecyclerView recyclerView;
	 
	    public SpanCountListener(RecyclerView recyclerView) {
	        this.recyclerView = recyclerView;
	    }
	 
	    @SuppressWarnings("deprecation")
		@Override
	    public final void onGlobalLayout() {
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	            // Devices below API 16 only have the older method name.
	            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        } else {
	            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	        }
	        
	        // The outer class's super setter changes only the grid, so the stored request stays as
	        // it was.
	        ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
	    }
	}
}

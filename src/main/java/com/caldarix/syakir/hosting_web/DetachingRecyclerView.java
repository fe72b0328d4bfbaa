/*
 * A RecyclerView that lets go of its adapter as soon as it leaves the window, so the adapter and
 * its item views are released along with the view.
 */
package com.caldarix.syakir.hosting_web;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Swapping in a null adapter with true recycles the current item views and detaches the
        // old adapter once the view is off screen.
        swapAdapter(null, true);
    }
}

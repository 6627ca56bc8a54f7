/*
 * Outline provider that recomputes its radius from the view's current size and screen density on
 * every outline request.
 */
package com.talmemex.effective.utils;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Gives the view a rounded outline of its own size, with corners of roundDp dp, and clips the
 * view to it.
 */
public class LayoutProvider extends ViewOutlineProvider {

    private final int roundDp;

    public LayoutProvider(int roundDp) {
        this.roundDp = roundDp;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        // For example, 4 dp at density 2 gives an 8 pixel radius.
        float radius = roundDp * view.getResources().getDisplayMetrics().density;
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
        // Without clipping, the outline would only shape shadows and not the drawn content.
        view.setClipToOutline(true);
    }
}

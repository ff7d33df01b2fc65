/*
 * Stand-in for the support library's PagerTabStrip, which the support library served here (r7)
 * does not have. It is the r7 PagerTitleStrip with a settable gap between the page titles: after
 * the strip places its three titles, the previous and next ones are moved so that exactly the set
 * spacing separates them from the current one.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws no tab indicator and ignores taps on neighbouring titles, unlike the support library's
 * PagerTabStrip.
 */
public class PagerTabStrip extends PagerTitleStrip {

    private int textSpacing = -1;

    public PagerTabStrip(Context context) {
        super(context);
    }

    public PagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the gap, in pixels, between the current page's title and its neighbours' titles. */
    public void setTextSpacing(int spacingPixels) {
        textSpacing = spacingPixels;
        requestLayout();
    }

    @Override
    void updateTextPositions(int position, float positionOffset) {
        super.updateTextPositions(position, positionOffset);
        if (textSpacing < 0 || getChildCount() < 3) {
            return;
        }
        View prev = getChildAt(0);
        View curr = getChildAt(1);
        View next = getChildAt(2);
        int prevLeft = curr.getLeft() - textSpacing - prev.getMeasuredWidth();
        prev.layout(prevLeft, prev.getTop(), prevLeft + prev.getMeasuredWidth(), prev.getBottom());
        int nextLeft = curr.getRight() + textSpacing;
        next.layout(nextLeft, next.getTop(), nextLeft + next.getMeasuredWidth(), next.getBottom());
    }
}

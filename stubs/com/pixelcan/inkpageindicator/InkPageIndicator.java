/*
 * Stand-in for the inkpageindicator library's InkPageIndicator (com.pixelcan), which Maven Central
 * doesn't serve: a view that draws one dot a page of the ViewPager it is set to, the current page's
 * dot filled and the others as rings, and redraws when the page changes.
 */
package com.pixelcan.inkpageindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class InkPageIndicator extends View {

    private final float dotRadius;
    private final float dotGap;
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;

    public InkPageIndicator(Context context) {
        this(context, null);
    }

    public InkPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Fixed here: dot radius, gap and both colours never come from attrs, while the library's view
     * reads its dot size, gap and colours from XML attributes.
     */
    public InkPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        dotRadius = 4 * density;
        dotGap = 8 * density;
        selectedPaint.setColor(Color.WHITE);
        selectedPaint.setStyle(Paint.Style.FILL);
        unselectedPaint.setColor(Color.WHITE);
        unselectedPaint.setStyle(Paint.Style.STROKE);
        unselectedPaint.setStrokeWidth(density);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The stub only redraws, so the filled dot jumps to the new page; the library's
                // view animates an ink-like shift between the dots.
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        int dotsWidth = count == 0 ? 0 : (int) Math.ceil(count * 2 * dotRadius + (count - 1) * dotGap);
        int desiredWidth = getPaddingLeft() + dotsWidth + getPaddingRight();
        int desiredHeight = getPaddingTop() + (int) Math.ceil(2 * dotRadius) + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        int current = viewPager.getCurrentItem();
        float dotsWidth = count * 2 * dotRadius + (count - 1) * dotGap;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float x = getPaddingLeft() + (contentWidth - dotsWidth) / 2 + dotRadius;
        float y = getPaddingTop() + contentHeight / 2;
        for (int i = 0; i < count; i++) {
            if (i == current) {
                canvas.drawCircle(x, y, dotRadius, selectedPaint);
            } else {
                canvas.drawCircle(x, y, dotRadius - unselectedPaint.getStrokeWidth() / 2, unselectedPaint);
            }
            x += 2 * dotRadius + dotGap;
        }
    }
}

/*
 * A ScrollView whose height can be capped by a layout attribute. The constructors that receive
 * attributes read the cap through init. onMeasure then replaces the parent's height spec with
 * AT_MOST that cap, while -1 (also the value the context-only constructor leaves) means no cap.
 */
package com.welvinia.channelapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ConstrainedScrollView extends ScrollView {
    private int maxHeight = -1;

    public ConstrainedScrollView(Context context) {
        super(context);
    }

    public ConstrainedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public ConstrainedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    public ConstrainedScrollView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ConstrainedScrollView);
        try {
            // Index 0 is the first attribute of the ConstrainedScrollView styleable; when it is
            // missing the result is -1, meaning no cap.
            this.maxHeight = a.getDimensionPixelSize(0, -1);
        } finally {
            // Recycled in finally so the TypedArray is released even if reading it throws.
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // With a cap of 300 px, the view measures at most 300 px tall even when the parent offers
        // 800, and the content scrolls inside it.
        super.onMeasure(widthSpec, this.maxHeight != -1
            ? MeasureSpec.makeMeasureSpec(this.maxHeight, MeasureSpec.AT_MOST)
            : heightSpec);
    }
}

/*
 * Stand-in for the materialshowcaseview library's MaterialShowcaseView and its Builder
 * (uk.co.deanwild), which Maven Central doesn't serve. An overlay added over the whole activity:
 * a mask of the given colour with a hole (circle, rectangle or none) around its target, and the
 * content text with the dismiss text beside the target. A touch dismisses it when dismiss on touch
 * is set, and a tap on the dismiss text always does.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    private static final int SHAPE_CIRCLE = 0;
    private static final int SHAPE_RECTANGLE = 1;
    private static final int SHAPE_NONE = 2;

    private View target;
    private int shape = SHAPE_CIRCLE;
    private boolean fullWidth = false;
    private int shapePadding;
    private boolean dismissOnTouch = false;
    private Runnable onDismissed;

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LinearLayout textBox;
    private final TextView contentView;
    private final TextView dismissView;
    private final int margin;

    MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        float density = context.getResources().getDisplayMetrics().density;
        margin = (int) (16 * density);
        shapePadding = (int) (10 * density);
        maskPaint.setColor(0xDD000000);

        textBox = new LinearLayout(context);
        textBox.setOrientation(LinearLayout.VERTICAL);
        textBox.setPadding(margin, margin, margin, margin);
        contentView = new TextView(context);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textBox.addView(contentView);
        dismissView = new TextView(context);
        dismissView.setTextColor(Color.WHITE);
        dismissView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        dismissView.setTypeface(Typeface.DEFAULT_BOLD);
        dismissView.setPadding(0, margin, 0, 0);
        dismissView.setVisibility(GONE);
        dismissView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        textBox.addView(dismissView);
        addView(textBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    void setOnDismissed(Runnable onDismissed) {
        this.onDismissed = onDismissed;
    }

    /**
     * Adds this overlay over the whole of the activity's window.
     */
    void attach(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Removes the overlay at once, whereas the library's dismissal fades the view out first by
     * default.
     */
    private void dismiss() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
            if (onDismissed != null) {
                onDismissed.run();
            }
        }
    }

    /**
     * The hole in this view's coordinates, or null when there is none.
     */
    private Rect getHole() {
        if (target == null || shape == SHAPE_NONE) {
            return null;
        }
        int[] targetLocation = new int[2];
        int[] ownLocation = new int[2];
        target.getLocationInWindow(targetLocation);
        getLocationInWindow(ownLocation);
        int left = targetLocation[0] - ownLocation[0];
        int top = targetLocation[1] - ownLocation[1];
        Rect hole = new Rect(left, top, left + target.getWidth(), top + target.getHeight());
        if (shape == SHAPE_CIRCLE) {
            int radius = Math.max(hole.width(), hole.height()) / 2 + shapePadding;
            return new Rect(hole.centerX() - radius, hole.centerY() - radius,
                    hole.centerX() + radius, hole.centerY() + radius);
        }
        hole.inset(-shapePadding, -shapePadding);
        if (fullWidth) {
            hole.left = 0;
            hole.right = getWidth();
        }
        return hole;
    }

    /**
     * Puts the texts below the hole when the hole is in the upper half, above it otherwise.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Rect hole = getHole();
        int height = textBox.getMeasuredHeight();
        int boxTop;
        if (hole == null) {
            boxTop = (getHeight() - height) / 2;
        } else if (hole.centerY() < getHeight() / 2) {
            boxTop = hole.bottom + margin;
        } else {
            boxTop = hole.top - margin - height;
        }
        textBox.layout(0, boxTop, getWidth(), boxTop + height);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Path mask = new Path();
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        Rect hole = getHole();
        if (hole != null) {
            if (shape == SHAPE_CIRCLE) {
                mask.addCircle(hole.exactCenterX(), hole.exactCenterY(), hole.width() / 2f, Path.Direction.CW);
            } else {
                mask.addRect(hole.left, hole.top, hole.right, hole.bottom, Path.Direction.CW);
            }
        }
        canvas.drawPath(mask, maskPaint);
        super.dispatchDraw(canvas);
    }

    /**
     * Takes every touch, so nothing under the overlay is reached while it shows.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dismissOnTouch && event.getActionMasked() == MotionEvent.ACTION_UP) {
            dismiss();
        }
        return true;
    }

    public static class Builder {

        private final Activity activity;
        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            this.activity = activity;
            showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            showcaseView.target = target;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            showcaseView.contentView.setText(text);
            return this;
        }

        public Builder setContentTextColor(int textColour) {
            showcaseView.contentView.setTextColor(textColour);
            return this;
        }

        public Builder setDismissText(CharSequence dismissText) {
            showcaseView.dismissView.setText(dismissText);
            showcaseView.dismissView.setVisibility(TextUtils.isEmpty(dismissText) ? GONE : VISIBLE);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            showcaseView.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setMaskColour(int maskColour) {
            showcaseView.maskPaint.setColor(maskColour);
            return this;
        }

        public Builder setShapePadding(int padding) {
            showcaseView.shapePadding = padding;
            return this;
        }

        public Builder withRectangleShape() {
            return withRectangleShape(false);
        }

        /**
         * A rectangular hole around the target; with fullWidth, as wide as the overlay.
         */
        public Builder withRectangleShape(boolean fullWidth) {
            showcaseView.shape = SHAPE_RECTANGLE;
            showcaseView.fullWidth = fullWidth;
            return this;
        }

        public Builder withoutShape() {
            showcaseView.shape = SHAPE_NONE;
            return this;
        }

        public MaterialShowcaseView build() {
            return showcaseView;
        }

        /**
         * Shows the item at once.
         */
        public MaterialShowcaseView show() {
            // Attaches the overlay at once with no fade-in and no delay, whereas the library's
            // show fades the view in by default.
            showcaseView.attach(activity);
            return showcaseView;
        }
    }
}

/*
 * Draws a horizontal row of star images, lets the user choose a rating by tapping, and exposes
 * each star to accessibility services as its own virtual node. init reads layout attributes and
 * prepares fallback paints, onMeasure sizes the row, and onDraw builds the bitmaps on first use
 * and fills stars whose index is below currentRating. Touch input and accessibility clicks both
 * map to a star index through the same stride of starSize plus starSpacing, then update
 * currentRating and notify the listener. starTop is computed in onDraw and reused for
 * accessibility bounds.
 */
package com.obvono.common.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

import com.obvono.common.R;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import unnamed.Dimensions;
import androidx.customview.widget.ExploreByTouchHelper;
import unnamed.StarBitmaps;
import androidx.core.view.ViewCompat;

/**
 * Custom view for the rating bar.
 */

public class RatingView extends View {

    private int starCount = 5;
    private int minRating = 0;
    private int initialRating = 5;
    /**
     * Number of filled stars counted from the left; init replaces it with initialRating, so this
     * value is only a field default.
     */
    private int currentRating = 3;
    private int starTop = 0;
    private int starSize;
    private int starSpacing;
    /**
     * Starts at -1 so the first onDraw always computes starTop and refreshes the accessibility
     * tree.
     */
    private int lastHeight = -1;
    private String unselectedIconName;
    private String selectedIconName;
    private int unselectedColor;
    private int selectedColor;
    private boolean editable = true;
    /**
     * Star index under the current press, or -1 when no press is active or the press began outside
     * the row.
     */
    private int pressedIndex = -1;
    private final Paint unselectedPaint = new Paint();
    private final Paint selectedPaint = new Paint();
    private final RectF starBounds = new RectF();
    private Bitmap unselectedBitmap;
    private Bitmap selectedBitmap;
    private OnRatingChangedListener changedListener;
    private AccessHelper accessHelper;

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RatingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        accessHelper = new AccessHelper(this);
        ViewCompat.setAccessibilityDelegate(this, accessHelper);

        // Defaults are set in pixels before the attributes are read, so starSize and starSpacing
        // from XML override them.
        starSize = (int) Dimensions.dpToPx(getContext(), 32);
        starSpacing = (int) Dimensions.dpToPx(getContext(), 4);

        if (attrs != null) {
            final TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RatingView, defStyle, 0);

            if (array != null) {
                unselectedIconName = array.getString(R.styleable.RatingView_unselectedIconName);
                selectedIconName = array.getString(R.styleable.RatingView_selectedIconName);
                unselectedColor = array.getColor(R.styleable.RatingView_unselectedColor, Color.GREEN);
                selectedColor = array.getColor(R.styleable.RatingView_selectedColor, Color.GREEN);
                starSize = array.getDimensionPixelSize(R.styleable.RatingView_starSize, starSize);
                starSpacing = array.getDimensionPixelOffset(R.styleable.RatingView_starSpacing, starSpacing);
                starCount = array.getInt(R.styleable.RatingView_starCount, starCount);
                initialRating = array.getInt(R.styleable.RatingView_initialRating, initialRating);
                minRating = array.getInt(R.styleable.RatingView_minRating, minRating);
                editable = array.getBoolean(R.styleable.RatingView_editable, true);
                array.recycle();
            }
        }

        // Runs after the attributes are read, so an XML initialRating becomes the displayed
        // rating.
        currentRating = initialRating;

        // These paints are used only while a star bitmap is null, for example in the layout
        // editor, where no bitmaps are built.
        unselectedPaint.setAntiAlias(true);
        unselectedPaint.setStyle(Paint.Style.FILL);
        unselectedPaint.setColor(unselectedColor);

        selectedPaint.setAntiAlias(true);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(selectedColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Bitmaps are built once at starSize; changing starSize afterwards would not rebuild them.
        if (unselectedBitmap == null && !isInEditMode()) {
            unselectedBitmap = StarBitmaps.createStarBitmap(getContext(), unselectedColor, unselectedIconName, starSize);
            selectedBitmap = StarBitmaps.createStarBitmap(getContext(), selectedColor, selectedIconName, starSize);
        }

        if (lastHeight != getHeight()) {
            // Centers the row vertically; for example, height 120 and starSize 96 give starTop 12.
            // Accessibility bounds depend on this value, so the virtual tree is invalidated
            // whenever it changes.
            starTop = (getHeight() - starSize) / 2;
            lastHeight = getHeight();

            if (accessHelper != null) {
                accessHelper.invalidateRoot();
            }
        }

        int left = 0;

        for (int i = 0; i < starCount; i++) {
            boolean selected = i < currentRating;
            Bitmap bitmap = selected ? selectedBitmap : unselectedBitmap;

            if (bitmap == null) {
                starBounds.set(left, starTop, left + starSize, starTop + starSize);
                canvas.drawRoundRect(starBounds, 8, 8, selected ? selectedPaint : unselectedPaint);

            } else {
                canvas.drawBitmap(bitmap, left, starTop, null);
            }

            left += starSize + starSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Natural width is every star plus the gaps between them; five stars of 96px with 12px
        // spacing give 480 + 48 = 528. With UNSPECIFIED mode this natural size is kept unchanged.
        int width = starSize * starCount + (starCount - 1) * starSpacing;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int height = starSize;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        switch (widthMode) {
            case MeasureSpec.AT_MOST:
                width = Math.min(width, widthSize);
                break;

            case MeasureSpec.EXACTLY:
                width = widthSize;
                break;
        }

        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                height = Math.min(height, heightSize);
                break;

            case MeasureSpec.EXACTLY:
                height = heightSize;
                break;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        // The helper gets first chance so touch exploration lands on individual stars; the view's
        // normal handling runs only when the helper does not consume the event.
        return accessHelper.dispatchHoverEvent(event) || super.dispatchHoverEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A read-only view still returns true, so it consumes touches without changing the rating.
        if (!editable)
            return true;

        // A rating is set only when the press and the release land on the same star, and that
        // star's rating is at least minRating. Releasing on another star, or outside the row, just
        // clears the press.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressedIndex = indexAt((int) event.getX());

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int index = indexAt((int) event.getX());

            // Ratings are one-based, so index 0 means rating 1. With minRating 2, releasing on the
            // first star is ignored even if it was also pressed.
            if (index == pressedIndex && index != -1 && index + 1 >= minRating) {
                int rating = index + 1;
                currentRating = rating;

                if (changedListener != null) {
                    changedListener.onRatingChanged(this, rating);
                }
            }

            pressedIndex = -1;
            invalidate();
        }

        // Consuming ACTION_DOWN is required for the later ACTION_UP to reach this view.
        return true;
    }

    /**
     * Integer division by the stride makes each spacing gap belong to the star on its left; with a
     * stride of 108, x = 250 gives index 2, which is rating 3.
     */
    private int indexAt(int x) {
        int index = x / (starSize + starSpacing);
        return index < 0 || index >= starCount
            ? -1
            : index;
    }

    public int getCurrentRating() {
        return currentRating;
    }

    /**
     * Out-of-range values are ignored silently. Unlike a touch, this does not notify the listener.
     */
    public void setCurrentRating(int rating) {
        if (rating < minRating || rating > starCount)
            return;

        currentRating = rating;
        invalidate();
    }

    public void setChangedListener(OnRatingChangedListener listener) {
        changedListener = listener;
    }

    private class AccessHelper extends ExploreByTouchHelper {
        public AccessHelper(View host) {
            super(host);
        }

        /**
         * Virtual ids are the star index plus 100, and every handler below subtracts 100 to
         * recover the index; points outside the row report INVALID_ID.
         */
        @Override
        protected int getVirtualViewAt(float x, float y) {
            int index = indexAt((int) x);
            return index == -1 ? INVALID_ID : index + 100;
        }

        @Override
        protected void getVisibleVirtualViews(List<Integer> ids) {
            for (int i = 0; i < starCount; i++) {
                ids.add(i + 100);
            }
        }

        @Override
        protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle bundle) {
            if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                int virtualId = virtualViewId - 100;
                // setCurrentRating repeats this range check. The listener is called here directly
                // because setCurrentRating never notifies it.
                if (virtualId + 1 >= minRating && virtualId < starCount) {
                    setCurrentRating(virtualId + 1);

                    if (changedListener != null) {
                        changedListener.onRatingChanged(RatingView.this, virtualId + 1);
                    }

                    return true;
                }
            }

            return false;
        }

        @Override
        protected void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {
            int virtualId = virtualViewId - 100;
            if (virtualId >= 0 && virtualId < starCount) {
                // The description comes from a string resource formatted with the one-based star
                // number.
                event.setContentDescription(getContext().getString(R.string.rating_star_description, virtualId + 1));
            }
        }

        @Override
        protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
            int virtualId = virtualViewId - 100;

            if (virtualId >= 0 && virtualId < starCount) {
                String description = getContext().getString(R.string.rating_star_description, virtualId + 1);
                node.setText(description);
                node.setContentDescription(description);
                node.setClassName(String.class.getName());

                // Uses the same left offset as onDraw, index times the stride, so the focus box
                // matches the drawn star. With a stride of 108, star index 2 starts at x 216.
                int boundsLeft = (starSize * virtualId) + (starSpacing * virtualId);
                int boundsTop = starTop;
                int boundsRight = boundsLeft + starSize;
                int boundsBottom = starTop + starSize;

                node.setBoundsInParent(new Rect(boundsLeft, boundsTop, boundsRight, boundsBottom));
            }
        }
    }

    /**
     * Called on a user tap or an accessibility click with the new one-based rating.
     */
    public interface OnRatingChangedListener {
        void onRatingChanged(RatingView view, int rating);
    }
}

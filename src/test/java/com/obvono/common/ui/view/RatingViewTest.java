/*
 * Robolectric tests of RatingView. Each view is built from XML attributes, optionally measured and
 * laid out at the origin, then driven by touch, hover and accessibility calls or drawn into a
 * bitmap. Each test's listener log is shared by every view that test builds, so the change
 * assertions count calls across views. Views must be laid out before they are drawn or their
 * accessibility bounds are read.
 */
package com.obvono.common.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.FrameLayout;

import com.obvono.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RatingViewTest {

    /**
     * Opaque ARGB values matching the "#ff0000" and "#0000ff" colour attributes used below.
     */
    private static final int RED = 0xffff0000;
    private static final int BLUE = 0xff0000ff;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Receives every rating the listener reports, in order. A fresh test instance starts it empty.
     */
    private final List<Integer> changes = new ArrayList<>();

    /** A view of 10px stars 2px apart, with more attributes given as id and value pairs. */
    private RatingView view(Object... attributes) {
        // drawsTintedIcons expects a later starSize of 40px to win over this 10px default.
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.starSize, "10px")
            .addAttribute(R.attr.starSpacing, "2px");

        // Arguments come in attribute id and string value pairs, so an odd count runs past the end
        // of the array.
        for (int i = 0; i < attributes.length; i += 2) {
            builder.addAttribute((Integer) attributes[i], (String) attributes[i + 1]);
        }

        RatingView view = new RatingView(context, builder.build());
        view.setChangedListener((v, rating) -> changes.add(rating));
        return view;
    }

    /**
     * EXACTLY specs make the measured size equal the given size. Layout at 0,0 makes view
     * coordinates equal bitmap pixel coordinates.
     */
    private static RatingView laidOut(RatingView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    private static int measuredWidth(RatingView view, int mode, int size) {
        // Height is left UNSPECIFIED so only the width mode under test limits the result.
        view.measure(MeasureSpec.makeMeasureSpec(size, mode), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }

    private static void touch(View view, int action, float x) {
        // The arguments are downTime, eventTime, action, x, y and metaState. y = 5 is the vertical
        // middle of a 10px star.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5, 0));
    }

    private static void tap(View view, float downX, float upX) {
        touch(view, MotionEvent.ACTION_DOWN, downX);
        touch(view, MotionEvent.ACTION_UP, upX);
    }

    private static boolean hover(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 5, 0);
        // Hover events reach hover handling only from a pointer source, and a touchscreen counts
        // as one.
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return view.dispatchGenericMotionEvent(event);
    }

    private static Bitmap drawn(RatingView view) {
        // The bitmap takes the view's laid-out size, so it is zero-sized unless laidOut ran first.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void attributesSetSizeCountAndRating() {
        RatingView view = view(R.attr.starCount, "4", R.attr.initialRating, "2");
        // n stars take n widths plus n − 1 gaps: 4 × 10 + 3 × 2 = 46.
        assertEquals(4 * 10 + 3 * 2, measuredWidth(view, MeasureSpec.UNSPECIFIED, 0));
        assertEquals(10, view.getMeasuredHeight());
        assertEquals(2, view.getCurrentRating());

        // Without attributes: five 32dp stars 4dp apart, at density 1.
        RatingView plain = new RatingView(context, null);
        // Robolectric's default density is 1, so 5 × 32 + 4 × 4 = 176.
        assertEquals(5 * 32 + 4 * 4, measuredWidth(plain, MeasureSpec.UNSPECIFIED, 0));
        assertEquals(5, plain.getCurrentRating());
    }

    @Test
    public void measureClipsToAtMostAndTakesExactly() {
        RatingView view = view();
        // The natural width is 5 × 10 + 4 × 2 = 58. AT_MOST 30 clips it to 30, and AT_MOST 100
        // leaves it at 58.
        assertEquals(30, measuredWidth(view, MeasureSpec.AT_MOST, 30));
        assertEquals(58, measuredWidth(view, MeasureSpec.AT_MOST, 100));
        assertEquals(100, measuredWidth(view, MeasureSpec.EXACTLY, 100));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsRoundedRectanglesWithoutIcons() {
        // One name that names no drawable, one missing.
        Bitmap bitmap = drawn(laidOut(view(R.attr.selectedColor, "#ff0000", R.attr.unselectedColor, "#0000ff",
            R.attr.unselectedIconName, "no_such_icon", R.attr.initialRating, "2"), 58, 10));
        // Star 2 starts at 10 + 2 = 12, so its centre is (17, 5). With rating 2 it is drawn
        // selected.
        assertEquals(RED, bitmap.getPixel(12 + 5, 5));
        assertEquals(BLUE, bitmap.getPixel(24 + 5, 5));
        // x = 10 lies in the 2px gap between stars 1 and 2.
        assertEquals(0, bitmap.getPixel(10, 5));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsTintedIcons() {
        Bitmap bitmap = drawn(laidOut(view(R.attr.starSize, "40px", R.attr.selectedColor, "#ff0000",
            R.attr.unselectedColor, "#0000ff", R.attr.selectedIconName, "android:star_big_on",
            R.attr.unselectedIconName, "android:star_big_on", R.attr.initialRating, "1"), 100, 40));
        assertEquals(RED, bitmap.getPixel(20, 20));
        // 40px stars with 2px gaps put star 2 at 42.
        assertEquals(BLUE, bitmap.getPixel(42 + 20, 20));
        // The icon leaves the corner of its square empty where a rounded rectangle would fill it.
        assertEquals(0, bitmap.getPixel(42 + 6, 6));
    }

    @Test
    public void tapOnOneStarRates() {
        RatingView view = view(R.attr.initialRating, "1");
        // Star 3 spans 24–33, so a press at 25 and a release at 33 both land on it.
        tap(view, 24 + 1, 24 + 9);
        assertEquals(3, view.getCurrentRating());

        // Released on another star.
        tap(view, 1, 40);
        assertEquals(3, view.getCurrentRating());
        assertEquals(List.of(3), changes);

        RatingView fixed = view(R.attr.initialRating, "1", R.attr.editable, "false");
        // With editable false, the tap changes nothing and adds nothing to changes.
        tap(fixed, 25, 25);
        assertEquals(1, fixed.getCurrentRating());
        assertEquals(List.of(3), changes);

        // The first star rates 1, below minRating 2.
        RatingView least = view(R.attr.minRating, "2", R.attr.initialRating, "3");
        tap(least, 5, 5);
        assertEquals(3, least.getCurrentRating());
        assertEquals(List.of(3), changes);
    }

    @Test
    public void setCurrentRatingKeepsRatingOutsideRange() {
        RatingView view = view(R.attr.minRating, "2", R.attr.initialRating, "3");
        // 1 is below minRating and 6 is beyond the five stars, so both calls are ignored.
        view.setCurrentRating(1);
        view.setCurrentRating(6);
        assertEquals(3, view.getCurrentRating());
        view.setCurrentRating(5);
        assertEquals(5, view.getCurrentRating());
        // Setting the rating in code never notifies the listener.
        assertTrue(changes.isEmpty());
    }

    @Test
    public void accessibilityNodesDescribeAndRateStars() {
        RatingView view = laidOut(view(R.attr.starCount, "4", R.attr.minRating, "2", R.attr.initialRating, "4"), 46, 10);
        AccessibilityNodeProvider provider = view.getAccessibilityNodeProvider();
        assertEquals(4, provider.createAccessibilityNodeInfo(View.NO_ID).getChildCount());

        // Virtual ids here are 100 plus the zero-based star index, so 102 is star 3 and 101 is
        // star 2.
        AccessibilityNodeInfo node = provider.createAccessibilityNodeInfo(102);
        Rect bounds = new Rect();
        node.getBoundsInParent(bounds);
        assertEquals("Star 3", node.getText().toString());
        // Star 3's left edge is 2 × (10 + 2) = 24.
        assertEquals(new Rect(24, 0, 34, 10), bounds);

        // Star 2 is the lowest rating that minRating 2 allows.
        assertTrue(provider.performAction(101, AccessibilityNodeInfo.ACTION_CLICK, null));
        assertEquals(2, view.getCurrentRating());
        assertEquals(List.of(2), changes);
    }

    @Test
    public void hoverAnnouncesTheStarUnderIt() {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Touch exploration must be on for hover events to produce accessibility events.
        shadowOf(manager).setEnabled(true);
        shadowOf(manager).setTouchExplorationEnabled(true);
        List<AccessibilityEvent> events = new ArrayList<>();
        // The parent captures the accessibility events the view sends upward rather than
        // delivering them.
        FrameLayout parent = new FrameLayout(context) {
            @Override
            public boolean requestSendAccessibilityEvent(View child, AccessibilityEvent event) {
                return events.add(event);
            }
        };
        RatingView view = laidOut(view(), 100, 10);
        parent.addView(view);

        // x = 17 falls inside star 2's span of 12–21.
        assertTrue(hover(view, MotionEvent.ACTION_HOVER_ENTER, 12 + 5));
        assertEquals(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER, events.get(0).getEventType());
        assertEquals("Star 2", events.get(0).getContentDescription().toString());

        // Past the last star: the helper leaves star 2 and hovers no star.
        events.clear();
        // The stars end at 58, so x = 80 hits none. The event goes unhandled, and only star 2's
        // exit is sent.
        assertFalse(hover(view, MotionEvent.ACTION_HOVER_MOVE, 80));
        assertEquals(1, events.size());
        assertEquals(AccessibilityEvent.TYPE_VIEW_HOVER_EXIT, events.get(0).getEventType());
    }
}

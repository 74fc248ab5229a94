/*
 * Converts density-independent pixels into pixels using the display metrics of a context.
 */
package unnamed;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts dimensions with the display metrics of a context.
 */

public class Dimensions {

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}

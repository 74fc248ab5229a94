/*
 * Resolves a drawable resource by name, tints a private copy of it, and renders it into a new
 * square bitmap. Any missing or unknown name yields null instead of an exception.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Draws star icons into bitmaps.
 */

public class StarBitmaps {

    /**
     * Draws the drawable resource named iconName, tinted with color, into a size by size bitmap.
     * Returns null when the name is missing or names no drawable.
     */
    public static Bitmap createStarBitmap(Context context, int color, String iconName, int size) {
        if (iconName == null)
            return null;

        // The lookup is by name in this app's package under the drawable type, and it returns 0
        // when nothing matches.
        int id = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());

        if (id == 0)
            return null;

        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        Drawable drawable = context.getDrawable(id).mutate();
        drawable.setTint(color);
        drawable.setBounds(0, 0, size, size);

        // ARGB_8888 keeps an alpha channel, so the parts of the square the icon leaves empty stay
        // transparent.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}

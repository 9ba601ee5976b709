/*
 * Recolours a menu item's icon with SRC_IN, keeping its shape and replacing its colours; an item
 * without an icon is left alone.
 */
package common.app.support;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

public class MenuIconTinter {

    /** Tints the item's icon with a colour resource. */
    public static void tint(Context context, MenuItem item, int colorResId) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // Mutating first keeps the filter off other drawables that share this icon's state.
            icon = icon.mutate();
            icon.setColorFilter(ContextCompat.getColor(context, colorResId), PorterDuff.Mode.SRC_IN);
            item.setIcon(icon);
        }
    }
}

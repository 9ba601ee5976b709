package common.app.util;

import android.graphics.Color;

public class ThemeUtils {

    /** The ARGB value of a "#RRGGBB" colour. */
    public static int getColorValue(String color) {
        return Color.parseColor(color);
    }

    /** White on dark colours, black on light ones, by the colour's perceived brightness. */
    public static int getContrastColor(String color) {
        int value = getColorValue(color);
        double brightness = 0.299 * Color.red(value) + 0.587 * Color.green(value) + 0.114 * Color.blue(value);
        return brightness < 150 ? Color.WHITE : Color.BLACK;
    }
}

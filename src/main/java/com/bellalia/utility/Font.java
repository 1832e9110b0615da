/*
 * Each getter builds a Typeface from a system family name and a style and never uses its Context;
 * bind picks one of them and sets it on every non-null view it is given.
 */
package com.bellalia.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The app's typefaces, taken from the system's sans-serif family (no font files).
 */
public class Font {

    public static Typeface getRegular(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface getMedium(Context context) {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface getLight(Context context) {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    /**
     * Bold is the plain sans-serif family with the BOLD style, not a family name of its own as
     * with medium and light.
     */
    private static Typeface getBold(Context context) {
        return Typeface.create("sans-serif", Typeface.BOLD);
    }

    /**
     * Sets one typeface on the views: style 0 regular, 1 bold, 2 medium, 3 light.
     */
    public static void bind(Context context, int style, TextView... views) {
        Typeface typeface;
        switch (style) {
            case 1:
                typeface = getBold(context);
                break;
            case 2:
                typeface = getMedium(context);
                break;
            case 3:
                typeface = getLight(context);
                break;
            // Any style outside 1 to 3, such as 0 or 7, gets the regular typeface.
            default:
                typeface = getRegular(context);
                break;
        }
        for (TextView view : views) {
            // Null views are skipped, so a caller may pass a view that was not found.
            if (view != null) {
                view.setTypeface(typeface);
            }
        }
    }
}

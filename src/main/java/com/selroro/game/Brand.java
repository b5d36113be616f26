/*
 * Loads the two app typefaces from assets on first use and caches them in static fields. The
 * method is synchronized, so concurrent first calls load each face only once.
 */
package com.selroro.game;

import android.content.Context;
import android.graphics.Typeface;

final class Brand {
    // Barlow for display text, DM Sans for body copy.
    private static Typeface display;
    private static Typeface body;

    static synchronized Typeface font(Context context, boolean displayFace) {
        if (display == null) display = Typeface.createFromAsset(context.getAssets(),
                "fonts/barlow-900.ttf");
        if (body == null) body = Typeface.createFromAsset(context.getAssets(),
                "fonts/dm-sans.ttf");
        return displayFace ? display : body;
    }
}

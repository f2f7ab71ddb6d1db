/*
 * Caches typefaces loaded from asset paths, so each path is read from the app's assets at most
 * once per process; the path constants name the bundled font files.
 */
package com.peldabex.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from the app's assets, each created once and kept.
 */
public class FontUtils {
    public static final String epilepsyFontPath = "fonts/epilepsy.ttf";
    public static final String robotoMediumPath = "fonts/Roboto-Medium.ttf";
    public static final String robotoRegularPath = "fonts/Roboto-Regular.ttf";
    public static final String robotoLightPath = "fonts/Roboto-Light.ttf";

    /**
     * Keyed by asset path and touched only inside the synchronized getter, so two first requests
     * for one path cannot both load it.
     */
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public static synchronized Typeface getTypeface(Context context, String assetPath) {
        Typeface typeface = typefaces.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            typefaces.put(assetPath, typeface);
        }
        return typeface;
    }
}

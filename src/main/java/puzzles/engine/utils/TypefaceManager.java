package puzzles.engine.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads font assets once and keeps them by path.
 */
public class TypefaceManager {

    private static final Map<String, Typeface> cache = new HashMap<>();

    /**
     * Returns null when the asset is missing or cannot be loaded.
     */
    public static synchronized Typeface createFromAsset(AssetManager assets, String path) {
        Typeface typeface = cache.get(path);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(assets, path);
            } catch (RuntimeException e) {
                return null;
            }
            cache.put(path, typeface);
        }
        return typeface;
    }
}

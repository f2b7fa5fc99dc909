// Stand-in for the school platform's font provider library (com.zalnerex.provider): hands out the platform's
// typefaces. The fonts are copies of DejaVu fonts in the app's assets (fonts/<family>.ttf); bold kinds are the
// family's font in bold style. A null kind gives the default typeface.
package com.zalnerex.provider.core.font;

import android.app.Application;
import android.graphics.Typeface;

import java.util.EnumMap;

public final class FontProvider {
    private static final EnumMap<FontType, Typeface> CACHE = new EnumMap<>(FontType.class);

    private FontProvider() {
    }

    public static synchronized Typeface getTypeface(FontType type) {
        if (type == null) {
            return Typeface.DEFAULT;
        }
        Typeface typeface = CACHE.get(type);
        if (typeface == null) {
            Typeface base = Typeface.createFromAsset(application().getAssets(), "fonts/" + type.file + ".ttf");
            typeface = type.bold ? Typeface.create(base, Typeface.BOLD) : base;
            CACHE.put(type, typeface);
        }
        return typeface;
    }

    // The library reaches the application the way platform libraries do without an init call.
    private static Application application() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

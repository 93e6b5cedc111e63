/*
 * Keeps one lazily read Theme in a process-wide singleton: getCurrent reads the theme_mode integer
 * resource the first time and returns the same Theme after that.
 */
package base.theme.config;

import android.content.Context;

import com.ikeyboard.theme.galaxy.wild.wolf.R;

/**
 * This theme's settings, loaded from its resources.
 */
public class ThemeConfig {

    private static final ThemeConfig INSTANCE = new ThemeConfig();

    private Theme current;

    public static ThemeConfig getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Each call builds a new Theme, so calling init again re-reads the resource.
        current = new Theme(context.getResources().getInteger(R.integer.theme_mode));
    }

    public Theme getCurrent(Context context) {
        if (current == null) {
            init(context);
        }
        return current;
    }

    public static class Theme {

        /**
         * 1: the wallpaper screen points the finger at its set button.
         */
        private final int mode;

        /**
         * Package-private, so only ThemeConfig creates themes.
         */
        Theme(int mode) {
            this.mode = mode;
        }

        public int getMode() {
            return mode;
        }
    }
}

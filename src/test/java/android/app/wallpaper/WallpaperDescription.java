/*
 * Test-only: Robolectric 4.18.1's shadow of WallpaperManager names this SDK 36 class, which SDK 35
 * lacks, so WallpaperManager cannot load in tests without it. Nothing uses it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}

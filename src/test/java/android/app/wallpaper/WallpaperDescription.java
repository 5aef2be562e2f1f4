// Host shim, not app code: Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class
// in its method signatures, and the SDK 35 runtime jar lacks it, so WallpaperManager can't load.
package android.app.wallpaper;

public final class WallpaperDescription {
}

/*
 * Stores a single GallerySetting as Gson JSON under the key "gallerySetting" and shares one
 * instance per application context. Each read parses the JSON again and returns a new object, so a
 * caller's changes persist only after saveGallerySetting.
 */
package app.gallery;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import model.GallerySetting;

/**
 * Keeps the GallerySetting as JSON in the app's shared preferences.
 */
public final class PreferenceDataBase {

    private static PreferenceDataBase instance;
    private final Context appContext;
    private final SharedPreferences preferences;

    private PreferenceDataBase(Context appContext) {
        this.appContext = appContext;
        this.preferences = appContext.getSharedPreferences("wallepop_settings", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceDataBase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Contexts are compared by identity, so only a different application context replaces the
        // instance.
        if (instance == null || instance.appContext != appContext) {
            instance = new PreferenceDataBase(appContext);
        }
        return instance;
    }

    /**
     * Null until the first save.
     */
    public GallerySetting getGallerySetting() {
        String json = preferences.getString("gallerySetting", null);
        return json == null ? null : new Gson().fromJson(json, GallerySetting.class);
    }

    public void saveGallerySetting(GallerySetting gallerySetting) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putString("gallerySetting", new Gson().toJson(gallerySetting)).apply();
    }
}

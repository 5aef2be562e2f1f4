package app.gallery;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The gallery database: one table, tablecallGallery, read and written by GalleryDatabase. A new
 * row is shown in the gallery and the slideshow until its flags are changed.
 */
public final class GalleryDbHelper extends SQLiteOpenHelper {

    private static GalleryDbHelper instance;
    private final Context appContext;

    private GalleryDbHelper(Context appContext) {
        super(appContext, "gallery.db", null, 1);
        this.appContext = appContext;
    }

    public static synchronized GalleryDbHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new GalleryDbHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tablecallGallery (id INTEGER PRIMARY KEY AUTOINCREMENT, imagePath TEXT,"
                + " frameName TEXT, lastModifiedDate TEXT, isSelectedToDisplay INTEGER DEFAULT 1,"
                + " isAnimatedGallery INTEGER DEFAULT 1, isHomeWallpaper INTEGER DEFAULT 0,"
                + " isLockWallpaper INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

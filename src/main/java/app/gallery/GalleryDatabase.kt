/*
 * Reads and writes gallery image rows in the tablecallGallery SQLite table, switching every call
 * onto Dispatchers.IO so callers can invoke them from any coroutine. Each method fetches the
 * shared GalleryDbHelper instance and its writable database afresh, so this object keeps no
 * connection state. updateImage stores the boolean flags as 1 or 0 integers, and loadAll turns
 * them back into booleans. insertAll fills only the path and date columns; updateImage later sets
 * the selection flags and frameName for a row found by its id.
 */
package app.gallery

import android.content.ContentValues
import android.content.Context
import model.GalleryImage
import app.utils.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GalleryDatabase {

    suspend fun loadAll(context: Context): MutableList<GalleryImage> =
            withContext(Dispatchers.IO) {
                // getInstance is asserted non-null here and in every other method, so a null
                // helper throws instead of giving an empty result.
                val dbHelper = GalleryDbHelper.getInstance(context)!!
                val db = dbHelper.writableDatabase
                val arrayList: MutableList<GalleryImage> = ArrayList<GalleryImage>()
                // No ORDER BY is given, so the list follows whatever order SQLite returns; each
                // column is looked up by name rather than by position.
                var cursor = db!!.rawQuery("SELECT * FROM tablecallGallery", null)
                try {
                    if (cursor != null) {
                        if (cursor.count > 0) {
                            if (cursor.moveToFirst()) {
                                do {
                                    val galleryImage = GalleryImage()
                                    galleryImage.id = cursor.getLong(cursor.getColumnIndex("id"))
                                    galleryImage.path = cursor.getString(cursor.getColumnIndex("imagePath"))
                                    galleryImage.imageUrl = cursor.getString(cursor.getColumnIndex("frameName"))
                                    galleryImage.lastModified = cursor.getString(cursor.getColumnIndex("lastModifiedDate"))
                                    // Integer flags become booleans by a non-zero test, so a
                                    // stored 1 reads as true and 0 as false, matching what
                                    // updateImage writes.
                                    galleryImage.isSelected = cursor.getInt(cursor.getColumnIndex("isSelectedToDisplay")) != 0
                                    galleryImage.isGallerySelected = cursor.getInt(cursor.getColumnIndex("isAnimatedGallery")) != 0
                                    galleryImage.isWallpaperSelected = cursor.getInt(cursor.getColumnIndex("isHomeWallpaper")) != 0
                                    galleryImage.isLockScreenSelected = cursor.getInt(cursor.getColumnIndex("isLockWallpaper")) != 0
                                    arrayList.add(galleryImage)
                                } while (cursor!!.moveToNext())
                            }
                        }
                    }
                } catch (th: Exception) {
                    // On a read failure the cursor is closed here and the rows mapped so far are
                    // returned, skipping the close further down.
                    cursor!!.close()
                    AppLogger.logException(th)
                    return@withContext arrayList
                }
                if (cursor != null) {
                    cursor.close()
                }
                arrayList
            }

    suspend fun clearAll(context: Context): Boolean = withContext(Dispatchers.IO) {
        var dbHelper = GalleryDbHelper.getInstance(context)!!
        val dBToWrite = dbHelper.writableDatabase
        var response = true
        try {
            dBToWrite!!.execSQL("delete from tablecallGallery")
        } catch (e: Exception) {
            AppLogger.logException(e)
            response = false
        }
        response
    }

    suspend fun insertAll(data: MutableList<GalleryImage>, context: Context): Boolean {
            return withContext(Dispatchers.IO) {
                var dbHelper = GalleryDbHelper.getInstance(context)!!
                val dBToWrite = dbHelper.writableDatabase
                var response = true
                // An empty list returns true without touching the database; a non-empty one
                // reports false unless every insert finishes without throwing.
                if (data.size > 0) {
                    response = false
                    try {
                        for (galleryImage in data) {
                            val contentValues = ContentValues().apply {
                                put("imagePath", galleryImage.path)
                                put("lastModifiedDate", galleryImage.lastModified)
                            }
                            // Each row is inserted on its own with no transaction, so rows written
                            // before an exception stay in the table.
                            dBToWrite!!.insert("tablecallGallery", null, contentValues)

                        }
                        response = true
                    } catch (e: Exception) {
                        AppLogger.logException(e)
                    }

                }
                response
            }
    }

    suspend fun deleteImage(galleryImage: GalleryImage, context: Context): Boolean {
            return withContext(Dispatchers.IO) {
                var dbHelper = GalleryDbHelper.getInstance(context)!!
                var db = dbHelper.writableDatabase
                var result = false
                try {
                    // The id is passed as a string bind argument; the affected row count is
                    // ignored, so an id with no matching row still yields true.
                    db!!.delete("tablecallGallery", "id=?", arrayOf("" + galleryImage.id))
                    result = true
                } catch (e: Exception) {
                    AppLogger.logException(e)
                }
                result
            }
    }

    suspend fun updateImage(galleryImage: GalleryImage, context: Context): Boolean {
            return withContext(Dispatchers.IO) {
                var dbHelper = GalleryDbHelper.getInstance(context)!!
                var dBToWrite = dbHelper.writableDatabase
                var response = false
                try {
                    var values = ContentValues().apply {
                        put("isAnimatedGallery", if (galleryImage.isGallerySelected) 1 else 0)
                        put("isLockWallpaper", if (galleryImage.isLockScreenSelected) 1 else 0)
                        put("isHomeWallpaper", if (galleryImage.isWallpaperSelected) 1 else 0)
                        put("isSelectedToDisplay", if (galleryImage.isSelected) 1 else 0)
                        put("frameName", galleryImage.imageUrl)
                        put("imagePath", galleryImage.path)
                    }
                    // Only the row whose id matches is changed; as with deleteImage, zero matched
                    // rows still reports true.
                    dBToWrite!!.update("tablecallGallery", values, "id=?", arrayOf("" + galleryImage.id))
                    response = true
                } catch (e: Exception) {
                    AppLogger.logException(e)
                }
                response
            }
    }
}

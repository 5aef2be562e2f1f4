/*
 * A mutable Parcelable holding one image's fields and flags. The Parcel constructor must read
 * exactly the fields writeToParcel writes, in the same order. frames is not parcelled, so a
 * parcelled copy arrives with an empty frames list.
 */
package model

import android.os.Parcel
import android.os.Parcelable

/**
 * One stored image (a row of tablecallGallery). color and frames are not stored: color is the
 * palette colour found for the slideshow (0 = unset), frames the frame entries of the frames screen.
 */
class GalleryImage() : Parcelable {
    var id: Long = 0L
    var path: String? = null
    var imageUrl: String? = null
    var lastModified: String = ""
    var isSelected = false
    var isGallerySelected = false
    var isWallpaperSelected = false
    var isLockScreenSelected = false
    var color = 0
    var frames: MutableList<GalleryImage> = mutableListOf()

    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        path = parcel.readString()
        imageUrl = parcel.readString()
        lastModified = parcel.readString() ?: ""
        isSelected = parcel.readInt() != 0
        isGallerySelected = parcel.readInt() != 0
        isWallpaperSelected = parcel.readInt() != 0
        isLockScreenSelected = parcel.readInt() != 0
        color = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(path)
        dest.writeString(imageUrl)
        dest.writeString(lastModified)
        // Booleans travel as ints, 1 for true and 0 for false. On reading, any non-zero int gives
        // true.
        dest.writeInt(if (isSelected) 1 else 0)
        dest.writeInt(if (isGallerySelected) 1 else 0)
        dest.writeInt(if (isWallpaperSelected) 1 else 0)
        dest.writeInt(if (isLockScreenSelected) 1 else 0)
        dest.writeInt(color)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<GalleryImage> {
        override fun createFromParcel(parcel: Parcel) = GalleryImage(parcel)
        /**
         * Returns an array of nulls of the requested size, which the framework then fills.
         */
        override fun newArray(size: Int) = arrayOfNulls<GalleryImage>(size)
    }
}

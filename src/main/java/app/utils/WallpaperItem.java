/*
 * Holds six optional strings describing a wallpaper and moves them between components as a
 * Parcelable. The parcel constructor and writeToParcel must use the same field order (title, url,
 * author, description, category, source), or values land in the wrong fields. Objects are created
 * only from a Parcel, through CREATOR.
 */
package app.utils;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class WallpaperItem implements Parcelable {

    private String category;
    private String author;
    private String description;
    private String title;
    private String url;
    private String source;
    /**
     * Android locates the creator through a public static field named CREATOR, so this name cannot
     * change; the null argument only fills the marker parameter.
     */
    public static final ParcelCreator CREATOR = new ParcelCreator(null);

    /**
     * Any field may be null, since readString returns null where writeString wrote a null.
     */
    protected WallpaperItem(Parcel in) {

        Intrinsics.checkNotNullParameter(in, "in");
        this.title = in.readString();
        this.url = in.readString();
        this.author = in.readString();
        this.description = in.readString();
        this.category = in.readString();
        this.source = in.readString();
    }

    public final String getCategory() {
        return this.category;
    }

    public final String getAuthor() {
        return this.author;
    }

    @Override 
    public int describeContents() {
        // 0 because the parcel carries only strings and no file descriptors.
        return 0;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getSource() {
        return this.source;
    }

    @Override 
    public void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        dest.writeString(this.title);
        dest.writeString(this.url);
        dest.writeString(this.author);
        dest.writeString(this.description);
        dest.writeString(this.category);
        dest.writeString(this.source);
    }

    public static final class ParcelCreator implements Parcelable.Creator<WallpaperItem> {

        /**
         * The marker argument is ignored; this just delegates to the private constructor.
         */
        public ParcelCreator(DefaultConstructorMarker marker) {
            this();
        }

        private ParcelCreator() {}


        @Override
        public WallpaperItem createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new WallpaperItem(parcel);
        }

        @Override
        public WallpaperItem[] newArray(int size) {
            // Returns an array of the given size with every slot null.
            return new WallpaperItem[size];
        }
    }
}

/*
 * Holds one entry (folder, name, favourite flag, icon bitmap) in Parcelable form for saved
 * instance state. writeToParcel flattens it, and CREATOR rebuilds it through the private Parcel
 * constructor; the getters then return the values as read.
 */
package com.garlevel.zpassword.b;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/** One entry kept in the saved instance state: folder, name, favourite flag and icon */
public class ItemRecord implements Parcelable {
    private String folder;
    private String name;
    private int favourite;
    private Bitmap image;

    public ItemRecord(String folder, String name, int favourite, Bitmap image) {
        this.folder = folder;
        this.name = name;
        this.favourite = favourite;
        this.image = image;
    }

    /**
     * Must read in writeToParcel's order: two strings, an int, then the bitmap as a Parcelable.
     * The Bitmap class loader lets readParcelable find the bitmap's creator.
     */
    private ItemRecord(Parcel in) {
        folder = in.readString();
        name = in.readString();
        favourite = in.readInt();
        image = in.readParcelable(Bitmap.class.getClassLoader());
    }

    public String getFolder() {
        return folder;
    }

    public String getName() {
        return name;
    }

    public int getFavourite() {
        return favourite;
    }

    public Bitmap getImage() {
        return image;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(folder);
        dest.writeString(name);
        dest.writeInt(favourite);
        // The bitmap is written with its own creator; a null image is written as null and read
        // back as null.
        dest.writeParcelable(image, flags);
    }

    public static final Parcelable.Creator<ItemRecord> CREATOR = new Parcelable.Creator<ItemRecord>() {
        @Override
        public ItemRecord createFromParcel(Parcel in) {
            return new ItemRecord(in);
        }

        @Override
        public ItemRecord[] newArray(int size) {
            return new ItemRecord[size];
        }
    };
}

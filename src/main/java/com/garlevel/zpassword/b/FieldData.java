/*
 * Holds one detail field (title, int type, value) so it can be written into a Parcel for saved
 * instance state and rebuilt from it through CREATOR. The fields are set only by the constructors
 * and read through the getters.
 */
package com.garlevel.zpassword.b;

import android.os.Parcel;
import android.os.Parcelable;

/** One detail field kept in the saved instance state */
public class FieldData implements Parcelable {
    private String title;
    private int type;
    private String value;

    public FieldData(String title, int type, String value) {
        this.title = title;
        this.type = type;
        this.value = value;
    }

    /**
     * Reads in the order writeToParcel writes: string, int, string. Changing one order without the
     * other misreads the fields.
     */
    private FieldData(Parcel in) {
        title = in.readString();
        type = in.readInt();
        value = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(type);
        dest.writeString(value);
    }

    public static final Parcelable.Creator<FieldData> CREATOR = new Parcelable.Creator<FieldData>() {
        @Override
        public FieldData createFromParcel(Parcel in) {
            return new FieldData(in);
        }

        @Override
        public FieldData[] newArray(int size) {
            return new FieldData[size];
        }
    };
}

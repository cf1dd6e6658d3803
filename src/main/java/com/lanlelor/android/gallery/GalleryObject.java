/*
 * Parcelable gallery entry holding an image URL, an id and a checked flag. Only the URL and id are
 * written, in that order, and the private constructor must read them back in the same order. The
 * checked flag is not parcelled, so a restored object always has it false.
 */
package com.lanlelor.android.gallery;

import android.os.Parcel;
import android.os.Parcelable;

public class GalleryObject implements Parcelable {

    public String url;
    public int id ;
    public boolean checked;

    public static final Parcelable.Creator<GalleryObject> CREATOR = new Parcelable.Creator<GalleryObject>()
    {
        public GalleryObject createFromParcel(Parcel serialized)
        {
            return new GalleryObject(serialized);
        }

        public GalleryObject[] newArray(int size)
        {
            return new GalleryObject[size];
        }
    };

    @Override
    public int describeContents(){
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(url);
        dest.writeInt(id);
    }


    private GalleryObject(Parcel in)
    {
        url = in.readString();
        id = in.readInt();
    }

    public  GalleryObject(){

    }

}

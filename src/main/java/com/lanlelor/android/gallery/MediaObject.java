/*
 * Carries one picked or captured media item between screens as a Parcelable: its uri string,
 * preview and file paths, size, extension, and video and selection flags. writeToParcel and the
 * private Parcel constructor must write and read the same fields in the same order, or every field
 * after a mismatch is read wrongly. getUri then picks the best location the item has.
 */
package com.lanlelor.android.gallery;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A picked or captured image or video: what the gallery returns under "selected" and what the
 * contact-us attachments hold.
 */
public class MediaObject implements Parcelable {

    /**
     * The item's uri as a string, as the gallery lists it.
     */
    public String path;
    public String previewPath;
    /**
     * The file on disk that is compressed and uploaded.
     */
    public String filePath;
    public long fileSize;
    public String extension;
    public boolean isVideo;
    public boolean isSelected;

    /**
     * Android calls this to rebuild objects that writeToParcel wrote, for example when an intent
     * extra holds them.
     */
    public static final Parcelable.Creator<MediaObject> CREATOR = new Parcelable.Creator<MediaObject>() {
        public MediaObject createFromParcel(Parcel in) {
            return new MediaObject(in);
        }

        public MediaObject[] newArray(int size) {
            return new MediaObject[size];
        }
    };

    public MediaObject() {
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    private MediaObject(Parcel in) {
        path = in.readString();
        previewPath = in.readString();
        filePath = in.readString();
        fileSize = in.readLong();
        extension = in.readString();
        // Booleans travel as ints: 1 is true and any other value is false.
        isVideo = in.readInt() == 1;
        isSelected = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(previewPath);
        dest.writeString(filePath);
        dest.writeLong(fileSize);
        dest.writeString(extension);
        dest.writeInt(isVideo ? 1 : 0);
        dest.writeInt(isSelected ? 1 : 0);
    }

    /**
     * The file when there is one, else the gallery uri; null when neither is known.
     */
    public Uri getUri() {
        if (filePath != null) return Uri.fromFile(new File(filePath));
        if (path != null) return Uri.parse(path);
        return null;
    }
}

/*
 * Bundles a dashboard row's Parse objects, so a list adapter can show them and an intent can carry
 * them. writeToParcel writes seven object fields and then a byte for isFooter. The Parcel
 * constructor, reached through CREATOR, reads them back in the same order. Any field may be null,
 * and a footer row leaves them all unset.
 */
package com.lanlelor.android.raw;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * One row of a dashboard list: the UserNotification with the objects it refers to. A footer
 * row (isFooter) has none of them. Parcelable so that it can be passed in an intent.
 */
public class UserNotificationAdapterObject implements Parcelable {
    /** The UserNotification row. */
    public ParseObject notification;
    public ParseObject post;
    public ParseObject target;
    public ParseObject professional;
    public ParseUser user;
    /** A request (professional lists). */
    public ParseObject request;
    public ParseObject infoReply;
    public boolean isFooter;

    public UserNotificationAdapterObject() {
    }

    /** The UserNotification row (same as {@link #notification}). */
    public ParseObject getUserNotification() {
        return notification;
    }

    /**
     * Reads the fields in exactly the order that writeToParcel writes them. A new field must go at
     * the same place in both methods, or every later field is read wrong.
     */
    protected UserNotificationAdapterObject(Parcel in) {
        // Parse's class loader is passed so that readParcelable can find the ParseObject and
        // ParseUser classes when rebuilding them.
        ClassLoader loader = ParseObject.class.getClassLoader();
        notification = in.readParcelable(loader);
        post = in.readParcelable(loader);
        target = in.readParcelable(loader);
        professional = in.readParcelable(loader);
        // The parceled object must be a ParseUser or null, since the result is assigned to a
        // ParseUser field.
        user = in.readParcelable(loader);
        request = in.readParcelable(loader);
        infoReply = in.readParcelable(loader);
        // Stored as a byte, 1 for true and 0 for false, to match the writeByte below.
        isFooter = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(notification, flags);
        dest.writeParcelable(post, flags);
        dest.writeParcelable(target, flags);
        dest.writeParcelable(professional, flags);
        dest.writeParcelable(user, flags);
        dest.writeParcelable(request, flags);
        dest.writeParcelable(infoReply, flags);
        dest.writeByte((byte) (isFooter ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0, because no file descriptors are written.
        return 0;
    }

    public static final Creator<UserNotificationAdapterObject> CREATOR = new Creator<UserNotificationAdapterObject>() {
        @Override
        public UserNotificationAdapterObject createFromParcel(Parcel in) {
            return new UserNotificationAdapterObject(in);
        }

        @Override
        public UserNotificationAdapterObject[] newArray(int size) {
            // Returns an array of nulls of the given size, as Parcelable.Creator requires.
            return new UserNotificationAdapterObject[size];
        }
    };
}

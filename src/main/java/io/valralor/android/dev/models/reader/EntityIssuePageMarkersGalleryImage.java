package io.valralor.android.dev.models.reader;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Entity Model for gallery item image object.
 */

public class EntityIssuePageMarkersGalleryImage implements Parcelable {
    public String caption;
    public String imageUrl;

    /**
     * Reads imageUrl, then caption, the same order writeToParcel writes them; changing only one
     * side swaps the two fields.
     */
    public static final Creator<EntityIssuePageMarkersGalleryImage> CREATOR = new Creator<EntityIssuePageMarkersGalleryImage>() {
        @Override
        public EntityIssuePageMarkersGalleryImage createFromParcel(Parcel in) {
            EntityIssuePageMarkersGalleryImage image = new EntityIssuePageMarkersGalleryImage();
            image.imageUrl = in.readString();
            image.caption = in.readString();
            return image;
        }

        @Override
        public EntityIssuePageMarkersGalleryImage[] newArray(int size) {
            return new EntityIssuePageMarkersGalleryImage[size];
        }
    };

    /**
     * Describe the kinds of special objects contained in this Parcelable's marshaled representation
     *
     * @return a bitmask indicating the set of special object types marshalled by the Parcelable.
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags.
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written. May be 0 or
     *              {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must stay imageUrl, then caption, to match createFromParcel.
        dest.writeString(imageUrl);
        dest.writeString(caption);
    }
}

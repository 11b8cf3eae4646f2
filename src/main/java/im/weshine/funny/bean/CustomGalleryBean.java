/*
 * One local media item (path, thumbnail, size, duration, dimensions) that can cross Android
 * component boundaries as a Parcelable; its identity is its media id plus its path.
 */
package im.weshine.funny.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class CustomGalleryBean implements Parcelable {
    public String path;
    public String name;
    public String thumbPath;
    public long dateAdded;
    public int mediaId;
    public int fileSize;
    public long duration;
    public int width;
    public int height;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order that readBean must mirror exactly; a new field has to go at
     * the same position in both, or every later value is read into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(path);
        out.writeString(name);
        out.writeString(thumbPath);
        out.writeLong(dateAdded);
        out.writeInt(mediaId);
        out.writeInt(fileSize);
        out.writeLong(duration);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(selectedIndex);
    }

    public static final Creator<CustomGalleryBean> CREATOR
            = new Creator<CustomGalleryBean>() {
        public CustomGalleryBean createFromParcel(Parcel in) {
            return readBean(in);
        }

        public CustomGalleryBean[] newArray(int size) {
            return newBeanArray(size);
        }

        public CustomGalleryBean readBean(Parcel parcel) {
            CustomGalleryBean galleryBean = new CustomGalleryBean();
            galleryBean.path = parcel.readString();
            galleryBean.name = parcel.readString();
            galleryBean.thumbPath = parcel.readString();
            galleryBean.dateAdded = parcel.readLong();
            galleryBean.mediaId = parcel.readInt();
            galleryBean.fileSize = parcel.readInt();
            galleryBean.duration = parcel.readLong();
            galleryBean.width = parcel.readInt();
            galleryBean.height = parcel.readInt();
            galleryBean.selectedIndex = parcel.readInt();
            return galleryBean;
        }

        public CustomGalleryBean[] newBeanArray(int size) {
            return new CustomGalleryBean[size];
        }
    };

    /**
     * Two beans are equal when mediaId matches and the paths are equal as strings
     * (TextUtils.equals treats two nulls as equal); selectedIndex and the other fields are
     * ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof CustomGalleryBean){
            return mediaId==((CustomGalleryBean) obj).mediaId
                    && TextUtils.equals(path, ((CustomGalleryBean) obj).path);
        }
        return false;
    }

    /**
     * Uses the same two fields as equals so equal beans hash alike; for example mediaId 5 with a
     * null path gives 31 * 5 + 0 = 155.
     */
    @Override
    public int hashCode() {
        return 31 * mediaId + (path != null ? path.hashCode() : 0);
    }

    /**
     * Starts at -1 until set, and is parcelled last in both directions.
     */
    public int selectedIndex = -1;
}

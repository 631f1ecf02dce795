/*
 * Holds one Instagram photo's URLs at three sizes plus two file paths and a title, and packs them
 * into an Android Parcel by hand. writeToParcel writes the six strings in a fixed order and the
 * Parcel constructor reads them back in that same order, so the two must always change together.
 */
package com.tallenex.tarikkhooneh.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The addresses of one Instagram photo and where it was saved on the device. Parcelable so that
 * it travels inside a SelectProduct; never sent to the server.
 */
public class InstagramUrlModel implements Parcelable {
    private String thumbnail;
    private String standardResolution;
    private String highResolution;
    private String path;
    private String destinationPath;
    private String title;

    public InstagramUrlModel() {
    }

    /**
     * Reads thumbnail, standardResolution, highResolution, path, destinationPath, title, in that
     * order; a field added on only one side shifts every later value into the wrong field.
     */
    protected InstagramUrlModel(Parcel in) {
        thumbnail = in.readString();
        standardResolution = in.readString();
        highResolution = in.readString();
        path = in.readString();
        destinationPath = in.readString();
        title = in.readString();
    }

    /**
     * Android rebuilds the object and arrays of it through this public static CREATOR, which the
     * Parcelable contract requires.
     */
    public static final Creator<InstagramUrlModel> CREATOR = new Creator<InstagramUrlModel>() {
        @Override
        public InstagramUrlModel createFromParcel(Parcel in) {
            return new InstagramUrlModel(in);
        }

        @Override
        public InstagramUrlModel[] newArray(int size) {
            return new InstagramUrlModel[size];
        }
    };

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getStandardResolution() {
        return standardResolution;
    }

    public void setStandardResolution(String standardResolution) {
        this.standardResolution = standardResolution;
    }

    public String getHighResolution() {
        return highResolution;
    }

    public void setHighResolution(String highResolution) {
        this.highResolution = highResolution;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDestinationPath(String destinationPath) {
        this.destinationPath = destinationPath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and readString gives null back, so fields left unset are still
        // null after the round trip.
        dest.writeString(thumbnail);
        dest.writeString(standardResolution);
        dest.writeString(highResolution);
        dest.writeString(path);
        dest.writeString(destinationPath);
        dest.writeString(title);
    }
}

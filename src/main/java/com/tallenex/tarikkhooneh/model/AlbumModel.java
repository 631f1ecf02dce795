package com.tallenex.tarikkhooneh.model;

import org.parceler.Parcel;

/**
 * One gallery folder as read from the device's media store. Carried between screens through
 * Parceler; never sent to the server.
 */
@Parcel
public class AlbumModel {
    private int id;
    private String name;
    private String thumbnail;
    private String path;
    private int qty;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }
}

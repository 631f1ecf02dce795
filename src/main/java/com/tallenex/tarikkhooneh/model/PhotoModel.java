/*
 * Plain holder for one picked photo, filled through its setters and carrying no Gson annotations,
 * so it is built in code rather than parsed from a response.
 */
package com.tallenex.tarikkhooneh.model;

/**
 * One picked photo. type is "gallery" or "instagram"; instagramUrlModels is null for gallery
 * photos.
 */
public class PhotoModel {
    private String path;
    private String downLoadUrl;
    private String type;
    /**
     * Despite the plural name, this holds one InstagramUrlModel, not a list.
     */
    private InstagramUrlModel instagramUrlModels;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDownLoadUrl(String downLoadUrl) {
        this.downLoadUrl = downLoadUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public InstagramUrlModel getInstagramUrlModels() {
        return instagramUrlModels;
    }

    public void setInstagramUrlModels(InstagramUrlModel instagramUrlModels) {
        this.instagramUrlModels = instagramUrlModels;
    }
}

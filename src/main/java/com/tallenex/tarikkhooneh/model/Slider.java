/*
 * Plain holder for one home-screen slide, filled through setters and read through getters. It has
 * no Gson annotations and does not implement Parcelable.
 */
package com.tallenex.tarikkhooneh.model;

/**
 * One slide of the home screen, copied from a HomeRowItems. Never serialized.
 */
public class Slider {
    private int id;
    /**
     * catId is kept as a String even though id is an int.
     */
    private String catId;
    private String url;
    private String code;
    /**
     * type is an int, unlike the String fields around it, and stays 0 until setType is called.
     */
    private int type;
    private String description;
    private String title;

    public void setId(int id) {
        this.id = id;
    }

    public String getCatId() {
        return catId;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

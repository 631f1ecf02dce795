/*
 * Holds one mutable title string behind a plain getter and setter pair.
 */
package com.tallenex.tarikkhooneh.view.adapter;

public class SubcategoryChildListItem {
    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getmTitle() {

        return mTitle;
    }

    private String mTitle;


}

/*
 * Parent model for the expandable list: a title string plus its SubcategoryChildListItem children,
 * both set through setters and read back by the adapter and the library.
 */
package com.tallenex.tarikkhooneh.view.adapter;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;

import java.util.List;

/**
 * Holds one title string and the child items shown under it when expanded. Starts collapsed.
 */
public class SubcategoryParentListItem implements ParentListItem {
    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getmTitle() {

        return mTitle;
    }

    public void setChildItemList(List<SubcategoryChildListItem> mChildItemList) {
        this.mChildItemList = mChildItemList;
    }

    @Override
    public List<SubcategoryChildListItem> getChildItemList() {
        // Returns the stored list itself; it stays null until setChildItemList is called.
        return mChildItemList;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }

    private String mTitle;
    private List<SubcategoryChildListItem> mChildItemList;


}

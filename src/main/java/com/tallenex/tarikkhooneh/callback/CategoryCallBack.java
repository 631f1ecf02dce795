package com.tallenex.tarikkhooneh.callback;

/**
 * Notified with the id of the category that was clicked.
 */
public interface CategoryCallBack
{
    void onCategoryClicked(int categoryId);
}

package com.tallenex.tarikkhooneh.callback;

/**
 * Notified with the adapter position of the category that was clicked.
 */
public interface CategoryCallBack
{
    void onCategoryClicked(int position);
}

/*
 * Click contract passing a whole SelectProduct list plus the clicked item's position.
 */
package com.tallenex.tarikkhooneh.callback;

import com.tallenex.tarikkhooneh.model.SelectProduct;

import java.util.ArrayList;

public interface MultiPackageClickCallBack {
    void click(ArrayList<SelectProduct> selectProductList,int position);
}

/*
 * Contract with a single init method that takes no data and returns nothing.
 */
package com.tallenex.tarikkhooneh.callback;

public interface InitDrawerCallback {

    void init();
}

/*
 * Immutable holder for one int quantity, set once by the constructor and read by getQuantity.
 */
package com.tallenex.tarikkhooneh.model;

public class NumberMessage {
    private final int qty;

    public NumberMessage(int qty) {
        this.qty = qty;
    }

    public int getQuantity() {
        return qty;
    }

}

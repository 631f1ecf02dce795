/*
 * Stand-in for the maker's payment library's PaymentStatus (com.tallenex.payment), which Maven
 * Central doesn't serve: the answers the stand-in YaraPayment can give, each with its message.
 */
package com.tallenex.payment.model;

public enum PaymentStatus {

    INVALID_TOKEN("توکن پرداخت نامعتبر است"),
    NOT_PAID("پرداخت انجام نشد");

    private final String message;

    PaymentStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

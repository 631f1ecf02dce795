/*
 * Stand-in for the maker's payment library's YaraPayment (com.tallenex.payment), a billing
 * service that Maven Central doesn't serve. There is no payment service here, so it charges
 * nothing and every payment answers unpaid: INVALID_TOKEN without a token, NOT_PAID otherwise.
 */
package com.tallenex.payment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.tallenex.payment.model.PaymentStatus;

public class YaraPayment {

    private static final YaraPayment INSTANCE = new YaraPayment();
    private String fontPath;

    private YaraPayment() {
    }

    public static YaraPayment getInstance() {
        return INSTANCE;
    }

    public YaraPayment setFontPath(String fontPath) {
        this.fontPath = fontPath;
        return this;
    }

    public void startPayment(Fragment host, String token, String referenceId, int amount, PaymentResultListener listener) {
        if (TextUtils.isEmpty(token)) {
            listener.onFailure(PaymentStatus.INVALID_TOKEN);
        } else {
            listener.onFailure(PaymentStatus.NOT_PAID);
        }
    }

    /**
     * startPayment opens no payment screen, so no result of it comes back here.
     */
    public void getResult(int requestCode, int resultCode, Intent data) {
    }

    public interface PaymentResultListener {
        void onSuccess(String s);

        void onFailure(PaymentStatus status);
    }
}

/*
 * Stand-in for the maker's payment library's YaraPayment (com.tallenex.payment), a billing
 * service that Maven Central doesn't serve. It asks the payment service whether it knows the
 * user's token and charges nothing: every payment answers unpaid, INVALID_TOKEN for a token the
 * service doesn't know, NOT_PAID otherwise.
 */
package com.tallenex.payment;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.tallenex.payment.model.PaymentStatus;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class YaraPayment {

    /** The payment service's address; the tests point it at the shop server stand-in, which plays it. */
    public static String SERVICE = "https://payment.example/";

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

    /** Asks the service off the main thread and answers the listener on it. */
    public void startPayment(Fragment host, String token, String referenceId, int amount, PaymentResultListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            PaymentStatus status = ask(token, referenceId, amount);
            main.post(() -> listener.onFailure(status));
        }).start();
    }

    private static PaymentStatus ask(String token, String referenceId, int amount) {
        try {
            JSONObject sent = new JSONObject();
            sent.put("token", token);
            sent.put("reference_id", referenceId);
            sent.put("amount", amount);
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVICE + "payments/").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(sent.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            return PaymentStatus.valueOf(new JSONObject(answer.toString("UTF-8")).getString("status"));
        } catch (Exception e) {
            // The service can't be reached: nothing is paid.
            return PaymentStatus.NOT_PAID;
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

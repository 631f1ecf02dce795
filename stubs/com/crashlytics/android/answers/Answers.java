/*
 * Stand-in for Crashlytics Answers' Answers (com.crashlytics.sdk.android:answers), which Maven
 * Central doesn't serve. It sends nothing: the one instance keeps every event it is given in a
 * list and logs it.
 */
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();
    private final List<AnswersEvent> events = new ArrayList<>();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logContentView(ContentViewEvent event) {
        keep(event);
    }

    public void logCustom(CustomEvent event) {
        keep(event);
    }

    public void logLogin(LoginEvent event) {
        keep(event);
    }

    private synchronized void keep(AnswersEvent event) {
        events.add(event);
        Log.d(TAG, "event: " + event);
    }
}

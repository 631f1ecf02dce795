/*
 * Part of the stand-in for Crashlytics Answers (com.crashlytics.sdk.android:answers), which Maven
 * Central doesn't serve: what the three event classes share, a name and the attributes put on it.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

abstract class AnswersEvent {

    final String name;
    final Map<String, Object> attributes = new LinkedHashMap<>();

    AnswersEvent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name + " " + attributes;
    }
}

/*
 * Stand-in for Crashlytics Answers' ContentViewEvent, which Maven Central doesn't serve: keeps the
 * content name it is given.
 */
package com.crashlytics.android.answers;

public class ContentViewEvent extends AnswersEvent {

    public ContentViewEvent() {
        super("contentView");
    }

    public ContentViewEvent putContentName(String contentName) {
        attributes.put("contentName", contentName);
        return this;
    }
}

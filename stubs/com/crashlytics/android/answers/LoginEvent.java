/*
 * Stand-in for Crashlytics Answers' LoginEvent, which Maven Central doesn't serve: an event named
 * "login" with no attributes.
 */
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent {

    public LoginEvent() {
        super("login");
    }
}

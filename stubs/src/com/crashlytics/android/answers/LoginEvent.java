/*
 * Stand-in for a Fabric Answers login event (com.crashlytics.android.answers.LoginEvent), used because
 * the Fabric SDK can't be had here.
 */
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent<LoginEvent> {

    public LoginEvent putMethod(final String method) {
        attributes.put("method", method);
        return this;
    }

    public LoginEvent putSuccess(final boolean success) {
        attributes.put("success", success);
        return this;
    }
}

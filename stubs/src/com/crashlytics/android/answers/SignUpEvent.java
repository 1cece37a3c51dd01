/*
 * Stand-in for a Fabric Answers sign-up event (com.crashlytics.android.answers.SignUpEvent), used because
 * the Fabric SDK can't be had here.
 */
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent<SignUpEvent> {

    public SignUpEvent putMethod(final String method) {
        attributes.put("method", method);
        return this;
    }

    public SignUpEvent putSuccess(final boolean success) {
        attributes.put("success", success);
        return this;
    }
}

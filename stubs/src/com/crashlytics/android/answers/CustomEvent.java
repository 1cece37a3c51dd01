/*
 * Stand-in for a Fabric Answers custom event (com.crashlytics.android.answers.CustomEvent), used
 * because the Fabric SDK can't be had here.
 */
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {

    private final String eventName;

    public CustomEvent(final String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return eventName + attributes;
    }
}

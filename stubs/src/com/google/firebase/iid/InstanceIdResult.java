/*
 * Stand-in for Firebase's instance id result (com.google.firebase.iid.InstanceIdResult), used because
 * Firebase can't be had here: it carries the push token.
 */
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(final String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}

/*
 * Hands out a single SmsManagerImpl, created when this class loads.
 */
package com.galmevan.android.phone.sms;

public class SmsManagerFactory {

    private static final SmsManager smsManager = new SmsManagerImpl();

    public static SmsManager getSmsManager() {
        return smsManager;
    }
}

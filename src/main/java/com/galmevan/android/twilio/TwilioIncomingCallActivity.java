package com.galmevan.android.twilio;

/**
 * The call screen declared in the manifest, for incoming and outgoing calls alike. All of its
 * behaviour is in TwilioCallActivity; commands for a running call arrive through onNewIntent, so
 * it is declared singleTask.
 */
public class TwilioIncomingCallActivity extends TwilioCallActivity {
}

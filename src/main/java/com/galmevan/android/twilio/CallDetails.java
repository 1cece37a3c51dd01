package com.galmevan.android.twilio;

import com.twilio.voice.Call;
import com.twilio.voice.CallInvite;

/**
 * What TwilioPhone keeps about one call: the live Call once connected, or the CallInvite while it
 * rings, plus the contact and flags the call screen shows. The sid is the call's once there is a
 * Call, and the invite's before that.
 */
public class CallDetails {

    private Call call;
    private CallInvite callInvite;
    private String parentCallSid;
    private String contact;
    private boolean internal;
    private boolean outgoing;
    /**
     * Credits per minute; -1 when there is no rate.
     */
    private int rate = -1;

    public CallDetails(final Call call) {
        this.call = call;
    }

    public CallDetails(final CallInvite callInvite) {
        this.callInvite = callInvite;
    }

    public Call getCall() {
        return call;
    }

    public void setCall(final Call call) {
        this.call = call;
    }

    public CallInvite getCallInvite() {
        return callInvite;
    }

    public void setCallInvite(final CallInvite callInvite) {
        this.callInvite = callInvite;
    }

    public String getCallSid() {
        if (call != null && call.getSid() != null) {
            return call.getSid();
        }
        return callInvite != null ? callInvite.getCallSid() : null;
    }

    public String getParentCallSid() {
        return parentCallSid;
    }

    public void setParentCallSid(final String parentCallSid) {
        this.parentCallSid = parentCallSid;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(final String contact) {
        this.contact = contact;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(final boolean internal) {
        this.internal = internal;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public void setOutgoing(final boolean outgoing) {
        this.outgoing = outgoing;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(final int rate) {
        this.rate = rate;
    }
}

/*
 * Plain mutable holder of per-contact call figures, kept in two parallel sets: one without a
 * prefix and one prefixed yelo. Each set has counts and durations for incoming, outgoing and
 * missed calls. Only the unprefixed set has voicemail figures. Every field is a private int that
 * starts at zero and changes only through its setter.
 */
package com.galmevan.android.data;

public class ContactStats {
    /**
     * Nothing here adds, checks or bounds these values, so any summing, range limit or overflow
     * handling is left to the code that fills them.
     */
    private int incomingCalls;
    private int incomingDuration;
    private int missedCalls;
    private int outgoingCalls;
    private int outgoingDuration;
    private int voicemails;
    private int voicemailsDuration;

    /**
     * The yelo-prefixed fields repeat the incoming, outgoing and missed figures above for a
     * separate set of calls and have no voicemail counterpart.
     */
    private int yeloIncomingCalls;

    private int yeloIncomingDuration;
    private int yeloMissedCalls;
    private int yeloOutgoingCalls;
    private int yeloOutgoingDuration;

    public int getIncomingCalls() {
        return incomingCalls;
    }

    public int getIncomingDuration() {
        return incomingDuration;
    }

    public int getMissedCalls() {
        return missedCalls;
    }

    public int getOutgoingCalls() {
        return outgoingCalls;
    }

    public int getOutgoingDuration() {
        return outgoingDuration;
    }

    public int getVoicemails() {
        return voicemails;
    }

    public int getVoicemailsDuration() {
        return voicemailsDuration;
    }

    public int getYeloIncomingCalls() {
        return yeloIncomingCalls;
    }

    public int getYeloIncomingDuration() {
        return yeloIncomingDuration;
    }

    public int getYeloMissedCalls() {
        return yeloMissedCalls;
    }

    public int getYeloOutgoingCalls() {
        return yeloOutgoingCalls;
    }

    public int getYeloOutgoingDuration() {
        return yeloOutgoingDuration;
    }

    /**
     * Setters overwrite the stored value rather than add to it, so a running total must be
     * computed before it is stored.
     */
    public void setIncomingCalls(final int incomingCalls) {
        this.incomingCalls = incomingCalls;
    }

    public void setIncomingDuration(final int incomingDuration) {
        this.incomingDuration = incomingDuration;
    }

    public void setMissedCalls(final int missedCalls) {
        this.missedCalls = missedCalls;
    }

    public void setOutgoingCalls(final int outgoingCalls) {
        this.outgoingCalls = outgoingCalls;
    }

    public void setOutgoingDuration(final int outgoingDuration) {
        this.outgoingDuration = outgoingDuration;
    }

    public void setVoicemails(final int voicemails) {
        this.voicemails = voicemails;
    }

    public void setVoicemailsDuration(final int voicemailsDuration) {
        this.voicemailsDuration = voicemailsDuration;
    }

    public void setYeloIncomingCalls(final int yeloIncomingCalls) {
        this.yeloIncomingCalls = yeloIncomingCalls;
    }

    public void setYeloIncomingDuration(final int yeloIncomingDuration) {
        this.yeloIncomingDuration = yeloIncomingDuration;
    }

    public void setYeloMissedCalls(final int yeloMissedCalls) {
        this.yeloMissedCalls = yeloMissedCalls;
    }

    public void setYeloOutgoingCalls(final int yeloOutgoingCalls) {
        this.yeloOutgoingCalls = yeloOutgoingCalls;
    }

    public void setYeloOutgoingDuration(final int yeloOutgoingDuration) {
        this.yeloOutgoingDuration = yeloOutgoingDuration;
    }
}

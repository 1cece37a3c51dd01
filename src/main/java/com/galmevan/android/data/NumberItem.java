/*
 * Serializable holder for one phone number and its settings, filled through setters that store
 * values without checks. The only derived value is hasGreeting. The boxed created and creditUpdate
 * may be null, while the numeric id and every flag start at 0 or false.
 */
package com.galmevan.android.data;

import java.io.Serializable;

public class NumberItem implements Serializable {
    private boolean callerId;
    private Long created;
    private Long creditUpdate;

    private boolean defaultNumber;

    private String greeting;
    /**
     * id is a primitive long, so it reads 0 until set and can't be null. numberId is a separate
     * string.
     */
    private long id;
    private String language;

    private String number;
    private String numberId;
    private boolean renew;
    private String title;
    private boolean voip;

    public Long getCreated() {
        return created;
    }

    public Long getCreditUpdate() {
        return creditUpdate;
    }

    public String getGreeting() {
        return greeting;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * GreetingItem uses this value as its address and name and URL-encodes it, so it must be set
     * before a GreetingItem is built from this item.
     */
    public String getNumber() {
        return number;
    }

    public String getNumberId() {
        return numberId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * True only for a non-null, non-empty greeting. A greeting of only spaces, such as "  ", has
     * isEmpty false, so it still counts as present.
     */
    public boolean hasGreeting() {
        return !(greeting == null || greeting.isEmpty());
    }

    public boolean isCallerId() {
        return callerId;
    }

    public boolean isDefaultNumber() {
        return defaultNumber;
    }

    public boolean isRenew() {
        return renew;
    }

    public boolean isVoip() {
        return voip;
    }

    public void setCallerId(final boolean callerId) {
        this.callerId = callerId;
    }

    public void setCreated(final Long created) {
        this.created = created;
    }

    public void setCreditUpdate(final Long creditUpdate) {
        this.creditUpdate = creditUpdate;
    }

    public void setDefaultNumber(final boolean defaultNumber) {
        this.defaultNumber = defaultNumber;
    }

    public void setGreeting(final String greeting) {
        this.greeting = greeting;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public void setLanguage(final String language) {
        this.language = language;
    }

    public void setNumber(final String number) {
        this.number = number;
    }

    public void setNumberId(final String numberId) {
        this.numberId = numberId;
    }

    public void setRenew(final boolean renew) {
        this.renew = renew;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setVoip(final boolean voip) {
        this.voip = voip;
    }
}

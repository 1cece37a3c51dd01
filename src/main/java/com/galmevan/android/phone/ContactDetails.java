/*
 * Serializable value holder for one contact: id, name, starred flag, phone numbers, a picture flag
 * and a last-update time.
 */
package com.galmevan.android.phone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactDetails implements Serializable {

    private String id;
    private boolean stared;
    private String name;
    /**
     * Created empty by the constructor, and there is no setter. Callers fill it through the list
     * that getNumbers returns.
     */
    private List<String> numbers;
    /**
     * A boxed Boolean, so it can also be null, besides true or false.
     */
    private Boolean pictureData;

    private long lastUpdate;

    public ContactDetails() {
        numbers = new ArrayList<String>();
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public boolean getStared() {
        return stared;
    }
    public void setStared(boolean stared) {
        this.stared = stared;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public long getLastUpdate() {
        return lastUpdate;
    }
    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
    public List<String> getNumbers() {
        return numbers;
    }
    public Boolean getPictureData() {
        return pictureData;
    }
    public void setPictureData(Boolean pictureData) { this.pictureData = pictureData; }

    @Override
    public String toString() {
        // Leaves out pictureData and lastUpdate.
        return id+", "+name+", numbers "+numbers+", "+stared;
    }
}

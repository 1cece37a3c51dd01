package com.galmevan.android.data;

/**
 * Plain data holder for one device of the account. The type is the device type as the server
 * sends it (text), host marks the phone that receives the calls, and last activity is a time in
 * milliseconds.
 */
public class DeviceItem {
    private boolean blocked;
    private String brand;
    private String deviceId;
    private boolean host;
    private long id;
    private String ip;
    private long lastActivity;
    private String model;
    private String type;

    /** Public because the devices list reads it directly. */
    public String name;

    public boolean getBlocked() {
        return blocked;
    }

    public String getBrand() {
        return brand;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getIp() {
        return ip;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isHost() {
        return host;
    }

    public void setBlocked(final boolean blocked) {
        this.blocked = blocked;
    }

    public void setBrand(final String brand) {
        this.brand = brand;
    }

    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    public void setHost(final boolean host) {
        this.host = host;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public void setIp(final String ip) {
        this.ip = ip;
    }

    public void setLastActivity(final long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public void setModel(final String model) {
        this.model = model;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setType(final String type) {
        this.type = type;
    }
}

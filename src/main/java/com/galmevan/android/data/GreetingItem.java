/*
 * A VoiceItem for a voicemail greeting, whose recording is a reference to audio to play. It is
 * built either from a name and recording given by the caller, or from a NumberItem by forming a
 * server URL from the number and the account token and id held by Utils. Duration, id, unread and
 * yelo id are always null, setUnread does nothing and toJSON returns null, so this item is never
 * written to JSON.
 */
package com.galmevan.android.data;

import android.content.Context;
import android.net.Uri;

import com.galmevan.android.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class GreetingItem implements VoiceItem {
    private final String address;
    private Long date;
    private final String name;
    private final String recording;

    /**
     * Address and date stay null in this form, so only the name and recording carry values.
     */
    public GreetingItem(final String name, final String rec) {
        this.name = name;
        recording = rec;

        address = null;
        date = null;
    }

    // greeting audio url on the server for the number
    public GreetingItem(final Context context, final NumberItem ni) throws UnsupportedEncodingException {
        address = ni.getNumber();
        name = ni.getNumber();

        // The number and token are URL-encoded as UTF-8 so that characters such as + or & can't
        // break the query string, while the account id is appended as is. Encoding null would
        // throw, so the number and token must both be set.
        recording = Uri.parse(
                "https://api.voice-service.example/api/voicemail/greeting?number="
                        + URLEncoder.encode(address, "UTF-8") + "&token="
                        + URLEncoder.encode(Utils.getAccountToken(context), "UTF-8") + "&accountKey="
                        + Utils.getAccountId(context)).toString();
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public Long getDate() {
        return date;
    }

    @Override
    public Integer getDuration() {
        return null;
    }

    @Override
    public Long getId() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getRecording() {
        return recording;
    }

    @Override
    public String getType() {
        return "greeting";
    }

    @Override
    public Integer getUnread() {
        return null;
    }

    @Override
    public String getYeloId() {
        return null;
    }

    @Override
    public void setUnread(final Integer unread) {
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }
}

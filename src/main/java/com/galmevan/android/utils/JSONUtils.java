package com.galmevan.android.utils;

import com.galmevan.android.data.VoicemailItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between JSON and the app's types.
 */
public class JSONUtils {

    /**
     * Parses the text as a JSON object; null text gives null.
     */
    public static JSONObject toJSON(final String text) throws JSONException {
        if (text == null) {
            return null;
        }
        return new JSONObject(text);
    }

    /**
     * The entries of the array as strings, in order.
     */
    public static List<String> getStringList(final JSONArray array) {
        List<String> list = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    /**
     * A voicemail from the server: "id", "from", "to", "text", "date" and "read_date" (ms),
     * "duration" (s), "recording" (URL) and "read". Missing keys give "", 0 or false.
     */
    public static VoicemailItem toVoicemail(final JSONObject json) {
        VoicemailItem item = new VoicemailItem();
        item.setYeloId(json.optString("id"));
        item.setFrom(json.optString("from"));
        item.setTo(json.optString("to"));
        item.setText(json.optString("text"));
        item.setDate(json.optLong("date"));
        item.setDuration(json.optInt("duration"));
        item.setRecording(json.optString("recording"));
        item.setRead(json.optBoolean("read"));
        item.setReadDate(json.optLong("read_date"));
        return item;
    }
}

/*
 * Callback that receives each handled message's type string and its JSON data.
 */
package com.galmevan.android.gcm;

import org.json.JSONException;
import org.json.JSONObject;

public interface GCMMessageListener {
	
	public void onMessage(String message, JSONObject messageData) throws JSONException;

}

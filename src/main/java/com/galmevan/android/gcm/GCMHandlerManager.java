/*
 * Supplies the handler for incoming messages and accepts a fresh context.
 */
package com.galmevan.android.gcm;

import android.content.Context;

public interface GCMHandlerManager {

	GCMHandler getHandler();
	void setContext(Context remoteContext);

}

/*
 * Keeps one process-wide GCMHandlerManager: the first call creates it with the given context, and
 * later calls pass it the new context.
 */
package com.galmevan.android.gcm;

import android.content.Context;

public class GCMHandlerManagerFactory {
	
	private static GCMHandlerManager handlerManager;

	public static GCMHandlerManager getHandlerManager(Context context) {
		if(handlerManager == null)
			handlerManager = new GCMHostManagerImpl(context);
		else
            handlerManager.setContext(context);
		return handlerManager;
	}
}

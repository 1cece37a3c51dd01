/*
 * Picks a handler by mode on every call: host mode returns the host handler, any other mode the
 * client handler. Each handler is created on first use and kept, and it receives the stored
 * application context each time it is returned.
 */
package com.galmevan.android.gcm;

import android.content.Context;

import com.galmevan.android.utils.Utils;

public class GCMHostManagerImpl implements GCMHandlerManager {
    
    private GCMHandler clientHandler;
    private GCMHandler hostHandler;
    private Context context;

	GCMHostManagerImpl(Context context){
		setContext(context);
	}

	public GCMHandler getHandler() {
		if (Utils.isHostMode(context)) {
			if (hostHandler == null)
				hostHandler = new GCMHostHandler(context);
                hostHandler.setContext(context);
			return hostHandler;
		}
		else {
			if (clientHandler == null)
				clientHandler = new GCMClientHandler(context);
                clientHandler.setContext(context);
			return clientHandler;
		}
	}
	
	public void setContext(Context context) {
	    // A null context is ignored and the previous one is kept.
	    if(context != null)
	        this.context = context.getApplicationContext();
	}
	
}

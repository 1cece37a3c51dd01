/*
 * Asynchronously obtains one device location for a callback.
 */
package com.galmevan.android.phone.location;

import android.content.Context;

public interface LocationManager {
    public boolean getLocation(Context context, LocationResult result);
}

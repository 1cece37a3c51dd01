/*
 * Receives the location produced by a location request.
 */
package com.galmevan.android.phone.location;

import android.location.Location;

public interface LocationResult {
    public void onLocation(Location location);
}

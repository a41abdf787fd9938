/*
 * Callback whose gotLocation is handed a Location when a lookup finishes.
 */
package com.welratro.client.util;

import android.location.Location;

public abstract class LocationResult{
	public abstract void gotLocation(Location location);
}

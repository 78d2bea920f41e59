/*
 * Connects a location client and stores it in the application's static mLocationClient field, but
 * only when the application reports GPS as enabled.
 */
package com.lanvevex;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

/**
 * Starts the user's location for the app.
 */
public class AppsBuilderExtra {
	/**
	 * When GPS is off, nothing is created and mLocationClient keeps whatever value it had.
	 */
	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
		if (app.getGpsEnabled()) {
			setUserLocationRetrieve(activity);
		}
	}

	public void setUserLocationRetrieve(Context context) {
		LocationClient client = new LocationClient(context);
		client.connect();
		AppsBuilderApplication.mLocationClient = client;
	}
}

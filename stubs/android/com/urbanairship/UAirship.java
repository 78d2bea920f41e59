package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

/**
 * Plain stand-in for the push service: takeOff keeps the options, and shared() is null until then.
 */
public class UAirship {
	private static UAirship shared;
	public final AirshipConfigOptions options;
	private final PushManager pushManager = new PushManager();

	private UAirship(AirshipConfigOptions options) {
		this.options = options;
	}

	public static void takeOff(Application application, AirshipConfigOptions options) {
		shared = new UAirship(options);
	}

	public static UAirship shared() {
		return shared;
	}

	public PushManager getPushManager() {
		return pushManager;
	}
}

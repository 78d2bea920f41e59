package com.urbanairship.push;

/**
 * Plain stand-in for the push service's manager: it keeps the flag that it is given.
 */
public class PushManager {
	private boolean userNotificationsEnabled;

	public void setUserNotificationsEnabled(boolean enabled) {
		userNotificationsEnabled = enabled;
	}
}

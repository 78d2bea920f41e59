package com.urbanairship;

import android.content.Context;

/**
 * Plain stand-in for the push service's options: it keeps the values that it is given.
 */
public class AirshipConfigOptions {
	public String gcmSender;
	public String developmentAppKey;
	public String developmentAppSecret;
	public boolean inProduction;
	public String[] additionalGCMSenderIds;

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions();
	}
}

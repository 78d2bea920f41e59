package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

/**
 * Replacement of the served Volley's class of this name, with the one call that the app makes:
 * a started queue whose disk cache is a folder under the app's cache directory and whose network
 * is the served Volley's own.
 */
public class Volley {
	public static RequestQueue newRequestQueue(Context context, String folder) {
		RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), folder)), new BasicNetwork(new HurlStack()));
		queue.start();
		return queue;
	}
}

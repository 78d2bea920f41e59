package com.lanvevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.location.LocationClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ImagesLocationTest extends AppTestBase {
	@Test
	public void imageLoaderFetchesFromTheServerThenFromTheCache() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		String url = app.getString(R.string.baseurl) + "images/placeholder.png";
		List<Bitmap> bitmaps = new ArrayList<Bitmap>();
		ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (response.getBitmap() != null) {
					bitmaps.add(response.getBitmap());
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				fail(error.toString());
			}
		};
		AppsBuilderApplication.getImageLoader(activity).get(url, listener);
		await(() -> bitmaps.size() == 1);
		assertSame(bitmaps.get(0), AppsBuilderApplication.getImageLoader(activity).get(url, listener).getBitmap());
	}

	@Test
	public void startConnectsTheLocationClient() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(45.46);
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
		AppsBuilderApplication.mLocationClient = null;
		Robolectric.buildActivity(AppsBuilderMain.class).setup();
		LocationClient client = AppsBuilderApplication.mLocationClient;
		assertTrue(client.isConnected());
		assertEquals(45.46, client.getLastLocation().getLatitude(), 0);
		AppsBuilderApplication.mLocationClient = null;
		assertTrue(AppsBuilderApplication.getGoogleServicesLocationClient(app).isConnected());
	}
}

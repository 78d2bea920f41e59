package com.lanvevex;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.parse.ParseInstallation;
import com.parse.ParseReset;
import com.urbanairship.UAirship;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {
	private SharedPreferences preferences() {
		return app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
	}

	@Test
	public void releaseStartRegistersTheDevice() throws Exception {
		AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		assertFalse(AppsBuilderApplication.isDemoApp());
		assertEquals(1001, AppsBuilderApplication.getAppId(activity));
		await(() -> !AppsBuilderApplication.getAppsBuilderId(app).isEmpty());
		assertTrue(server.devices.containsKey(AppsBuilderApplication.getAppsBuilderId(app)));
	}

	@Test
	public void pushStartShowsTheMessageOnly() {
		Intent intent = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale today");
		AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
		assertEquals("Sale today", text(activity, R.id.mbMessage));
		assertFalse(preferences().contains("server"));
		assertFalse(app.isEnabledBluetoothNotification(app));
	}

	@Test
	public void pushServicesFollowStoredSettings() {
		AppsBuilderApplication.setAppsBuilderId(app, "device-7");
		AppsBuilderApplication.setParseInfo(app, "parse-app", "parse-key");
		AppsBuilderApplication.setUrbanairshipInfo(app, "", "key", "secret");
		UAirship before = UAirship.shared();
		ParseReset.reset();
		app.onCreate();
		assertSame(before, UAirship.shared());
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		assertEquals("device-7", installation.getList("appsbuilderid").get(0));
		assertTrue(preferences().getString("services", "").contains(installation.getInstallationId()));
		AppsBuilderApplication.setUrbanairshipInfo(app, "sender-1", "key", "secret");
		ParseReset.reset();
		app.onCreate();
		assertEquals("sender-1", UAirship.shared().options.gcmSender);
	}

	@Test
	public void feedIsHandedOnOnce() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		String first = app.setNextFeed(activity, new JSONObject().put("title", "first"));
		Thread.sleep(2);
		String second = app.setNextFeed(activity, new JSONObject().put("title", "second"));
		assertEquals("first", app.getFeed(activity, first).optString("title"));
		assertEquals("second", app.getFeed(activity, second).optString("title"));
		assertEquals("second", app.getFeed(activity, first).optString("title"));
	}

	@Test
	public void firstStartIsTrueOnce() {
		assertTrue(app.isFirstStart(app));
		assertFalse(app.isFirstStart(app));
	}
}

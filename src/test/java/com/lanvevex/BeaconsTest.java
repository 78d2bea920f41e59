package com.lanvevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.database.Cursor;
import android.util.Log;

import com.lanvevex.AppsBuilderApplication.ABResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCloseGuard;

public class BeaconsTest extends AppTestBase {
	private final List<ABResult> results = new ArrayList<ABResult>();

	private String rows() {
		DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
		Cursor cursor = db.getAllBeacons();
		StringBuilder rows = new StringBuilder();
		while (cursor.moveToNext()) {
			rows.append(cursor.getInt(0)).append(cursor.getString(2)).append(cursor.getInt(1)).append(' ');
		}
		cursor.close();
		db.close();
		return rows.toString();
	}

	@Test
	public void beaconsTableFollowsTheAppJson() throws Exception {
		ShadowCloseGuard.reset();
		DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
		db.addBeacon(1, true, "old", 1, 1, 0, 0, "", "", "far", 10);
		db.addBeacon(3, true, "gone", 1, 3, 0, 0, "", "", "far", 10);
		db.close();
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{beacons:[{id:1,enabled:true,uuid:'u1'},{id:2,enabled:true,uuid:'u2'}]}"));
		app.beacons(Robolectric.setupActivity(Activity.class), results::add);
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		assertEquals("1u11 2u21 3gone0 ", rows());
		for (Throwable open : ShadowCloseGuard.getErrors()) {
			assertFalse(Log.getStackTraceString(open), Log.getStackTraceString(open).contains("AppsBuilderApplication.beacons"));
		}
	}

	@Test
	public void appJsonWithoutBeaconsWritesNothing() throws Exception {
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{categories:[{name:'A'}]}"));
		app.beacons(Robolectric.setupActivity(Activity.class), results::add);
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		assertEquals("", rows());
	}

	@Test
	public void bluetoothOnPassesAndOffAsksToSwitchItOn() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		List<Boolean> answers = new ArrayList<Boolean>();
		shadowOf(adapter).setEnabled(true);
		Utilities.verifyBluetooth(activity, answers::add);
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(adapter).setEnabled(false);
		Utilities.verifyBluetooth(activity, answers::add);
		assertEquals(Arrays.asList(true, false), answers);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
	}
}

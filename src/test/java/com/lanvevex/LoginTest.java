package com.lanvevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.facebook.Session;
import com.lanvevex.AppsBuilderApplication.ABResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class LoginTest extends AppTestBase {
	private final List<ABResult> results = new ArrayList<ABResult>();

	@Test
	public void appLoginRefusesThenAcceptsAndTheMenuLogsOut() throws Exception {
		Intent intent = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "");
		AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{pageoption:{auth:{enable:true}},categories:[{name:'A'}]}"));
		app.checkAuthApp(activity, null, AppsBuilderApplication.getJsonApp(app), results::add, false);
		View login = activity.findViewById(R.id.login);
		EditText password = login.findViewById(R.id.password);
		((EditText) login.findViewById(R.id.email)).setText("mario@example.com");
		password.setText("wrong");
		login.findViewById(R.id.yes).performClick();
		await(() -> "Wrong email or password.".equals(text(activity, R.id.mbMessage)));
		assertTrue(results.isEmpty());
		password.setText("");
		login.findViewById(R.id.yes).performClick();
		assertEquals("Please insert email and password.", text(activity, R.id.mbMessage));
		password.setText("secret");
		login.findViewById(R.id.yes).performClick();
		await(() -> !results.isEmpty());
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		assertTrue(app.getUserProfile(app).contains("Mario Rossi"));
		assertTrue(app.getButtonLogoutEnabled(app));
		assertFalse(app.isButtonMenuLogoutHome(app));
		assertNull(activity.findViewById(R.id.login));
		RoboMenu menu = new RoboMenu();
		activity.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(AppsBuilderApplication.MENU_PROFILE));
		shadowOf(activity).clickMenuItem(AppsBuilderApplication.MENU_LOGOUT);
		assertFalse(app.enabledUserProfile(app));
		assertFalse(app.getButtonLogoutEnabled(app));
		assertNotNull(activity.findViewById(R.id.login));
	}

	@Test
	public void withoutAuthTheLogoutButtonGoesAndTheCheckPasses() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		app.setButtonLogout(app, true, true);
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{pageoption:{}}"));
		app.checkForAuth(activity);
		assertFalse(app.getButtonLogoutEnabled(app));
		app.checkAuthApp(activity, null, AppsBuilderApplication.getJsonApp(app), results::add, true);
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
	}

	@Test
	public void facebookLoginKeepsTheServersProfileAndLogoutClearsTheFlag() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		app.facebookLoginClicked(activity, "facebook-app", null, results::add);
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		assertTrue(app.getFacebookAuthenticate());
		String token = Session.getActiveSession().getAccessToken();
		await(() -> app.getUserProfile(app).contains(token));
		app.onClickLogout(activity);
		assertFalse(app.getFacebookAuthenticate());
	}

	@Test
	public void facebookLoginOfflineSaysSo() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		app.facebookLoginClicked(activity, "facebook-app", null, results::add);
		assertEquals("Check your internet connection", text(activity, R.id.mbMessage));
		assertTrue(results.isEmpty());
	}
}

/*
 * Drives the launcher screen through a chain of asynchronous calls that share one listener,
 * nextStep, and one counter, step. onCreate asks the application for its mode. Push mode only
 * shows the notification text on a message bar. Any other mode downloads and checks the app JSON,
 * then calls checkLogin. Every later call gets nextStep as its completion listener, so step
 * decides what runs next, and a result that is not SUCCESS ends the chain at that point. The
 * options menu offers logout, which runs the login check again, and a view of the stored profile.
 */
package com.lanvevex;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.lanvevex.AppsBuilderApplication.ABMode;
import com.lanvevex.AppsBuilderApplication.ABResult;
import com.lanvevex.AppsBuilderApplication.DownloadData;
import com.lanvevex.AppsBuilderApplication.OnABAuthListener;
import com.lanvevex.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.lanvevex.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher. Outside push mode it runs the start chain, each step on the SUCCESS of the one
 * before: the app JSON, the login check, beacons, the mailing list, the promo popup, and then the
 * names of the top-level categories.
 */
public class AppsBuilderMain extends Activity {
	private AppsBuilderApplication app;
	/**
	 * Counts the SUCCESS results that nextStep has seen. With 0 it runs beacons, with 1 the
	 * mailing list, with 2 the promo popup, and with 3 or more it shows the categories.
	 */
	private int step;

	public interface OnABModeListener {
		void callback(AppsBuilderApplication.ABMode mode);
	}

	private final OnJobCompleteListener nextStep = new OnJobCompleteListener() {

		@Override
		public void callback(ABResult result) {
			// Returns before the switch, so step is not advanced.
			if (result != ABResult.SUCCESS) {
				return;
			}
			// This is a post-increment, so the switch sees the old value. The first SUCCESS, from
			// the login check, runs beacons, and step is already 1 when beacons reports back.
			switch (step++) {
			case 0:
				app.beacons(AppsBuilderMain.this, this);
				break;
			case 1:
				app.mailingList(AppsBuilderMain.this, this);
				break;
			case 2:
				app.promoPopup(AppsBuilderMain.this, this);
				break;
			default:
				showCategories();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		app = (AppsBuilderApplication) getApplication();
		app.init(this, new OnABModeListener() {

			@Override
			public void callback(ABMode mode) {
				if (mode == ABMode.PUSH) {
					// The message comes from the launching intent's extra, and the start chain
					// does not run in this mode.
					app.getAbMessageBar(AppsBuilderMain.this, true).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
				} else {
					loadJsonApp();
				}
			}
		});
	}

	/**
	 * Keeps a downloaded app JSON that passes checkForIntegrity; otherwise goes on with the one kept
	 * before, and stops when there is none.
	 */
	private void loadJsonApp() {
		// The app id is formatted into the get_app_json string resource, and the result is
		// appended to the server base.
		String url = app.getServer() + String.format(getString(R.string.get_app_json), AppsBuilderApplication.getAppId(this));
		Utilities.getRemoteFile(this, url, null, new OnAsyncDownloadCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(final DownloadData response) {
				// getRemoteFile calls back on its own worker thread, so the JSON handling and any
				// view work are posted to the main thread.
				AppsBuilderApplication.prepareRunnableMainThread(AppsBuilderMain.this, new Runnable() {

					@Override
					public void run() {
						// A failed request gives "", and a reply that is not JSON becomes an empty
						// object through toJson, which then goes to the integrity check.
						JSONObject json = Utilities.toJson(response._result);
						// Only a reply that passes is kept in memory and written to the cache
						// file. Otherwise the JSON the application already holds is checked
						// instead.
						if (app.checkForIntegrity(AppsBuilderMain.this, json) == ABResult.SUCCESS) {
							AppsBuilderApplication.setJsonApp(AppsBuilderMain.this, json);
							Utilities.setCacheJsonFile(AppsBuilderMain.this, response._result);
						} else if (app.checkForIntegrity(AppsBuilderMain.this, AppsBuilderApplication.getJsonApp(AppsBuilderMain.this)) == ABResult.FAILED) {
							// Shown only when the kept JSON gives FAILED. Any other result lets
							// the chain continue with the kept JSON.
							app.getAbMessageBar(AppsBuilderMain.this, false).show("The app could not be loaded.", "OK", -1, null);
							return;
						}
						checkLogin();
					}
				});
			}
		}, false);
	}

	private void checkLogin() {
		app.checkForAuth(this);
		// The auth result goes to nextStep, so a SUCCESS here starts the beacons call.
		app.checkAuthApp(this, findViewById(R.id.categories), AppsBuilderApplication.getJsonApp(this), new OnABAuthListener() {

			@Override
			public void onAuthListener(ABResult result) {
				nextStep.callback(result);
			}
		}, true);
	}

	private void showCategories() {
		AppsBuilderApplication.prepareRunnableMainThread(this, new Runnable() {

			@Override
			public void run() {
				JSONArray categories = AppsBuilderApplication.getJsonApp(AppsBuilderMain.this).optJSONArray("categories");
				StringBuilder names = new StringBuilder();
				// Puts one name per line, and trim drops the last newline. For example, News,
				// Events and Contacts give "News\nEvents\nContacts".
				for (int i = 0; i < categories.length(); i++) {
					names.append(categories.optJSONObject(i).optString("name")).append('\n');
				}
				((TextView) findViewById(R.id.categories)).setText(names.toString().trim());
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clears and rebuilds the menu each time it is prepared, so the items follow the current
		// logout and profile state.
		menu.clear();
		if (app.getButtonLogoutEnabled(this)) {
			menu.add(Menu.NONE, AppsBuilderApplication.MENU_LOGOUT, Menu.NONE, "Logout");
		}
		if (app.enabledUserProfile(this)) {
			menu.add(Menu.NONE, AppsBuilderApplication.MENU_PROFILE, Menu.NONE, "Profile");
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == AppsBuilderApplication.MENU_LOGOUT) {
			app.logout(this, null);
			// step is not reset. Once the chain has finished, step is 3 or more, so a SUCCESS from
			// this login check goes straight to showCategories without repeating beacons, the
			// mailing list or the popup.
			checkLogin();
			return true;
		} else if (item.getItemId() == AppsBuilderApplication.MENU_PROFILE) {
			// Shows the stored profile string on the message bar.
			app.getAbMessageBar(this, false).show(app.getUserProfile(this), "OK", -1, null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

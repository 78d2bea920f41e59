/*
 * Robolectric tests that drive the launcher, the app JSON helpers, the mailing-list and
 * promo-popup calls and the message bar against the AppServer that AppTestBase starts. Each test
 * builds an activity and triggers the code. It then uses await to run the main looper until the
 * asynchronous outcome shows up in a view, in results, or in the emails the server has recorded.
 * Tests that need a missing or empty data file rename or overwrite that file in the copied server
 * data and restore it in a finally block.
 */
package com.lanvevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.lanvevex.AppsBuilderApplication.ABResult;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppJsonTest extends AppTestBase {
	/**
	 * Collects every ABResult passed to a listener, in call order. JUnit builds a new instance for
	 * each test method, so each test starts with an empty list.
	 */
	private final List<ABResult> results = new ArrayList<ABResult>();

	@Test
	public void startKeepsTheAppJsonAndItsCacheFile() throws Exception {
		// Clears the in-memory JSON so that the launcher has to download it.
		clearJsonApp();
		Robolectric.buildActivity(AppsBuilderMain.class).setup();
		// Waits for the cache file, which is written only after a downloaded JSON passes the
		// integrity check.
		await(() -> !Utilities.getCacheJsonFile(app).isEmpty());
		// Removes both the in-memory JSON and the "json" preference, so the read below is expected
		// to come from the cache file.
		clearJsonApp();
		app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).edit().remove("json").commit();
		assertEquals("News", AppsBuilderApplication.getJsonApp(app).getJSONArray("categories").getJSONObject(0).getString("name"));
	}

	@Test
	public void startStopsWithoutAnAppJson() throws Exception {
		clearJsonApp();
		File json = new File(data, "app_1001.json");
		File moved = new File(data, "moved.json");
		// Moving the server's app file away makes the download fail. With the in-memory JSON
		// cleared, the launcher is expected to stop with the load error.
		json.renameTo(moved);
		try {
			AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
			await(() -> "The app could not be loaded.".equals(text(activity, R.id.mbMessage)));
			// No login view means the chain stopped before checkLogin.
			assertNull(activity.findViewById(R.id.login));
		} finally {
			moved.renameTo(json);
		}
	}

	@Test
	public void categoryTreeIsWalkedAndReplacedByIndex() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{categories:[{name:'A',child:[{name:'A0'},{name:'A1'}]},{name:'B'}]}"));
		// The index list walks the tree. 0 picks category A and then 1 picks its second child, A1.
		// Index 2 under A is out of range and gives null.
		assertEquals("A1", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 1))).optString("name"));
		assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 2))));
		// Adds B0 under category B (index 1), so the path [1, 0] now reaches it.
		app.addContentToTree(activity, new ArrayList<Integer>(Arrays.asList(1)), new JSONArray("[{name:'B0'}]"));
		assertEquals("B0", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(1, 0))).optString("name"));
		// An empty categories array fails the integrity check.
		assertEquals(AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{categories:[]}")));
	}

	private Activity showMailingList() throws Exception {
		// Enables the mailing list with its prompt and thank-you texts. The prompt is shown in the
		// login layout.
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{mailing_list:{enable:true,message:'Join?',message_thx:'Thanks'}}"));
		Activity activity = Robolectric.setupActivity(Activity.class);
		app.mailingList(activity, results::add);
		await(() -> activity.findViewById(R.id.login) != null);
		assertEquals("Join?", text(activity, R.id.message));
		return activity;
	}

	@Test
	public void mailingListChecksTheEmailThenThanks() throws Exception {
		Activity activity = showMailingList();
		EditText email = activity.findViewById(R.id.email);
		// An empty field and a string that is not an email get the same message, and neither adds
		// a result.
		for (String wrong : new String[] { "", "not-an-email" }) {
			email.setText(wrong);
			activity.findViewById(R.id.yes).performClick();
			assertEquals("Please insert a valid email.", text(activity, R.id.mbMessage));
		}
		assertTrue(results.isEmpty());
		email.setText("new@example.com");
		activity.findViewById(R.id.yes).performClick();
		// The thank-you text appears at once, while the address reaches the server asynchronously.
		assertEquals("Thanks", text(activity, R.id.mbMessage));
		await(() -> server.emails.contains("new@example.com"));
		assertFalse(server.emails.contains("not-an-email"));
		// Dismisses the thank-you bar. A second mailingList call is then expected to pass without
		// asking, which leaves two SUCCESS entries.
		activity.findViewById(R.id.messagebar).findViewById(R.id.mbButton).performClick();
		app.mailingList(activity, results::add);
		assertEquals(Arrays.asList(ABResult.SUCCESS, ABResult.SUCCESS), results);
	}

	@Test
	public void mailingListNoIsAskedOnce() throws Exception {
		Activity activity = showMailingList();
		// Declining removes the view and counts as SUCCESS, and the next call does not ask again.
		activity.findViewById(R.id.no).performClick();
		assertNull(activity.findViewById(R.id.login));
		app.mailingList(activity, results::add);
		assertEquals(Arrays.asList(ABResult.SUCCESS, ABResult.SUCCESS), results);
	}

	@Test
	public void promoPopupShowsTheMessageThenTheCategories() throws Exception {
		// Marks the mailing list as registered, so the launcher's chain is expected to reach the
		// promo popup without the prompt.
		app.setMailingListRegistered(true);
		AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		await(() -> activity.findViewById(R.id.promopopupContainer) != null);
		View popup = activity.findViewById(R.id.promopopupContainer);
		WebView content = popup.findViewById(R.id.content);
		// The popup HTML is loaded into a WebView, so the check reads the data that Robolectric's
		// shadow last received.
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Welcome!"));
		popup.findViewById(R.id.mbButton).performClick();
		// Dismissing the popup reports SUCCESS, and the chain's last call lists the category
		// names.
		await(() -> "News\nEvents\nContacts".equals(text(activity, R.id.categories)));
	}

	@Test
	public void emptyPromoPopupPassesAtOnce() throws Exception {
		File promo = new File(data, "promo.html");
		byte[] message = Files.readAllBytes(promo.toPath());
		// An empty promo file is expected to complete the call without adding the popup container.
		Files.write(promo.toPath(), new byte[0]);
		try {
			Activity activity = Robolectric.setupActivity(Activity.class);
			app.promoPopup(activity, results::add);
			await(() -> !results.isEmpty());
			assertNull(activity.findViewById(R.id.promopopupContainer));
		} finally {
			Files.write(promo.toPath(), message);
		}
	}

	@Test
	public void messageBarWaitsWithKeepAndIsReplacedWithout() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		List<String> taps = new ArrayList<String>();
		// With keep, the second message waits behind the first until the first one's button is
		// tapped.
		app.getAbMessageBar(activity, true).show("Saved", "UNDO", -1, () -> taps.add("Saved"));
		app.getAbMessageBar(activity, true).show("Synced", "OK", -1, null);
		assertEquals("Saved", text(activity, R.id.mbMessage));
		assertEquals("UNDO", text(activity, R.id.mbButton));
		// The tap runs the first listener and then shows the queued message.
		activity.findViewById(R.id.mbButton).performClick();
		assertEquals(Arrays.asList("Saved"), taps);
		assertEquals("Synced", text(activity, R.id.mbMessage));
		// Without keep, the new message replaces the one that is showing.
		app.getAbMessageBar(activity, false).show("Offline", "OK", -1, null);
		assertEquals("Offline", text(activity, R.id.mbMessage));
		activity.findViewById(R.id.mbButton).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.messagebar).getVisibility());
	}
}

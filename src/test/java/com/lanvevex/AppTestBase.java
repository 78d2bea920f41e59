/*
 * Base class for Robolectric tests that need the local app server. The first @Before copies
 * stubs/server/data into a temporary folder and starts AppServer on the baseurl port over that
 * copy. The static fields let later tests reuse the server and folder instead of starting again.
 * The helpers let tests wait on asynchronous work, read view texts, and drop the application's
 * in-memory JSON.
 */
package com.lanvevex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.parse.ParseReset;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.AppServer;

/**
 * Starts the stand-in server once, on a copy of its data that tests may change.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static AppServer server;
	static File data;
	AppsBuilderApplication app;

	@Before
	public void startServer() throws Exception {
		app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		if (server == null) {
			Path shipped = new File("stubs/server/data").toPath();
			data = Files.createTempDirectory("appserver").toFile();
			// Files.walk yields the root and each directory before its contents, so every folder
			// is created before its files are copied into it.
			for (Path from : (Iterable<Path>) Files.walk(shipped)::iterator) {
				Files.copy(from, data.toPath().resolve(shipped.relativize(from).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
			server = new AppServer(Uri.parse(app.getString(R.string.baseurl)).getPort(), data);
		}
	}

	@After
	public void resetParse() {
		// Resets the Parse library's static state after each test.
		ParseReset.reset();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times, idling the main looper for 20 ms and sleeping 20 ms each round. A
		// condition therefore has at least 500 × 20 ms, about 10 seconds of wall time, before the
		// test fails with "timed out".
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	static String text(Activity activity, int id) {
		TextView view = activity.findViewById(id);
		// Returns null when the view is not in the layout, so tests can assert that it is absent.
		return view == null ? null : view.getText().toString();
	}

	static void clearJsonApp() throws Exception {
		// Sets the private static jsonApp field to null by reflection, so the application no
		// longer holds the app JSON in memory.
		Field jsonApp = AppsBuilderApplication.class.getDeclaredField("jsonApp");
		jsonApp.setAccessible(true);
		jsonApp.set(null, null);
	}
}

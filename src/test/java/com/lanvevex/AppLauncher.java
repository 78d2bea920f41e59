/*
 * Runs the whole launcher once under Robolectric and prints the visible screen text to standard
 * output. The server starts on the port of the baseurl resource, over the shipped data folder. A
 * BindException means that port is taken, and it is reported and ignored. After the activity is
 * built, the main looper is idled 100 times, 50 ms apart, for about five seconds, so that the
 * background downloads can post their results before the screen is printed.
 */
package com.lanvevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.AppServer;

/**
 * The README's start: launches the app under Robolectric as Android does, against the stand-in
 * server (started here when none is running), and prints the texts that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		try {
			new AppServer(Uri.parse(app.getString(R.string.baseurl)).getPort(), new File("stubs/server/data"));
		} catch (BindException e) {
			System.out.println("server: already running");
		}
		AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println("screen:");
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth first and skips invisible or gone views along with their children.
	 * A TextView prints its text, or its hint in brackets when the text is empty, so an empty
	 * email field shows as [email@].
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0) {
				System.out.println("  " + text.getText());
			} else if (text.getHint() != null) {
				System.out.println("  [" + text.getHint() + "]");
			}
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}

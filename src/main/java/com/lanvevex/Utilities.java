package com.lanvevex;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvevex.AppsBuilderApplication.ABResult;
import com.lanvevex.AppsBuilderApplication.DownloadData;
import com.lanvevex.AppsBuilderApplication.OnABAuthListener;
import com.lanvevex.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.lanvevex.AppsBuilderApplication.OnSuccessListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the application and its screens: remote calls, the login view, the cached
 * app JSON, device registration and the Bluetooth check.
 */
public class Utilities {
	private static final String TAG = Utilities.class.getSimpleName();

	/**
	 * Named only as the argument of OnAsyncDownloadQueueCompleteListener; nothing builds one.
	 */
	public static final class FileRequestQueue {
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * The text as a JSON object, or an empty one when it is not JSON.
	 */
	static JSONObject toJson(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/**
	 * Keeps a push service's id under the service's name, in one "services" object, so that
	 * registerDevice sends them all.
	 */
	public static void setServiceEvent(Context context, String service, String id) {
		JSONObject services = toJson(getPreferences(context).getString("services", "{}"));
		try {
			services.put(service, id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getPreferences(context).edit().putString("services", services.toString()).commit();
	}

	/**
	 * Sends the app id, the stored appsbuilder id and the service ids to the server, and keeps the
	 * id that the server gives the device.
	 */
	public static void registerDevice(final Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> params = new HashMap<String, String>();
		JSONObject services = toJson(getPreferences(activity).getString("services", "{}"));
		for (Iterator<String> names = services.keys(); names.hasNext();) {
			String name = names.next();
			params.put(name, services.optString(name));
		}
		params.put("app_id", String.valueOf(AppsBuilderApplication.getAppId(activity)));
		params.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
		getRemoteFile(activity, app.getServer() + activity.getString(R.string.device_register), params, new OnAsyncDownloadCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				String appsbuilderid = toJson(response._result).optString("appsbuilderid");
				if (TextUtils.isEmpty(appsbuilderid)) {
					Log.w(TAG, "device not registered");
				} else {
					AppsBuilderApplication.setAppsBuilderId(activity, appsbuilderid);
				}
			}
		}, false);
	}

	/**
	 * On a background thread: GET when params is null, else a form POST. The listener gets the body
	 * on that thread, or "" when the request fails.
	 */
	public static void getRemoteFile(Context context, final String url, final HashMap<String, String> params, final OnAsyncDownloadCompleteListener listener, boolean useCache) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				DownloadData response = new DownloadData();
				response._result = "";
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					if (params != null) {
						StringBuilder form = new StringBuilder();
						for (String key : params.keySet()) {
							form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
									.append('=').append(URLEncoder.encode(params.get(key), "UTF-8"));
						}
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
					}
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = connection.getInputStream();
						response._result = new String(in.readAllBytes(), StandardCharsets.UTF_8);
						in.close();
					}
					connection.disconnect();
				} catch (IOException e) {
					Log.w(TAG, url + ": " + e);
				}
				if (listener != null) {
					listener.onAsyncDownloadComplete(response);
				}
			}
		}).start();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	private static File getCacheJsonPath(Context context) {
		String folder = String.format(context.getString(R.string.path_cache), AppsBuilderApplication.getAppId(context));
		return new File(context.getCacheDir(), folder + "/app.json");
	}

	/**
	 * The cached app JSON, or "" when there is none.
	 */
	public static String getCacheJsonFile(Context context) {
		try {
			return new String(Files.readAllBytes(getCacheJsonPath(context).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	public static void setCacheJsonFile(Context context, String json) {
		File file = getCacheJsonPath(context);
		file.getParentFile().mkdirs();
		try {
			Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The mailing-list object of the app JSON, or null.
	 */
	public static JSONObject getMailingListEnabled(Activity activity) {
		JSONObject json = AppsBuilderApplication.getJsonApp(activity);
		return json == null ? null : json.optJSONObject("mailing_list");
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * Adds the login layout over the activity's content and returns it.
	 */
	public static View inflateLoginView(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View view = activity.getLayoutInflater().inflate(R.layout.login, content, false);
		content.addView(view);
		return view;
	}

	/**
	 * Dims the screen behind the view and takes its touches, as a dialog does.
	 */
	public static void prepareDialogStyle(Activity activity, View view) {
		view.setBackgroundColor(0xCC000000);
		view.setClickable(true);
		view.bringToFront();
	}

	private static void removeView(View view) {
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/**
	 * Yes runs yes. A mandatory view hides its no button; otherwise no removes the view and runs no.
	 */
	public static void prepareRunnableAuth(final Activity activity, final View view, final Runnable yes, final Runnable no, boolean mandatory) {
		view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				yes.run();
			}
		});
		View noButton = view.findViewById(R.id.no);
		noButton.setVisibility(mandatory ? View.GONE : View.VISIBLE);
		noButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSoftwareKeyboard(activity);
				removeView(view);
				no.run();
			}
		});
	}

	/**
	 * A stored profile passes at once. Otherwise the login view asks for email and password, hiding
	 * the given view until the server accepts them; a refusal is shown on the message bar.
	 */
	public static void checkForAppAuth(final Activity activity, final View view, final OnABAuthListener listener, final boolean isHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		if (app.enabledUserProfile(activity)) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		if (view != null) {
			view.setVisibility(View.INVISIBLE);
		}
		final View login = inflateLoginView(activity);
		prepareDialogStyle(activity, login);
		final EditText mEmail = (EditText) login.findViewById(R.id.email);
		final EditText mPassword = (EditText) login.findViewById(R.id.password);
		((TextView) login.findViewById(R.id.message)).setText("Please log in.");
		mEmail.setHint("email@");
		mEmail.setVisibility(View.VISIBLE);
		mPassword.setVisibility(View.VISIBLE);
		prepareRunnableAuth(activity, login, new Runnable() {

			@Override
			public void run() {
				hideSoftwareKeyboard(activity);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("email", mEmail.getText().toString());
				params.put("password", mPassword.getText().toString());
				if (TextUtils.isEmpty(params.get("email")) || TextUtils.isEmpty(params.get("password"))) {
					app.getAbMessageBar(activity, false).show("Please insert email and password.", "OK", -1, null);
					return;
				}
				getRemoteFile(activity, app.getServer() + activity.getString(R.string.auth_login), params, new OnAsyncDownloadCompleteListener() {

					@Override
					public void onAsyncDownloadComplete(DownloadData response) {
						final JSONObject reply = toJson(response._result);
						AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {

							@Override
							public void run() {
								JSONObject profile = reply.optJSONObject("user_profile");
								if (profile == null) {
									app.getAbMessageBar(activity, false).show(reply.optString("error", "Login failed."), "OK", -1, null);
									return;
								}
								app.setUserProfile(activity, profile.toString());
								app.setTimeoutAuthentication(activity);
								app.setButtonLogout(activity, true, isHome);
								removeView(login);
								if (view != null) {
									view.setVisibility(View.VISIBLE);
								}
								listener.onAuthListener(ABResult.SUCCESS);
							}
						});
					}
				}, false);
			}
		}, null, true);
	}

	/**
	 * Tells the server, forgets the profile and the logout button, and hands the reply on.
	 */
	public static void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_profile", app.getUserProfile(activity));
		getRemoteFile(activity, app.getServer() + activity.getString(R.string.auth_logout), params, listener, false);
		app.setUserProfile(activity, "");
		app.setButtonLogout(activity, false, false);
	}

	/**
	 * True only when Bluetooth is on; when it is off the user is asked to switch it on.
	 */
	public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
		BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		if (adapter == null) {
			listener.callback(false);
		} else if (!adapter.isEnabled()) {
			activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
			listener.callback(false);
		} else {
			listener.callback(true);
		}
	}
}

/*
 * Application subclass holding process-wide app state. On creation it reads push-service
 * credentials from shared preferences and starts Parse and Urban Airship. init then picks a demo,
 * release or push mode for the launching activity. Most settings live in one private
 * SharedPreferences file and are read back through paired getters and setters, while the app's
 * JSON description is cached in a static field backed by that file and a cache file. The auth,
 * mailing list, promo popup and beacon steps each report completion through a listener, so callers
 * can chain them.
 */
package com.lanvevex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.lanvevex.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Session.StatusCallback so that Facebook session state changes started in
 * facebookLoginClicked come back through call.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback{
	// Broadcast name, use intent.setPackage for restrict only to the app
	public static final String AB_BROADCAST = "com.lanvevex.intent.action.broadcast";
	/**
	 * Name of the single private preferences file that every getter and setter in this class reads
	 * and writes.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.lanvevex.AB_SHARED_PREFERENCES";
	public static final int AB_NOTIFICATION_AUDIO = 0;	
	public static final int AB_NOTIFICATION_PUSH = 1;
	public static final String AB_BEACONS_SERVICES = "com.lanvevex.intent.action.beacons_services";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public static final String AB_SERVICES = "com.lanvevex.intent.action.services";
	private static final String TAG = AppsBuilderApplication.class.getSimpleName();

    /**
     * 1024*1024*4 = 4,194,304, passed to BitmapLruImageCache as its size when getImageLoader first
     * builds the cache.
     */
    private static final int MEMORY_CACHE = 1024*1024*4; // 4mb for in memory cache
	/**
	 * These three statics are created on first use by getRequestImgQueue and getImageLoader, then
	 * shared by every activity for the life of the process.
	 */
	private static RequestQueue requestImgQueue;
	private static ImageLoader mImageLoader;
	private static ImageLoader.ImageCache mImageCache;
	/**
	 * Static, so isDemoApp can read it without an instance; it is set by init from the demo string
	 * resource.
	 */
	private static boolean demo;
    private boolean noLandscape;	
    private boolean isLayoutTab;
    private boolean isLayoutFixedMenu;
    private boolean isLayoutTabSlide;
    private boolean gpsEnabled;
    /**
     * Public static; getGoogleServicesLocationClient asks AppsBuilderExtra to set it up when it is
     * still null.
     */
    public static LocationClient mLocationClient;
    private String server;
	/**
	 * Zero means not yet set; getAppId then parses it from the app_id string resource.
	 */
	private static int APP_ID;
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.lanvevex.PUSH_INTENT";
	/**
	 * Set to true once facebookLoginClicked starts opening a session.
	 */
	public boolean facebookSessionStarted = false;
	/**
	 * Holds the last feed parsed by getFeed, which returns this field.
	 */
	private JSONObject feeds;
	/**
	 * In-memory copy of the app description; stays null until setJsonApp or the first getJsonApp
	 * fills it.
	 */
	private static JSONObject jsonApp;
	private MediaPlayer player;
	/**
	 * activity and authCallback are stored by facebookLoginClicked so that facebookView can use
	 * them when the session callback arrives later.
	 */
	private Activity activity;
	private static WebView advWebView;
	private OnABAuthListener authCallback;
	public static final int MENU_LOGOUT = 0xFFFFF1;
	public static final int MENU_PROFILE = 0xFFFFF2;
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Push registration runs once per process start, before any activity calls init.
		registerToExternalPushService(getApplicationContext());
	}
	public void registerToExternalPushService(Context context)
	{
		// check PARSE VALUES
		JSONObject parse = getParseInfo(context);
		if(parse.has("application_id")) {
			Log.i("XXX", "PARSE ENABLED");
			String parseAppId = parse.optString("application_id");
			String parseClientKey = parse.optString("client_key");
			Parse.initialize(context, parseAppId, parseClientKey);
			// Tags the installation with the stored appsbuilderid, which is the empty string if
			// setAppsBuilderId was never called.
			ParseInstallation.getCurrentInstallation().add("appsbuilderid", getAppsBuilderId(getApplicationContext()));
			ParseInstallation.getCurrentInstallation().saveInBackground();
			// Passes the installation id to Utilities.setServiceEvent under the "parse" key.
			Utilities.setServiceEvent(context, "parse", ParseInstallation.getCurrentInstallation().getInstallationId());
		} else {
			Log.i("XXX", "switch off parse");
			// Parse is still initialized in this branch, with empty keys.
			Parse.initialize(context, "", "");
		}
		

		// check URBANAIRSHIP VALUES
		JSONObject urbanairship = getUrbanairshipInfo(this);

		// Only gcm_sender must be present and non-empty; app_key and app_secret are not checked
		// and become "" if absent.
		if(urbanairship.has("gcm_sender") && !TextUtils.isEmpty(urbanairship.optString("gcm_sender") )  )
		{
			Log.i("XXX", "URBAN ENABLED");
			String developmentAppKey = urbanairship.optString("app_key");
			String developmentAppSecret = urbanairship.optString("app_secret");
			String GCM_SENDER_ID = urbanairship.optString("gcm_sender");
			// Starts from the default options, then overrides them with the stored development key
			// and secret; inProduction is false, so the development credentials are the ones used.
			AirshipConfigOptions options = AirshipConfigOptions
					.loadDefaultOptions(context);
			options.gcmSender = GCM_SENDER_ID;
			options.developmentAppKey = developmentAppKey;
			options.developmentAppSecret = developmentAppSecret;
    		options.inProduction = false;
    		options.additionalGCMSenderIds = new String[]{"YOUR_GCM_SENDER_ID_1", "YOUR_GCM_SENDER_ID_2"};
			UAirship.takeOff(this, options);
			PushManager pushManager = UAirship.shared().getPushManager();
			// getPushManager is null-checked before enabling user notifications.
			if (pushManager != null) {
				pushManager.setUserNotificationsEnabled(true);
			}
		} 
	}

	
	/**
	 * Called by the launching activity. With the push extra present, only PUSH is reported and
	 * none of the setup below runs. Otherwise it resets the layout and landscape flags, reads the
	 * demo and gps resources, points the server at baseurl, starts location retrieval, registers
	 * the device and turns on bluetooth notifications, then reports DEMO or RELEASE.
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener modeListener) {
		if(activity.getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT) != null) {
			// PUSH MODE
            modeListener.callback(ABMode.PUSH);
		} else {
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
            setAppLayoutTabSlide(false);
			// APP MODE
            setNoLandscape(false);
			// A resource value of exactly "1" means on; any other string means off. The same holds
			// for gps below.
			setAppDemo(getString(R.string.demo).equals("1"));
			// Passing null makes setServer fall back to the baseurl resource and persist it under
			// "server".
			setServer(activity, null);
			setGpsEnabled(getString(R.string.gps).equals("1"));
			AppsBuilderExtra mAppsBuilderManager = new AppsBuilderExtra();
			mAppsBuilderManager.initUserLocationRetrieve(activity, this);
			Utilities.registerDevice(activity);
			// ENABLED BLUETOOTH (FOR BEACONS)
			enableBluetoothNotification(getApplicationContext(), true);
			// isDemoApp reads the flag set a few lines above, so setAppDemo must run first.
			if(isDemoApp()) {
                modeListener.callback(ABMode.DEMO);
			} else {
				// APP_ID is set only in release mode; parseInt throws NumberFormatException if the
				// app_id resource is not a number. In demo mode getAppId fills it lazily.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
                modeListener.callback(ABMode.RELEASE);
			}
			
		}
	}
	
	// beacons
	public static boolean hasBeacons(Activity activity) {
		// True only when the app JSON has a "beacons" array with at least one element; for example
		// "beacons":[] gives false.
		boolean val = false;		
		if(getJsonApp(activity).has("beacons")) {
			JSONArray beacons = getJsonApp(activity).optJSONArray("beacons");
			val = beacons.length() > 0;
		}		
		return val;
	}
	
	/**
	 * Callback interfaces and enums shared by the screens that use this class; ABResult is what
	 * every completion step reports.
	 */
	public interface ABSwipeToRefreshListener {
		public void onRefresh();
	}
	public interface OnABAuthListener {
		public void onAuthListener(ABResult result);
	}	
	public interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(DownloadData response);
	}
	
	public interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue results);
	}
	public interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject json);
	}
	public enum ABResult {
		SUCCESS, FAILED
	}
	
	/**
	 * Value init passes to OnABModeListener: PUSH when launched from a push intent, otherwise DEMO
	 * or RELEASE.
	 */
	public enum ABMode {
		DEMO, RELEASE, PUSH
	}
	public interface OnJobCompleteListener {
		void callback(ABResult result);
	}
	
	public interface OnSuccessListener {
		void callback(boolean response);
	}
	/**
	 * Takes the activity's MessageBar instance and reinitializes it with keep before each use, so
	 * callers always get it bound to the given activity.
	 */
	public  MessageBar getAbMessageBar(Activity activity , boolean keep) {
		MessageBar mMessageBar = MessageBar.getInstance(activity);
		mMessageBar.init(activity, keep);
		return mMessageBar;
	}
	/**
	 * If the static client is still null, asks AppsBuilderExtra to set it up, then returns
	 * whatever the static field holds after that call.
	 */
	public static LocationClient getGoogleServicesLocationClient(Context context) {		
		if(mLocationClient == null) {
			AppsBuilderExtra mAppsBuilderManager = new AppsBuilderExtra();
			mAppsBuilderManager.setUserLocationRetrieve(context);
		}
		return mLocationClient;
	}
	private void setAppDemo(boolean appDemo) {
		demo = appDemo;
	}
	public static boolean isDemoApp()
	{
		return demo;
	}
	
	/**
	 * Built once per process; the second argument is the path_cache resource formatted with the
	 * app_id resource, plus "/images".
	 */
	public static RequestQueue getRequestImgQueue(Activity activity)
	{
		if(requestImgQueue == null)
		{
			requestImgQueue = Volley.newRequestQueue(activity,String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images" );
		}
		return requestImgQueue;
	}
	
	public static void addImageRequest(Activity activity, ImageRequest request)
	{
		getRequestImgQueue(activity).add(request);
	}
	
	
	/**
	 * The first call builds the 4 MB bitmap cache and a loader on the shared queue; later calls
	 * reuse both and ignore their activity argument.
	 */
	public static ImageLoader getImageLoader(Activity activity)
	{
		if(mImageLoader == null)
		{
			mImageCache =  new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		}
		return mImageLoader;
	}

    public boolean noLandscape() {
        return noLandscape;
    }

    public void setNoLandscape(boolean flag) {
        noLandscape = flag;
    }
    private void setGpsEnabled(Boolean gps) {
		gpsEnabled = gps;
	}
	public boolean getGpsEnabled() {
		return gpsEnabled;
	}

	
	/**
	 * The two putBoolean calls go through the same editor and each is committed, so both keys are
	 * written.
	 */
	public void setButtonLogout(Context context,boolean enabled, boolean home) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putBoolean("auth_buttonMenuLogout", enabled).commit();
		edit.putBoolean("auth_buttonMenuLogoutHome", home).commit();
	}
	/**
	 * Both logout getters default to false when setButtonLogout has never run.
	 */
	public boolean getButtonLogoutEnabled(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return sharedPreferences.getBoolean("auth_buttonMenuLogout", false);
	}
	public boolean isButtonMenuLogoutHome(Context context) {		
		SharedPreferences sharedPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return sharedPreferences.getBoolean("auth_buttonMenuLogoutHome", false);
	}
	/**
	 * init calls this with true on every non-push start; isEnabledBluetoothNotification defaults
	 * to false before that.
	 */
	public void enableBluetoothNotification(Context context,boolean enable) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		sharedPreferences.edit().putBoolean("enabled_bluetooth_notification", enable).commit();
	}
	public boolean isEnabledBluetoothNotification(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return sharedPreferences.getBoolean("enabled_bluetooth_notification", false);
	}
	
	
	/**
	 * In-memory layout flags; init resets all three to false and nothing here persists them.
	 */
	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}
	public void setAppLayoutFixedMenu(Boolean bool) {
		isLayoutFixedMenu = bool;
	}
	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}
	public void setAppLayoutTab(Boolean bool) {
		isLayoutTab = bool;
	}
    public boolean isAppLayoutTabSlide() {
        return isLayoutTabSlide;
    }
    public void setAppLayoutTabSlide(Boolean bool) {
        isLayoutTabSlide = bool;
    }
	/**
	 * Stores the three values as one JSON string under "urbanairship", read on the next
	 * registerToExternalPushService. Putting a null value into a JSONObject removes that key, so a
	 * null sender leaves out gcm_sender and Urban Airship is skipped.
	 */
	public static void setUrbanairshipInfo(Context context, String GCMSENDERID, String developmentAppKey, String developmentAppSecret) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		if(GCMSENDERID == null && developmentAppKey == null && developmentAppSecret == null) {
			edit.remove("urbanairship").commit();
		}
		JSONObject info = new JSONObject();
		try {
			info.put("gcm_sender", GCMSENDERID);
			info.put("app_key", developmentAppKey);
			info.put("app_secret", developmentAppSecret);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		edit.putString("urbanairship", info.toString()).commit();
	}
	/**
	 * Defaults to "{}" when nothing is stored; if the stored string fails to parse, json stays
	 * null and null is returned.
	 */
	public JSONObject getUrbanairshipInfo(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		JSONObject json = null;
		try {
			json = new JSONObject(sharedPreferences.getString("urbanairship","{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	/**
	 * If both values are null, the "parse" entry is removed. Otherwise a null applicationId is
	 * dropped by put, so has("application_id") fails and Parse falls back to empty keys.
	 */
	public static void setParseInfo(Context context, String applicationId, String clientKey) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		if(applicationId == null && clientKey == null) {
			edit.remove("parse").commit();
		} else {
			JSONObject info = new JSONObject();
			try {
				info.put("application_id", applicationId);
				info.put("client_key", clientKey);			
			} catch (JSONException e) {
				e.printStackTrace();
			}
			edit.putString("parse", info.toString()).commit();
		}
	}
	/**
	 * Starts from an empty object, so a parse failure still returns {} rather than null.
	 */
	public JSONObject getParseInfo(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(sharedPreferences.getString("parse","{}"));
		} catch (JSONException e) {
			e.printStackTrace();
			
		}
		return json;
	}
	/**
	 * Stores the current time in epoch milliseconds; getTimeoutAuthentication returns -1 if it was
	 * never set.
	 */
	public void setTimeoutAuthentication(Context context) {		
		SharedPreferences sharedPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putLong("auth_timeout", new Date().getTime()).commit();
		
	}
	public long getTimeoutAuthentication(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return sharedPreferences.getLong("auth_timeout", -1);
	}
	/**
	 * Returns true only on the first call against a fresh preferences file, because reading a true
	 * value immediately stores false. A second call in the same run already returns false.
	 */
	public boolean isFirstStart(Context context) {
		boolean val;
		SharedPreferences sharedPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		val = sharedPreferences.getBoolean("first_start", true);
		// reset value
		if(val) {
			sharedPreferences.edit().putBoolean("first_start", false).commit();
		}
		return val;
	}
	public static void setAppsBuilderId(Context context, String appsbuilderid) {		
		SharedPreferences sharedPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		sharedPreferences.edit().putString("appsbuilderid", appsbuilderid).commit();
	}

	/**
	 * Returns the empty string when no id has been stored.
	 */
	public static String getAppsBuilderId(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		String appsbuilderid = sharedPreferences.getString("appsbuilderid", "");
		return appsbuilderid;
	}
	/**
	 * Writes the static APP_ID, the same value getAppId returns.
	 */
	public void setAppId(Activity activity, int app_id) {
		APP_ID = app_id;
	}
	/**
	 * A non-empty argument wins; null or "" falls back to the baseurl resource. The result is
	 * persisted so getServer can recover it in demo mode.
	 */
	public void setServer(Activity activity, String server) {
		if(server != null && !TextUtils.isEmpty(server))
		{
			this.server = server;
		} else {
			this.server = activity.getString(R.string.baseurl);
		}
		SharedPreferences sharedPreferences = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString("server", this.server).commit();
	}
	/**
	 * In release mode it always returns, and overwrites the field with, the baseurl resource. In
	 * demo mode it uses the field, else the persisted "server", else baseurl.
	 */
	public String getServer() {
		if(!isDemoApp())
		{
			server = getString(R.string.baseurl);
		} else {
	        // retrieve from preferences
	        if(server == null)
	        {
		        SharedPreferences sharedPreferences = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		        server = sharedPreferences.getString("server",getString(R.string.baseurl));
	        }
		}
        return server ;
	}
	/**
	 * Zero means unset, so the app_id resource is parsed once and kept. A resource value of "0"
	 * would be parsed again on each call.
	 */
	public static int getAppId(Context context) {
		if(APP_ID == 0)
		{
			APP_ID = Integer.parseInt(context.getString(R.string.app_id));
		}
		return  APP_ID;
	}
	
	/**
	 * Stores the feed under a key made from the current time in milliseconds and returns that key
	 * for getFeed. Two calls in the same millisecond share a key, and the second overwrites the
	 * first.
	 */
	public String setNextFeed(Activity activity, JSONObject feeds) {
		String time = String.valueOf(System.currentTimeMillis());
		try {
			SharedPreferences sharedPreferences = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putString(time, feeds.toString()).commit();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return time;
	}
	/**
	 * Reads and then deletes the entry, so each stored feed can be taken only once. A missing key
	 * yields "", which fails to parse, and the field keeps its earlier value, which is then
	 * returned.
	 */
	public JSONObject getFeed(Activity activity, String time) {
		SharedPreferences sharedPreferences = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		String sFeeds = sharedPreferences.getString(time, "");
		// delete for future feeds
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE).edit().remove(time).commit();
		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return feeds;
	}

	/**
	 * A null response is ignored. Otherwise it replaces the in-memory copy and persists it under
	 * "json".
	 */
	public static void setJsonApp(Context context, JSONObject response) {
		if(response != null) {
			jsonApp = response;
			SharedPreferences sharedPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putString("json", response.toString()).commit();
		}
	}
	/**
	 * Lazy load order: the in-memory copy, then the "json" preference, then the cached file from
	 * Utilities. The result is parsed and written back to preferences. On a parse failure jsonApp
	 * stays null and null is returned.
	 */
	public static JSONObject getJsonApp(Context context) {
		String json;
		if(jsonApp == null) {
			// check in preferences
				SharedPreferences sharedPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
				json = sharedPreferences.getString("json", "");
				// check for cached file if not
				if(TextUtils.isEmpty(json))
				{
					json = Utilities.getCacheJsonFile(context);
				}
				// transform to json
				try {
					jsonApp = new JSONObject(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// save again for global (get only if app selected)
				if(getAppId(context) != 0) {
					setJsonApp(context, jsonApp);
				}
				
		}
		return jsonApp;
	}
	/**
	 * Persisted Facebook login flag; facebookView sets it to true and onClickLogout sets it to
	 * false.
	 */
	public void setFacebookPreferences(boolean facebookAuth) {
		SharedPreferences sharedPreferences = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		sharedPreferences.edit().putBoolean("facebookAuth", facebookAuth).commit();
	}

	public boolean getFacebookAuthenticate() {
		SharedPreferences sharedPreferences = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return sharedPreferences.getBoolean("facebookAuth", false);
	}
	/**
	 * Set by both the accept and the decline paths of mailingList, so the prompt appears until the
	 * user answers it once.
	 */
	public void setMailingListRegistered(boolean b) {
    	SharedPreferences sharedPreferences = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
    	sharedPreferences.edit().putBoolean("mailing_list", b).commit();		
	}	
	public boolean getMailingListRegistered() {
    	SharedPreferences sharedPreferences = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return sharedPreferences.getBoolean("mailing_list", false);
	}
    /**
     * Creates a single MediaPlayer on first use and returns the same one for the life of this
     * Application instance.
     */
    public MediaPlayer getMediaPlayer() {
    	if(player == null) {
    		player = new MediaPlayer();
    	}
    	return player;
    }
	
	/**
	 * SUCCESS only when the category is non-null and holds a non-empty "categories" array; for
	 * example {"categories":[]} gives FAILED.
	 */
	public ABResult checkForIntegrity(final Activity activity, JSONObject abCategory) {
				return abCategory != null && abCategory.has("categories") && abCategory.optJSONArray("categories").length() > 0? ABResult.SUCCESS : ABResult.FAILED;
	}


	public void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
		Utilities.logout(activity, listener);
	}

	/**
	 * Reads abCategory.pageoption.auth, where "enable" defaults to true when auth exists without
	 * it. With no auth or auth disabled, the listener gets SUCCESS at once on the calling thread.
	 * Otherwise Utilities.checkForAppAuth runs on the UI thread and reports through the same
	 * listener.
	 */
	public void checkAuthApp(final Activity activity, final View view, JSONObject abCategory, final OnABAuthListener listener, final boolean isHome) {
		JSONObject abPageOption = null;
		JSONObject auth = null;
		boolean enabled = false;
		// check for auth
		try {
			if (abCategory != null && (abCategory.has("pageoption"))) {
				abPageOption = abCategory.optJSONObject("pageoption");
				auth = abPageOption.optJSONObject("auth");
			}
			if (auth != null) {
				enabled = auth.optBoolean("enable", true);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if(auth == null || !enabled) {
			listener.onAuthListener(ABResult.SUCCESS);
		} else {
			prepareRunnableMainThread(activity, new Runnable() {

				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, isHome);
				}
				
			});
		}
	}
	/**
	 * Posts the runnable to the activity's UI thread. With a null parent nothing runs, so any
	 * callback inside it never fires.
	 */
	public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {
		if(parent != null) {
			parent.runOnUiThread(runnable);
		}
	}
	
	/**
	 * Clears both logout flags when the top-level pageoption has no "auth". If pageoption is
	 * missing, as in an offline JSON, the flags are left untouched.
	 */
	public void checkForAuth(final Activity activity) {
		
		JSONObject jsonApp = getJsonApp(activity);
		try {
			// prevent null exception when offline is loaded
			JSONObject pageoption = jsonApp.optJSONObject("pageoption");
			if(pageoption != null && !pageoption.has("auth"))
			{
				setButtonLogout(activity, false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Shows the email prompt only when the mailing list is enabled and the user has not answered
	 * before; in every other case it reports SUCCESS immediately.
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		JSONObject jMailingList = Utilities.getMailingListEnabled(activity);
		if(jMailingList != null && jMailingList.optBoolean("enable", false) && !getMailingListRegistered())
		{
			final String mailingListMessageThanks = jMailingList.optString("message_thx","");
			final String mailingListMessage = jMailingList.optString("message","");
			final Runnable yesClick = new Runnable() {

				@Override
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					final MessageBar mMessageBar;
					boolean cancel = false;
					// The email is read from the activity's view hierarchy, not from the view
					// inflated in the runnable below.
					EditText mEmail = ((EditText) activity.findViewById(R.id.email));
					final String emailSet = mEmail.getText().toString();
					// check if email is correct
					EmailValidator ev = EmailValidator.getInstance();

					// An empty or malformed address shows a RETRY bar whose click does nothing, so
					// the dialog stays open and the callback is not called yet.
					if(TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
						cancel = true;
					}
					mMessageBar = getAbMessageBar(activity, false);
					if (cancel) {
						mMessageBar.show("Please insert a valid email.", "RETRY",-1,new MessageBar.OnMessageClickListener() {							
							@Override
							public void onMessageClick() {
							}
						});
						
					} else {
						// The registered flag is stored before the request is sent. The request
						// passes a null listener, so its result is ignored, and SUCCESS is
						// reported only when the user taps OK on the thanks bar.
						setMailingListRegistered(true);
						// SEND TO SERVER
						activity.findViewById(R.id.login).setVisibility(View.GONE);
						HashMap<String, String> options = new HashMap<String, String>();
						String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
						options.put("email", emailSet);
						Utilities.getRemoteFile(activity, sUrl, options, null, false);
						mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
							
							@Override
							public void onMessageClick() {
								callback.callback(ABResult.SUCCESS);
							}
						});
					}
				
				}
			};
			final Runnable noClick =new Runnable() {

				@Override
				public void run() {
					// Declining also sets the flag, so the prompt is not shown again, and the flow
					// continues with SUCCESS.
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};
			
			// Builds and shows the email dialog on the UI thread, with yesClick and noClick wired
			// by Utilities.prepareRunnableAuth.
			prepareRunnableMainThread(activity, new Runnable() {				
				@Override
				public void run() {
					View view = Utilities.inflateLoginView(activity);
					Utilities.prepareDialogStyle(activity, view);
					TextView message = (TextView) view.findViewById(R.id.message);
					EditText mEmail = ((EditText) view.findViewById(R.id.email));
					message.setText(mailingListMessage);
					mEmail.setHint("email@");
					mEmail.setText("");
					mEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					mEmail.setVisibility(View.VISIBLE);
					Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);						
				}
		});
		}
		else {
			callback.callback(ABResult.SUCCESS);
		}
	}
	
	
	/**
	 * Fetches the promo for this app id. An empty "message" reports SUCCESS at once. Otherwise the
	 * HTML is shown in an overlay whose OK button hides it and then reports SUCCESS.
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));
		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
			
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					JSONObject jResponse = new JSONObject(response._result);
					final String content = jResponse.optString("message");
					if(TextUtils.isEmpty(content))
					{
						listener.callback(ABResult.SUCCESS);
					} else {
						final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
						// container.post queues the inflation and view changes on the view's UI
						// thread.
						container.post(new Runnable() {

							@Override
							public void run() {
								LayoutInflater inflater = activity.getLayoutInflater();
								// Inflating with container as root attaches the layout to the
								// activity's content view and returns the container, which is why
								// the lookup goes through it.
								View view = inflater.inflate(R.layout.promopopup, container);
								final View mContainer = view.findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);
								final WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
								final TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
								mButton.setText("OK");

								mButton.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}
								});
								// Using the server as base URL lets relative links in the HTML
								// resolve against it.
								mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
			}
		}, false);
	}
	
	/**
	 * Walks the in-memory app JSON by positions, descending into "child" for every index but the
	 * last, then replaces that node's "child" with content. For example, [2,0] sets
	 * categories[2].child[0].child. The change is not persisted. Null or empty positions change
	 * nothing, and a bad index is caught and printed.
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> positions, JSONArray content) {
		if(positions == null || positions.size() == 0) {
		} else {
			try {
				JSONArray children = getJsonApp(activity).getJSONArray("categories");
				int i;
				// get the correct children according to position
				for(i = 0; i < positions.size() - 1; i++) {
					children = children.getJSONObject(positions.get(i)).getJSONArray("child");
				}
				children.getJSONObject(positions.get(i)).put("child", content);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * Null or empty positions return the whole app JSON. Otherwise the same walk as
	 * addContentToTree applies, so [1] returns categories[1] and [1,3] returns
	 * categories[1].child[3]. A missing key or index returns null.
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> positions) {
		JSONObject category = getJsonApp(activity);
		if(positions == null || positions.size() == 0) {
		} else {
			try {
				try {
					JSONArray children = category.getJSONArray("categories");
					int i;
				// get the correct children according to position
					for(i = 0; i < positions.size() - 1; i++) {
						children = children.getJSONObject(positions.get(i)).getJSONArray("child");
					}
					category = children.getJSONObject(positions.get(i));
				} catch (NullPointerException e )
				{
					e.printStackTrace();
					category = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				category = null;
			}
		}
		return category;
	}
	
	/**
	 * Restores a session from the saved state or builds one with the given app id, then makes it
	 * the active session. The activity and listener are kept for facebookView, which reports
	 * through the listener once the session opens.
	 */
	public void facebookLoginClicked(Activity activity, String facebookAppId,
			Bundle savedInstanceState, OnABAuthListener listener) {
		this.activity = activity;
		this.authCallback = listener;
		Session session = null;
		if (savedInstanceState != null) {
			session = Session.restoreSession(activity, null, this, savedInstanceState);
		}
		if (session == null) {
			session = new Session.Builder(activity).setApplicationId(facebookAppId).build();
		}
		Session.setActiveSession(session);
		// A cached token lets the session open for read right away, without a login prompt.
		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			session.openForRead(new Session.OpenRequest(activity).setCallback(this));
		}
		// Fresh or closed sessions are opened only when the network is up; otherwise a message bar
		// asks the user to check the connection and the listener is not called.
		if (
				session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)
				|| session.getState().equals(SessionState.CLOSED)
				) {
			if (Utilities.isNetworkAvailable(activity)) {
				if (session.isOpened() || session.isClosed()) {
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
				} else {
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				}
			} else {
				((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
			}
		}
	}
	/**
	 * Every session state change goes through facebookView.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		facebookView(session);
	}
	/**
	 * On an open session it stores the login flag and reports SUCCESS at once. Meanwhile a
	 * background thread posts the access token to the register URL and stores the returned
	 * user_profile, so the profile can arrive after the callback. Non-open states report nothing.
	 */
	private void facebookView(final Session session) {
		if (session.isOpened()) {
			setFacebookPreferences(true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
					HashMap<String, String> p = new HashMap<String, String>();
					String url = app.getServer()
							+ String.format(getString(R.string.facebook_register), AppsBuilderApplication.getAppId(activity));
					p.put("token", session.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(), url, p,
							new OnAsyncDownloadCompleteListener() {

								@Override
								public void onAsyncDownloadComplete(
										DownloadData response) {
									String sResponse = response._result;
									JSONObject jResponse = null;
									try {
										jResponse = new JSONObject(sResponse);
										// If "user_profile" is missing, opt returns null and
										// toString throws; the empty catch leaves the stored
										// profile unchanged.
										app.setUserProfile(getApplicationContext(),
												jResponse.opt("user_profile").toString());
									} catch (Exception e) {
									}
								}
							}, false);
				}
			}).start();
			authCallback.onAuthListener(ABResult.SUCCESS);
		} else {
			if(facebookSessionStarted && session.isClosed()) {
				
			}
		}
	}
	
	/**
	 * Closes the active session and clears its token only if it is not already closed, then resets
	 * the stored Facebook flag.
	 */
	public void onClickLogout(Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
	    Session session = Session.getActiveSession();
	    if (!session.isClosed()) {
	        session.closeAndClearTokenInformation();
	        app.setFacebookPreferences(false);
	    }
	}
	
	/**
	 * Syncs the app JSON's "beacons" array into the local beacons database and reports SUCCESS
	 * after the bluetooth check. With no beacons it reports SUCCESS at once.
	 */
	public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		if(!AppsBuilderApplication.hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
		} else {
			List<Integer> ids = new ArrayList<Integer>(); 
			JSONObject json = AppsBuilderApplication.getJsonApp(getApplicationContext());
			JSONArray ibeacons = json.optJSONArray("beacons");
			if(ibeacons != null && ibeacons.length() > 0) {
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				// After disableAllBeacons, only the beacons listed in the JSON are rewritten, each
				// with its own "enabled" value.
				dbHelper.disableAllBeacons();
				Cursor c = dbHelper.getAllBeacons();
				while(c.moveToNext()) {
					// The stored ids decide, per JSON entry, between updateBeacon and addBeacon,
					// so an id already present is not inserted twice.
					ids.add(c.getInt(c.getColumnIndex("_id")));
				}
				c.close();
				for(int x = 0;x < ibeacons.length();x++) {
					JSONObject ibeacon = ibeacons.optJSONObject(x);
					// update
					if(ids.contains(ibeacon.optInt("id"))) {
						dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));						
					} else {
						// add
						dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					}
				}
				dbHelper.close();
				// start bluetooth if is not started
				// check for bluetooth inclusion
				Utilities.verifyBluetooth(activity, new OnSuccessListener() {
					
					@Override
					public void callback(boolean response) {
						// move forward now
						callback.callback(ABResult.SUCCESS);
						
					}
				});
			}
		}
		
	}
	/**
	 * Carrier passed to OnAsyncDownloadCompleteListener: the request arguments and the raw
	 * response body, which callers parse as JSON.
	 */
	static final class DownloadData {
		public Bundle _args;
		public String _result;	
	}
	
	/**
	 * Stores the profile as a raw string; getUserProfile returns "" when none was stored.
	 */
	public void setUserProfile(Context context,String profile)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(AB_SHARED_PREFERENCES,MODE_PRIVATE);
		sharedPreferences.edit().putString("user_profile", profile).commit();
	}
	public String getUserProfile(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(AB_SHARED_PREFERENCES,MODE_PRIVATE);
		return sharedPreferences.getString("user_profile", "");
	}
	/**
	 * A profile counts as present only if its string is longer than 3 characters, so "" and "{}"
	 * give false while {"a":1} gives true.
	 */
	public boolean enabledUserProfile(Context context) {
		String user_profile =  getUserProfile(context);
		return user_profile.length() > 3;
	}
}

/*
 * Turns ad, content, analytics and notification requests into pipe-delimited string commands and
 * runs them one at a time on a single Handler thread. getMessage holds the dispatch: a banner
 * state machine that picks a house web page, an offline asset page, an AdMob banner or an AdWhirl
 * layout; interstitial content from Chartboost, AdMob or PlayHaven; Flurry and Tapjoy event
 * reporting; and local alarm notifications. All state is static and shared by the public entry
 * points, the handler and the SDK delegate callbacks on the single instance. initVariables must
 * run before anything else because it creates every map, and config comes from adSetConfigParam or
 * ads/ads.json. No command is queued unless the "enable" config value is nonzero, and terminate
 * waits for the queue to drain before tearing views down.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.playhaven.src.common.PHConfig;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.content.PHPurchase;
import com.playhaven.src.publishersdk.metadata.PHNotificationView;
import com.playhaven.src.publishersdk.open.PHPublisherOpenRequest;
import com.playhaven.src.publishersdk.purchases.PHPublisherIAPTrackingRequest;
import com.tapjoy.TapjoyConnect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The one instance created in initVariables is only the delegate handed to the AdWhirl layout,
 * PlayHaven requests and Chartboost; every other member is static.
 */
public class AdManager implements AdWhirlLayout.AdWhirlInterface, PHPublisherContentRequest.PurchaseDelegate, ChartboostDelegate
{
	/**
	 * Config values stay strings and are parsed when read, so a non-numeric value under an integer
	 * key only throws once GetConfigInt or adSetConfigParam parses it.
	 */
	private static HashMap<String, String> configmap;
	/**
	 * Preloaded PlayHaven requests by content name; an entry lives until showcontent sends it,
	 * which also stops preloadcontent from preloading that name twice.
	 */
	private static HashMap<String, PHPublisherContentRequest> playhavenrequests;
	/**
	 * AdMob interstitials by content name, from load start until shown or failed; while an entry
	 * exists loadInterstitial will not start a second load for that name.
	 */
	private static HashMap<String, InterstitialAd> admobinterstitialrequests;
	/**
	 * Purchases waiting for a result from native code, keyed by the id sent out in
	 * shouldMakePurchase; both the writer and the reader hold mutex while touching it.
	 */
	private static HashMap<Integer, PHPurchase> playhavenPurchases;
	private static HashMap<String, notificationdata> playhavenNotifications;
	/**
	 * Keyed by Chartboost location as produced by getCBLocation, not by the full content name, so
	 * "chartboost_Pause" and "chartboost_Pause->admob1" share one entry.
	 */
	private static HashMap<String, ChartboostRequest> chartboostRequests;
	/**
	 * One-shot rename used by showcontent: when a preloaded Chartboost item fails and has a
	 * fallback, the original content name maps to the fallback name, and the entry is removed the
	 * first time it is used.
	 */
	private static HashMap<String, String> showcontent_remap;

	/**
	 * state moves through "caching", "cached", "showing" and "waitforshow"; preload is true only
	 * when created by preloadcontent, and nextrequest is the text after "->", e.g.
	 * "chartboost_Level->admob1" gives "admob1", or empty when there is no arrow.
	 */
	class ChartboostRequest {
		public boolean preload=false;
		public String state;
		public String contentname;
		public String nextrequest;
	}

	/**
	 * Alarm request codes cycle through 0 to 9, so the eleventh registration reuses the first
	 * one's code and, with FLAG_UPDATE_CURRENT, replaces it; clearnotifications cancels exactly
	 * these ten codes.
	 */
	private static final int MAX_NUM_ALARMS = 10;

	private static Context context = null;
	private static FrameLayout mainLayout;

	private static AdView adView = null;
	private static RelativeLayout adViewFrame = null;
	private static IAdWhirlLayout adwhirlView = null;
	private static IWebView webView = null;
	/**
	 * The banner view currently being shown or animated: one of webView, adView, adViewFrame or
	 * adwhirlView, or null; setViewShowStatus compares against it by identity.
	 */
	private static View view = null;
	/**
	 * Gate for every public entry point and for sendCommand; only the "enable" config key changes
	 * it.
	 */
	private static boolean enabled = false;
	/**
	 * Milliseconds before the "timeout" command fires for a house ad page that has not answered.
	 */
	private static int timeoutDelay = 5000;
	/**
	 * Milliseconds each banner slide animation takes.
	 */
	private static int transitionduration = 1000;
	/**
	 * Number of one-second polls for an AdWhirl ad before falling back through requestoffline.
	 */
	private static int adwhirltimeout = 20;

	private static AdManager instance;
	/**
	 * Banner state machine; it starts at UNINITIALISED, and the first "show" chooses the provider
	 * from that state.
	 */
	private static AdState adstate = AdState.UNINITIALISED;
	/**
	 * Wanted banner visibility; animation end listeners read it so that a show or hide requested
	 * mid-animation is carried out afterwards.
	 */
	private static boolean showstatus = false;
	private static int adwhirlcheckcounter=0;
	/**
	 * Only the first requestoffline follows the offlinebehaviour setting, and later ones clear the
	 * banner; initVariables does not reset it, so it lasts as long as the class is loaded.
	 */
	private static boolean firstofflinecheck = true;
	private static Object mutex;
	private static boolean tapjoyconnected = false;
	private static boolean playhavenconnected = false;
	private static boolean flurryconnected = true;
	/**
	 * incrementAndGet is used, so the first purchase id is 1.
	 */
	private static AtomicInteger purchaseIDCounter  = new AtomicInteger(0);
	/**
	 * The five intent extra keys are overwritten at init from PushManager static fields of the
	 * same names; until then resetIntentValues looks for these literal keys.
	 */
	private static String PW_PUSH_RECEIVE_EVENT =  "<UNDEFINED>";
	private static String PW_REGISTER_EVENT =  "<UNDEFINED>";
	private static String PW_UNREGISTER_EVENT =  "<UNDEFINED>";
	private static String PW_REGISTER_ERROR_EVENT =  "<UNDEFINED>";
	private static String PW_UNREGISTER_ERROR_EVENT =  "<UNDEFINED>";
	/**
	 * Set only after the reflective PushManager startup succeeds; onNewIntent does nothing while
	 * it is false.
	 */
	private static boolean pw_initialised = false;

	/**
	 * Mirrors onStart and onStop, so a Chartboost instance created later still gets onStart, and
	 * teardown calls onStop only when the activity is started.
	 */
	private static boolean activitystarted = false;
	private static Chartboost chartboost = null;

	private static int mAlarmId = 0; // used to register multiple notifications at once

	/**
	 * Both what and arg1 carry this value, and the handler switches on arg1.
	 */
	static final int COMMAND_ADMANAGER_MESSAGE = 3; // must be unique integer

	/**
	 * Queues "init", which sets up the SDKs on the handler thread; it does nothing unless config
	 * has already enabled the manager.
	 */
	public static void adInit() {
		if(enabled) {
			sendCommand("init",0);
		}
	}

	/**
	 * getMessage does nothing for "terminate"; the real cleanup is the static terminate method.
	 */
	public static void adTerminate() {
		if(enabled) {
			sendCommand("terminate",0);
		}
	}

	public static void adSetVisibility(boolean status) {
		if(enabled) {
			sendCommand((status) ? "show" : "hide",0);
		}
	}

	public static void adLogActionStop(String actionid) {
		if(enabled) {
			sendCommand("logactionstop|" + actionid,0);
		}
	}

	/**
	 * Mode 0 reports a Tapjoy action, 1 logs a Flurry event and 2 logs a timed Flurry event;
	 * params is expected as pipe-separated "key:value" items, and any other mode is ignored.
	 */
	public static void adLogActionStart(String actionid, String params, int mode) {
		if(enabled) {
			switch(mode) {
				case 0:
					sendCommand("reportaction|" + actionid,0);
					break;
				case 1:
					sendCommand("logaction|" + actionid + "|" + params,0);
					break;
				case 2:
					sendCommand("logaction|" + actionid + "|" + params + "|starttimer:1",0);
					break;
			}
		}
	}

	public static void adShowContent(String contentname) {
		if(enabled) {
			sendCommand("showcontent|" + contentname,0);
		}
	}

	public static void adPrepareContent(String contentname) {
		if(enabled) {
			sendCommand("preloadcontent|" + contentname,0);
		}
	}

	/**
	 * The value is stored before any parsing, so keys are kept even while disabled; configmap
	 * exists only after initVariables. For example "enable" with "0" disables and "2" enables, and
	 * a non-numeric value for one of the four numeric keys throws after it is stored.
	 */
	public static void adSetConfigParam(String key,String val) {
		configmap.put(key,val);
		if(key.equals("enable"))
			enabled = (Integer.parseInt(val) != 0);
		if(key.equals("timeout"))
			timeoutDelay = Integer.parseInt(val);
		if(key.equals("transitionduration"))
			transitionduration = Integer.parseInt(val);
		if(key.equals("adwhirl_check_timeout"))
			adwhirltimeout = Integer.parseInt(val);
	}

	/**
	 * A nonzero status starts a Flurry session and zero ends it.
	 */
	public static void adSetActiveStatus(int status) {
		if(enabled) {
			if(status != 0)
				sendCommand("activated",0);
			else
				sendCommand("deactivated",0);
		}
	}

	/**
	 * result is expected as "id:resolution", giving a command such as "iapesult:7:buy" that the
	 * handler splits on colons.
	 */
	public static void adSetIAPResult(String result) {
		if(enabled) {
			sendCommand("iapesult:" + result,0);
		}
	}

	public static void adShowOfferwall() {
		if(enabled) {
			sendCommand("showofferwall",0);
		}
	}

	/**
	 * Prefixing content with "clear:" clears that badge, and visible 0 hides it without removing
	 * it.
	 */
	public static void adPlaceNotificationBadge(String content, int posx, int posy, int visible) {
		if(enabled) {
			sendCommand("placenotificationbadge|" + content+"|"+posx+"|"+posy+"|"+visible,0);
		}
	}

	/**
	 * Replaces every map and the mutex, so pending requests, purchases and badge entries from a
	 * previous run are dropped without cleanup; enabled, the timing values, the views and
	 * chartboost are left as they were.
	 */
	public static void initVariables(Context cont, FrameLayout mainLay) {
		showstatus = false;
		adstate = AdState.UNINITIALISED;
		context = cont;
		mainLayout = mainLay;
		configmap = new HashMap<String, String>();
		playhavenrequests = new HashMap<String,PHPublisherContentRequest>();
		admobinterstitialrequests = new HashMap<String,InterstitialAd>();
		playhavenPurchases = new HashMap<Integer,PHPurchase>();
		playhavenNotifications = new HashMap<String,notificationdata>();
		chartboostRequests = new HashMap<String,ChartboostRequest>();
		showcontent_remap = new HashMap<String,String>();
		instance = new AdManager();
		tapjoyconnected = false;
		playhavenconnected = false;
		flurryconnected = false;
		mutex = new Object();
	}

	/**
	 * Registers the native function pointers once the maps exist; it reads no config and does not
	 * call adInit.
	 */
	public static void initialise(Context cont, FrameLayout mainLay) {
		initVariables(cont,mainLay);
		initAdManagerFunctionPointers();
	}

	/**
	 * Tears down the previous run only when the context changes, then reads ads/ads.json line by
	 * line with a loose quote scan rather than a JSON parser. The first quoted string on a line is
	 * the key, a second quoted string is the value, and otherwise the digits after the key are the
	 * value. For example `"timeout": 5000,` gives timeout=5000, `"banner_pos": "top",` gives top,
	 * and `"enable": true` gives an empty value, so it is skipped.
	 */
	public static void initialiseFromJava(Context cont, FrameLayout mainLay) {
		if (context != null && context!= cont)
			terminate();
		initVariables(cont,mainLay);

		try {
			InputStream is = cont.getAssets().open("ads/ads.json");

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			String key;
			String val;

			while ((line = reader.readLine()) != null) {
				int p1 = line.indexOf('\"');
				if (p1 >= 0) {
					int p2 = line.indexOf('\"', p1 + 1);
					if (p2 > 0) {
						key = line.substring(p1 + 1, p2);
						val = "";
						int p3 = line.indexOf('\"', p2 + 1);
						if (p3 > 0) {
							int p4 = line.indexOf('\"', p3 + 1);
							if (p4 > 0) {
								val = line.substring(p3 + 1, p4);
							}
						} else {
							// Every non-digit is stripped, so an unquoted "-1" becomes "1" and
							// "1.5" becomes "15".
							val = line.substring(p2+1).replaceAll("\\D+","");
						}
						if (val.length() > 0) {
							adSetConfigParam(key,val);
						}
					}
				}
			}

			if(is!=null) is.close();


		} catch (IOException e) {
			// A missing or unreadable asset only logs; adInit still runs but queues nothing unless
			// enable was set some other way.
			e.printStackTrace();
		}

		adInit();
	}

	/**
	 * Detaches and releases every banner view. The AdWhirl interface is unhooked so later
	 * callbacks no longer reach instance, and view is cleared last so setViewShowStatus has no
	 * target afterwards.
	 */
	static void clearSubViews() {
		if(adView!=null) { removeView(adView); adView.removeAllViews(); adView.clearAnimation(); adView.destroy(); adView = null; }
		if(webView!=null) { removeView(webView); webView.removeAllViews(); webView.clearAnimation(); webView.destroy(); webView = null; }
		if(adwhirlView!=null) {
			removeView(adwhirlView);
			adwhirlView.removeAllViews();
			adwhirlView.clearAnimation();
			adwhirlView.setAdWhirlInterface(null);
			adwhirlView.setVisibility(View.GONE);
			adwhirlView = null;
		}
		if(adViewFrame!=null) { removeView(adViewFrame); adViewFrame.removeAllViews(); adViewFrame.clearAnimation(); adViewFrame = null; }
		view = null;
	}

	/**
	 * Spins until no command is still queued, so none can run after context and mainLayout are set
	 * to null. The engine calls this from its own thread, so the teardown, which touches views, is
	 * run on the main thread and waited for.
	 */
	public static void terminate() {
		// hasMessages also counts delayed messages, so this also waits for pending timeouts and
		// polls to be delivered.
		while(commandHandler.hasMessages(COMMAND_ADMANAGER_MESSAGE)) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {}
		}
		// When the caller is already on the handler thread, posting and then waiting on the latch
		// would block forever, so teardown runs directly.
		if(Looper.myLooper()==commandHandler.getLooper()) {
			teardown();
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		commandHandler.post(new Runnable() {
			@Override
			public void run() {
				teardown();
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {}
	}

	/**
	 * Chartboost gets onStop only if onStart was delivered, and then onDestroy, before the views
	 * are dropped.
	 */
	static void teardown() {
		if(chartboost!=null) {
			if(context!=null && context instanceof Activity) {
				if(activitystarted) chartboost.onStop((Activity)context);
				chartboost.onDestroy((Activity)context);
			}
			chartboost = null;
		}
		clearSubViews();
		// With context null, getMessage returns at once for every later command until
		// initVariables runs again.
		context = null;
		mainLayout = null;
		instance = null;
		// Badge holder layouts were added straight to mainLayout, so each is detached from its
		// parent here before the map is cleared.
		Iterator<Map.Entry<String, notificationdata>> it = playhavenNotifications.entrySet().iterator();
		while (it.hasNext()) {
			notificationdata nd = it.next().getValue();
			if(nd!=null && nd.holderlayout!=null) {
				if(nd.centerlayout!=null) nd.centerlayout.removeAllViews();
				nd.holderlayout.removeAllViews();
				ViewParent vp = nd.holderlayout.getParent();
				if(vp!=null && (vp instanceof ViewGroup))
					((ViewGroup)vp).removeView(nd.holderlayout);
			}
		}
		playhavenNotifications.clear();

	}

	/**
	 * delay is in milliseconds, and zero or less posts at once in FIFO order; a command sent from
	 * inside getMessage therefore runs only after the current command returns.
	 */
	public static void sendCommand(String message,int delay) {
		if(enabled) {
			Message msg = commandHandler.obtainMessage(COMMAND_ADMANAGER_MESSAGE);
			msg.arg1 = COMMAND_ADMANAGER_MESSAGE;
			msg.obj = message;
			if(delay>0)
				commandHandler.sendMessageDelayed(msg, delay);
			else
				commandHandler.sendMessage(msg);
		}
	}

	/**
	 * A view that already has a parent is skipped, so repeated calls are harmless; banner_pos
	 * "top" anchors it top-centre, and any other value bottom-centre.
	 */
	static void addView(View v)
	{
		if(mainLayout!=null && v.getParent()==null) {
			String bannerpos = configmap.get("banner_pos");
			if(bannerpos!=null && bannerpos.equals("top"))
			mainLayout.addView(v, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.TOP | Gravity.CENTER_HORIZONTAL));
			else
			mainLayout.addView(v, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		}
	}

	static void removeView(View v)
	{
		ViewParent vp = v.getParent();
		if(vp!=null && (vp instanceof ViewGroup))
		{
			((ViewGroup)vp).removeView(v);
		}
	}

	/**
	 * renderstatus switches drawing for the web and AdWhirl views, or frame visibility for AdMob,
	 * while visiblestatus sets VISIBLE or GONE. A hidden AdMob banner is detached from the layout
	 * and re-added on show; requestadmob calls (false,true) so the banner is attached but its
	 * frame is GONE until showanim calls (true,true).
	 */
	static void setViewShowStatus(boolean renderstatus,boolean visiblestatus)
	{
		if(webView!=null && view==webView) {
			webView.enabledraw=renderstatus;
			webView.setVisibility(visiblestatus ? View.VISIBLE : View.GONE);
		} else if(adView!=null && (view==adView || (adViewFrame!=null && view==adViewFrame))) {
			adView.setVisibility(visiblestatus ? View.VISIBLE : View.GONE);
			if(adViewFrame!=null)
					adViewFrame.setVisibility(renderstatus && visiblestatus ? View.VISIBLE : View.GONE);
			if(visiblestatus)
				addView((adViewFrame!=null) ? adViewFrame : adView);
			else
				removeView((adViewFrame!=null) ? adViewFrame : adView);
		} else if(adwhirlView!=null && view==adwhirlView) {
			adwhirlView.enabledraw=renderstatus;
			adwhirlView.setVisibility(visiblestatus ? View.VISIBLE : View.GONE);
		}
	}

	static boolean IsLandscape()
	{
		return mainLayout != null && (mainLayout.getWidth() > mainLayout.getHeight());
	}

	/**
	 * Builds the ad server query string, e.g.
	 * "platform=google&app=<package>&ver=1.2&...&sw=1280&sh=720"; it is empty before a layout
	 * exists, and ver stays "0.0" when the package lookup fails.
	 */
	static String getAdInfo()
	{
		String response = "";
		if(context != null && mainLayout!=null) {
			String platformHolder = "google";
			String projectname = context.getPackageName();
			String projectver = "0.0";
			try {
				PackageManager manager = context.getPackageManager();
				PackageInfo info = manager.getPackageInfo(projectname, 0);
				projectver = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			String language = Locale.getDefault().getLanguage();
			String country = Locale.getDefault().getCountry();
			String Model = android.os.Build.MODEL;
			String systemVersion = android.os.Build.VERSION.RELEASE;
			int screenx = mainLayout.getWidth();
			int screeny = mainLayout.getHeight();
			response = String.format("platform=%s&app=%s&ver=%s&lang=%s&loc=%s&dev=%s&osver=%s&sw=%d&sh=%d", platformHolder, projectname, projectver, language, country, Model, systemVersion, screenx, screeny);
		}
		return response;
	}

	/**
	 * Only spaces are encoded, so a model such as "Nexus 7" becomes "Nexus%207"; every other
	 * character passes through unchanged.
	 */
	static String EncodeUrl(String url) {
		return url.replace(" ","%20");
	}

	/**
	 * The intent is only null-checked; the extras removed are those on the activity's own current
	 * intent.
	 */
	private void checkMessage(Intent intent) {
		if (intent != null) {
			resetIntentValues();
		}
	}

	/**
	 * The else-if chain removes at most one push extra per call, the first found in this order,
	 * and then writes the intent back onto the activity.
	 */
	private void resetIntentValues() {
		if(context==null || !(context instanceof Activity))
			return;

		Activity act = (Activity)context;
		Intent mainAppIntent = act.getIntent();

		if (mainAppIntent.hasExtra(PW_PUSH_RECEIVE_EVENT)) {
			mainAppIntent.removeExtra(PW_PUSH_RECEIVE_EVENT);
		} else if (mainAppIntent.hasExtra(PW_REGISTER_EVENT)) {
			mainAppIntent.removeExtra(PW_REGISTER_EVENT);
		} else if (mainAppIntent.hasExtra(PW_UNREGISTER_EVENT)) {
			mainAppIntent.removeExtra(PW_UNREGISTER_EVENT);
		} else if (mainAppIntent.hasExtra(PW_REGISTER_ERROR_EVENT)) {
			mainAppIntent.removeExtra(PW_REGISTER_ERROR_EVENT);
		} else if (mainAppIntent.hasExtra(PW_UNREGISTER_ERROR_EVENT)) {
			mainAppIntent.removeExtra(PW_UNREGISTER_ERROR_EVENT);
		}

		act.setIntent(mainAppIntent);
	}

	private void showMessage(String message) {
		if(context!=null)
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void adWhirlGeneric() {
		// not used
	}

	static String GetConfigString(String key,String defval) {
		String val = configmap.get(key);
		return (val!=null) ? val : defval;
	}

	/**
	 * Throws NumberFormatException when the stored value is not an integer.
	 */
	static int GetConfigInt(String key,int defval) {
		String val = configmap.get(key);
		return (val!=null) ? Integer.parseInt(val) : defval;
	}

	/**
	 * Tries the Android key, then the generic key, then an empty string; an empty id stops
	 * interstitial loading.
	 */
	public static String getAdmobID() {
		String admobid = configmap.get("admob_id_android");
		if(admobid==null) admobid = configmap.get("admob_id");
		if(admobid==null) admobid = "";
		return admobid;
	}

	/**
	 * Falls back to the banner id when no interstitial id is configured.
	 */
	public static String getAdmobInterstitialID() {
		String admobid = configmap.get("admob_interstitial_id_android");
		if(admobid==null) admobid = configmap.get("admob_interstitial_id");
		if(admobid==null) admobid = getAdmobID();
		return admobid;
	}

	/**
	 * With showonload set, a finished load queues showcontent, which finds the stored entry and
	 * goes on to checkadmobinterstitial; a failed load removes the entry so the next request loads
	 * again.
	 */
	static class AdmobAdListener extends AdListener {
		public boolean showonload=false;
		public String contentname = null;
		@Override
		public void onAdLoaded() {
			if(showonload)
				AdManager.sendCommand("showcontent|" + ((contentname!=null) ? contentname : ""),0);
		}
		@Override
		public void onAdFailedToLoad(int errorCode) {
			if(contentname!=null)
				admobinterstitialrequests.remove(contentname);
		}
	}

	/**
	 * Does nothing when the content name already has an entry, so repeated preloads or shows
	 * during loading start no second load; with no ad unit id nothing is stored, and every later
	 * request tries again.
	 */
	static void loadInterstitial(Context cont,String contentname,boolean showonload) {
		if(!admobinterstitialrequests.containsKey(contentname)) {
			String admobid = getAdmobInterstitialID();
			if (admobid.length() > 0) {
				InterstitialAd interstitial = new InterstitialAd(cont);
				admobinterstitialrequests.put(contentname, interstitial);

				AdmobAdListener listener = new AdmobAdListener();
				listener.showonload = showonload;
				listener.contentname = contentname;
				interstitial.setAdUnitId(admobid);
				interstitial.setAdListener(listener);

				AdRequest adRequest = new AdRequest.Builder().build();
				interstitial.loadAd(adRequest);
			}
		}
	}

	/**
	 * Strips leading underscores and anything from "->" on; callers pass the text after
	 * "chartboost", so "chartboost_Pause->admob1" gives "Pause", and "chartboost" alone gives
	 * "Startup".
	 */
	static String getCBLocation(String command) {
		if(command==null || command.length()==0) {
			command = "Startup";
		} else {
			while(command.startsWith("_")) { command = command.substring(1); }
			int r = command.indexOf("->");
			if(r >= 0) command = command.substring(0,r);
		}
		return command;
	}

	/**
	 * Runs on the handler thread for every queued command, as an if/else chain where the first
	 * match wins; it returns at once while context is null, before init or after teardown.
	 */
	public static void getMessage(String msg) {
		if(context==null) return;
		if(msg=="init") {
			if(context!=null) {
				String tapjoyid = configmap.get("tapjoy_id_android");
				String tapjoysecret = configmap.get("tapjoy_key_android");
				// Tapjoy connects only when both id and key are non-empty; the uuid is optional.
				if (tapjoyid != null && tapjoysecret != null && tapjoyid.length() > 0 && tapjoysecret.length() > 0) {
					TapjoyConnect.requestTapjoyConnect(context, tapjoyid, tapjoysecret);
					tapjoyconnected = true;
					String uuid = configmap.get("uuid");
					if (uuid != null)
						TapjoyConnect.getTapjoyConnectInstance().setUserID(uuid);
				}

				PHConfig.token = configmap.get("playhaven_id_android");
				PHConfig.secret = configmap.get("playhaven_key_android");
				// PlayHaven counts as connected only when both token and secret are non-empty;
				// otherwise every PlayHaven branch below is skipped.
				if (PHConfig.token != null && PHConfig.secret != null && PHConfig.token.length() > 0 && PHConfig.secret.length() > 0) {
					new PHPublisherOpenRequest(context).send();
					playhavenconnected = true;
				}

				pw_initialised = false;
				if(instance != null && context instanceof Activity) {
					String appid = configmap.get("pushwoosh_app_id");
					String senderid = configmap.get("pushwoosh_sender_id_android");
					if (appid != null && appid.length() > 0 && senderid != null && senderid.length() > 0) {
						try {
							// If the class is absent, Class.forName throws, the exception is
							// logged and pw_initialised stays false; checkMessage still runs
							// afterwards.
							Class pmclass = Class.forName("com.arellomobile.android.push.PushManager");
							// Field.get ignores its argument for static fields, so passing
							// String.class has no effect on the value read.
							PW_PUSH_RECEIVE_EVENT =  (String)pmclass.getDeclaredField("PUSH_RECEIVE_EVENT").get(String.class);
							PW_REGISTER_EVENT =  (String)pmclass.getDeclaredField("REGISTER_EVENT").get(String.class);
							PW_UNREGISTER_EVENT =  (String)pmclass.getDeclaredField("UNREGISTER_EVENT").get(String.class);
							PW_REGISTER_ERROR_EVENT =  (String)pmclass.getDeclaredField("REGISTER_ERROR_EVENT").get(String.class);
							PW_UNREGISTER_ERROR_EVENT =  (String)pmclass.getDeclaredField("UNREGISTER_ERROR_EVENT").get(String.class);
							Constructor cons = pmclass.getDeclaredConstructor(new Class[]{Context.class, String.class, String.class});
							Object pm = cons.newInstance(context, appid, senderid);
							Method method = pmclass.getMethod("onStartup", new Class[]{Context.class});
							method.invoke(pm, context);
							pw_initialised = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
						instance.checkMessage(((Activity) context).getIntent());
					}
				}

				if(instance != null && context instanceof Activity) {
					String CBid = configmap.get("chartboost_id_android");
					String CBkey = configmap.get("chartboost_key_android");
					if (CBid != null && CBkey != null && CBid.length() > 0 && CBkey.length() > 0) {
						// The instance is the delegate, and onStart is replayed at once when the
						// activity has already started, because that lifecycle call came before
						// Chartboost existed.
						chartboost = Chartboost.sharedChartboost();
						chartboost.onCreate((Activity) context, CBid, CBkey, instance);
						if(activitystarted) chartboost.onStart((Activity)context);
					}
				}
			}
		} else if(msg=="terminate") {
		} else if(msg=="hide") {
			// Acts only on a change from shown to hidden, so repeated hide commands queue one
			// animation.
			if(showstatus) {
				showstatus = false;
				sendCommand("hideanim",0);
			}
		} else if(msg=="hideanim") {
			// Starts only when no animation is running; otherwise the running animation's end
			// listener sees the new showstatus and queues the next step. diffy moves the view by
			// its own height, up (-1) for a top banner and down (+1) for a bottom one, and
			// fillAfter keeps it off-screen.
			if(view!=null && (view.getAnimation()==null || view.getAnimation().hasEnded()))
			{
				view.clearAnimation();

				String bannerpos = configmap.get("banner_pos");
				boolean top = (bannerpos!=null && bannerpos.equals("top"));
				float diffy = (top) ? -1.0f : 1.0f;

				Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, diffy);
				animation.setDuration(transitionduration);
				animation.setInterpolator(new AccelerateInterpolator());
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					// If show was requested during the slide out, the banner slides back in;
					// otherwise it is hidden or detached.
					public void onAnimationEnd(Animation animation) {
						if(showstatus) sendCommand("showanim",0);
						else sendCommand("removeview",0);
					}
				});
				view.startAnimation(animation);
			}
		} else if(msg=="show") {
			if(!showstatus) {
				showstatus = true;
				// The first show picks a provider from defaultprovider_android: "house" or a
				// missing or unknown value asks the ad server, "admob" and "adwhirl" go straight
				// to those, and "offline" loads the offline asset page. Later shows only animate.
				if (adstate == AdState.UNINITIALISED) {
					String command = "requestwebview";
					String defprov = configmap.get("defaultprovider_android");
					if(defprov!=null) {
						if(defprov.equals("house"))
							command = "requestwebview";
						else if(defprov.equals("admob"))
							command = "requestadmob";
						else if(defprov.equals("adwhirl"))
							command = "requestadwhirl";
						else if(defprov.equals("offline")) {
							adstate = AdState.REQUEST_OFFLINE;
							command = "requestwebview";
						}
					}
					sendCommand(command,0);
				} else {
					sendCommand("showanim",0);
				}
			}
		} else if(msg=="showanim") {
			// Slides from one view height off-screen back to zero; fillBefore with fillEnabled
			// keeps it off-screen until the animation starts, and drawing is switched on as the
			// slide begins.
			if(view!=null && (view.getAnimation()==null || view.getAnimation().hasEnded())) {

				String bannerpos = configmap.get("banner_pos");
				boolean top = (bannerpos!=null && bannerpos.equals("top"));
				float diffy = (top) ? -1.0f : 1.0f;

				Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, diffy, Animation.RELATIVE_TO_SELF, 0.0f);
				animation.setDuration(transitionduration);
				animation.setInterpolator(new DecelerateInterpolator());
				animation.setFillAfter(true);
				animation.setFillEnabled(true);
				animation.setFillBefore(true);
				animation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {
						// If hide was requested during the slide in, the slide out follows at
						// once.
						if(!showstatus) sendCommand("hideanim",0);
					}
				});
				view.startAnimation(animation);
				setViewShowStatus(true,true);
			}
		} else if(msg=="removeview") {
			setViewShowStatus(false,false);
		} else if(msg=="requestadwhirl") {
			// The layout may be up to twice the layout width and 15% of its height, e.g. 2560 by
			// 108 on a 1280x720 layout; it is attached but not drawn until a poll finds an ad.
			clearSubViews();
			if (context!=null && context instanceof Activity && mainLayout!=null )
			{
				adstate = AdState.WAITING_FOR_ADWHIRL;
				AdWhirlManager.setConfigExpireTimeout(1000*60*5);	// 5 minutes cached ad config
				AdWhirlTargeting.setKeywords(configmap.get("adwhirl_keywords_android"));
				String adwhirltest = configmap.get("adwhirl_test");
				AdWhirlTargeting.setTestMode(adwhirltest!=null && adwhirltest.equals("1"));

				adwhirlView= new IAdWhirlLayout((Activity)context,configmap.get("adwhirl_key_android"));
				adwhirlView.setAdWhirlInterface(instance);
				adwhirlView.setMaxWidth(mainLayout.getWidth()*2);
				adwhirlView.setMaxHeight((int)(mainLayout.getHeight()*0.15f));
				view = adwhirlView;
				addView(view);
				setViewShowStatus(false,true);

				// Poll once a second until an ad arrives or the check times out
				adwhirlcheckcounter = 0;
				sendCommand("adwhirlcheck", 1000);
			}
		} else if(msg=="requestadmob") {
			clearSubViews();
			if (context!=null && context instanceof Activity && mainLayout!=null )
			{
				adstate = AdState.WAITING_FOR_ADMOB;

				boolean showclosebutton = (0 != GetConfigInt("show_close_button", 0));
				boolean bannertop = GetConfigString("banner_pos", "bottom").equals("top");
				String admobid = getAdmobID();
				String admobsize = configmap.get("admob_size_android");
				if (admobsize == null) admobsize = "";

				// BANNER is the default and also covers unknown values. The IAB sizes apply only
				// on tablets, and iab_leaderboard stays BANNER in portrait.
				AdSize size = AdSize.BANNER;
				if (admobsize.equalsIgnoreCase("banner"))
					size = AdSize.BANNER;
				else if (admobsize.equalsIgnoreCase("smart_banner"))
					size = AdSize.SMART_BANNER;
				else if (PlatformUtils.isTablet() != 0) {		// if tablet
					if (admobsize.equalsIgnoreCase("iab_mrect"))
						size = AdSize.MEDIUM_RECTANGLE;
					else if (admobsize.equalsIgnoreCase("iab_banner"))
						size = AdSize.BANNER;
					else if (admobsize.equalsIgnoreCase("iab_leaderboard")) {
						if (IsLandscape())
							size = AdSize.LEADERBOARD;
					}
				}

				adView = new AdView((Activity)context);
				adView.setAdSize(size);
				adView.setAdUnitId(admobid);

				// getIdentifier returns 0 for a missing drawable, so the close-button frame is
				// built only when it is switched on and both images exist; bottom banners use
				// "bannerclose2".
				int bfid = context.getResources().getIdentifier("bannerframe", "drawable", context.getPackageName());
				int cbid = context.getResources().getIdentifier((bannertop) ? "bannerclose" : "bannerclose2", "drawable", context.getPackageName());
				if (showclosebutton && bfid != 0 && cbid != 0) {

					int framemargin = GetConfigInt("banner_frame_margin", 4);
					int closebuttonsize = GetConfigInt("close_button_size", 20);
					boolean rightside = GetConfigString("close_button_side", "right").equals("right");

					// bannerframe (id 111) holds the ad with a margin, frameimage is stretched
					// over bannerframe's bounds, and the close image (id 112) sits above
					// bannerframe for bottom banners and below it for top ones, so it is on the
					// side away from the screen edge.
					view = adViewFrame = new RelativeLayout(context);
					FrameLayout bannerframe = new FrameLayout(context);
					bannerframe.setId(111);
					ImageView frameimage = new ImageView(context);
					ImageView closeimage = new ImageView(context);
					frameimage.setImageResource(bfid);
					frameimage.setScaleType(ImageView.ScaleType.FIT_XY);
					closeimage.setImageResource(cbid);
					closeimage.setId(112);

					RelativeLayout.LayoutParams filp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					filp.addRule(RelativeLayout.ALIGN_TOP, 111);
					filp.addRule(RelativeLayout.ALIGN_BOTTOM, 111);
					filp.addRule(RelativeLayout.ALIGN_LEFT, 111);
					filp.addRule(RelativeLayout.ALIGN_RIGHT, 111);
					adViewFrame.addView(frameimage, filp);

					RelativeLayout.LayoutParams bflp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					if (!bannertop)
						bflp.addRule(RelativeLayout.BELOW, 112);
					adViewFrame.addView(bannerframe, bflp);

					FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
					// Converts dp to pixels, e.g. the default 4 dp at density 2.0 gives 8 px on
					// every side.
					int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, framemargin, context.getResources().getDisplayMetrics());
					flp.setMargins(px, px, px, px);
					bannerframe.addView(adView, flp);

					RelativeLayout.LayoutParams cblp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					cblp.addRule((rightside) ? RelativeLayout.ALIGN_RIGHT : RelativeLayout.ALIGN_LEFT, 111);
					if (bannertop)
						cblp.addRule(RelativeLayout.BELOW, 111);
					closeimage.setAdjustViewBounds(true);
					px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, closebuttonsize, context.getResources().getDisplayMetrics());
					closeimage.setMaxHeight(px);
					adViewFrame.addView(closeimage, cblp);

					closeimage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only tells native code about the click; the banner stays until a
							// hide command arrives.
							AdManager.messageToNative("banner_close_clicked");
						}
					});
				} else view = adView;
				addView(view);


				AdRequest adRequest = null;

				// A missing gender gives 0, "male" in any case gives 1, and any other non-empty
				// value gives 2.
				int genderint = 0;
				String gender = configmap.get("UserGender");
				if (gender != null && gender.length() > 0)
					genderint = (gender.equalsIgnoreCase("male")) ? 1 : 2;		// 1=male, 2=female

				// Expects month/day/year, e.g. "3/14/1990" sets 1990, month index 2 (Calendar
				// months start at 0), day 14; fewer than three parts drops the birthday, and
				// non-numeric parts throw.
				String birthday = configmap.get("UserBirthday");
				if(birthday!=null && birthday.length()>0) {
					String[] elements = birthday.split("/");
					if(elements.length>=3) {
						Calendar cal = Calendar.getInstance();
						cal.set(Integer.parseInt(elements[2]),Integer.parseInt(elements[0])-1,Integer.parseInt(elements[1]));
						adRequest = new AdRequest.Builder().setGender(genderint).setBirthday(cal.getTime()).build();
					}
				}
				if(adRequest==null)
					adRequest = new AdRequest.Builder().setGender(genderint).build();

				setViewShowStatus(false,true);
				// A loaded ad moves the state to ADMOB and shows it if wanted; a failed load
				// leaves WAITING_FOR_ADMOB with no fallback.
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						adstate = AdState.ADMOB;
						if (showstatus) sendCommand("showanim", 0);
					}
					@Override
					public void onAdFailedToLoad(int errorCode) {
					}
				});
				adView.loadAd(adRequest);
			}
		} else if(msg=="requestwebview") {
			// Creates a fresh web view on each request; what it loads depends on adstate, and a
			// "timeout" is queued in every case.
			clearSubViews();
			webView = new IWebView(context);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// While drawing is disabled, every touch is consumed. Move events are always
					// consumed, so the banner does not scroll.
					return !((IWebView)v).enabledraw || event.getAction() == MotionEvent.ACTION_MOVE;
				}
			});

			try {
				// Called through reflection so that builds where setLayerType does not exist skip
				// it silently.
				Method setLayerTypeMethod = webView.getClass().getMethod("setLayerType", int.class, Paint.class);
				setLayerTypeMethod.invoke(webView,View.LAYER_TYPE_SOFTWARE,null);
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}

			// Every link opens an external VIEW activity and returns true, so the banner web view
			// never navigates itself.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					AdManager.sendCommand("pagefinished", 0);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					AdManager.sendCommand("pageerror", 0);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Uri uri = Uri.parse(url);
					context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
					return true;
				}
			});

			view = webView;
			setViewShowStatus(false,true);

			sendCommand("timeout", timeoutDelay);
			// The ad server URL is the "adserver" config value, "?" and getAdInfo; REQUEST_OFFLINE
			// instead loads the asset named by "offlinecontent".
			if (adstate == AdState.UNINITIALISED) {
				String url = EncodeUrl(configmap.get("adserver") + "?" + getAdInfo());
				webView.loadUrl(url);
				adstate = AdState.WAITING_FOR_ADSERVER;
			}
			else if (adstate == AdState.REQUEST_OFFLINE) {
				webView.loadUrl("file:///android_asset/" + configmap.get("offlinecontent"));
				adstate = AdState.WAITING_FOR_OFFLINE;
			}
			// 100 means 100% scale, so the page is not zoomed to fit.
			webView.setInitialScale(100);
			addView(webView);

		} else if(msg=="pagefinished") {
			// The page title carries the ad server's answer: a keyword, a space and a size "WxH".
			// For example "ps 320x50" sets the width to 320 and shows the page, "redirect:admob"
			// switches to AdMob, "redirect:noad" clears the banner, and any other title falls back
			// through requestoffline.
			if(webView!=null) {
				String title = webView.getTitle();
				if (title == null) title = "";

				Log.v("SDL", "Ad received (" + title + ")");

				int delim = title.indexOf(' ');
				if (delim >= 0) {
					String sizestr = title.substring(delim + 1);
					int xs = sizestr.indexOf('x');
					if (xs >= 0) {
						// Non-digit text before the 'x' throws NumberFormatException; the layout
						// params exist only because the view was added in requestwebview.
						int sizex = Integer.parseInt(sizestr.substring(0, xs));
						ViewGroup.LayoutParams params = webView.getLayoutParams();
						if (params != null) params.width = sizex;
					}
				}

				if (adstate == AdState.WAITING_FOR_ADSERVER) {
					boolean handled = false;
					if (title.startsWith("ps")) {
						handled = true;
						adstate = AdState.WEBVIEW;
						if (showstatus) sendCommand("showanim", 0);
					} else if (title.startsWith("redirect:")) {
						// The adwhirl, ext1 and ext2 redirects all request AdMob here, not
						// AdWhirl.
						if (title.startsWith("redirect:adwhirl") || title.startsWith("redirect:ext1") || title.startsWith("redirect:ext2")) {
							handled = true;
							sendCommand("requestadmob", 0);
						} else if (title.startsWith("redirect:admob")) {
							handled = true;
							sendCommand("requestadmob", 0);
						} else if (title.startsWith("redirect:noad")) {
							handled = true;
							adstate = AdState.WEBVIEW;
							clearSubViews();
						} else if (title.startsWith("redirect:offline")) {
							handled = true;
							adstate = AdState.REQUEST_OFFLINE;
							sendCommand("requestwebview", 0);
						}
					}
					// Also catches a "redirect:" with an unknown target, since handled stays
					// false.
					if (!handled && adstate == AdState.WAITING_FOR_ADSERVER)
						sendCommand("requestoffline", 0);
				} else if (adstate == AdState.WAITING_FOR_OFFLINE) {
					adstate = AdState.OFFLINE;
					if (showstatus) sendCommand("showanim", 0);
				}
			}
		} else if(msg=="pageerror" || msg=="timeout") {
			// Errors and timeouts count only while the ad server page is pending; a timeout that
			// fires after the page answered is ignored.
			if (adstate == AdState.WAITING_FOR_ADSERVER)
				sendCommand("requestoffline",0);
		} else if(msg=="requestoffline") {
			// The first fallback follows offlinebehaviour ("offline", "admob" or "adwhirl"), and
			// anything else clears the banner; every later fallback clears it, so a failing
			// provider cannot loop.
			if(firstofflinecheck) {
				firstofflinecheck = false;
				String offlinebehav = configmap.get("offlinebehaviour");
				if("offline".equals(offlinebehav)) {
					adstate = AdState.REQUEST_OFFLINE;
					sendCommand("requestwebview",0);
				} else if("admob".equals(offlinebehav)) {
					sendCommand("requestadmob",0);
				} else if("adwhirl".equals(offlinebehav)) {
					sendCommand("requestadwhirl",0);
				} else {
					clearSubViews();
				}
			} else {
				clearSubViews();
			}
		} else if(msg=="adwhirlcheck") {
			// The post-increment means that with adwhirltimeout 20 the checks at counts 0 to 19
			// queue another poll, and the 21st empty check, about 21 seconds in, falls back. A
			// poll arriving after the state changed or the view was cleared does nothing.
			if(adstate == AdState.WAITING_FOR_ADWHIRL && adwhirlView!=null) {
				if( adwhirlView.getChildCount() > 0 ) {
					adstate = AdState.ADWHIRL;
					if(showstatus) sendCommand("showanim",0);
				}
				else if(adwhirlcheckcounter++ < adwhirltimeout)
					sendCommand("adwhirlcheck",1000);
				else
					sendCommand("requestoffline",0);
			}
		} else if(msg=="activated") {
			// A Flurry session starts only when a key is set, and the connected flag gates every
			// later Flurry call.
			String flurrykey = configmap.get("flurry_key_android");
			if(flurrykey!=null && flurrykey.length()>0) {
				FlurryAgent.onStartSession(context, flurrykey);
				flurryconnected = true;
			}
		} else if(msg=="deactivated") {
			if(flurryconnected)
				FlurryAgent.onEndSession(context);
		} else if(msg.startsWith("reportaction|")) {
			if(tapjoyconnected) {
				// The pipe is escaped because split takes a regex, in which a bare | means
				// alternation.
				String[] elements = msg.split("\\|");
				if(elements.length > 1)
					TapjoyConnect.getTapjoyConnectInstance().actionComplete(elements[1]);
			}
		} else if(msg.startsWith("logaction|")) {
			// Items after the id are "starttimer:1" or "key:value" pairs; an item without a colon
			// is dropped, and only the text between the first and second colon is kept as the
			// value. For example "logaction|level|world:2|starttimer:1" logs "level" with
			// {world=2} as a timed event, while "logaction|level|" splits into two parts because
			// split drops trailing empty strings, so it logs a plain event.
			if(flurryconnected) {
				String[] elements = msg.split("\\|");
				if(elements.length > 1) {
					String actionid = elements[1];
					if(elements.length > 2) {
						boolean starttimer = false;
						Map<String,String> actionParams = new HashMap<String,String>();
						for(int i=2; i<elements.length; i++) {
							if(elements[i].equals("starttimer:1"))
								starttimer = true;
							else {
								String[] params = elements[i].split(":");
								if(params.length>1)
									actionParams.put(params[0],params[1]);
							}
						}
						if(starttimer)
							FlurryAgent.logEvent(actionid,actionParams,true);
						else
							FlurryAgent.logEvent(actionid,actionParams);
					} else {
						FlurryAgent.logEvent(actionid);
					}
				}
			}
		}  else if(msg.startsWith("logactionstop|")) {
			if(flurryconnected) {
				String[] elements = msg.split("\\|");
				if(elements.length > 1) {
					FlurryAgent.endTimedEvent(elements[1]);
				}
			}
		} else if(msg.startsWith("preloadcontent|") && context!=null && context instanceof Activity) {

			// 15 is the length of "preloadcontent|"; the name's prefix chooses Chartboost, AdMob,
			// or PlayHaven for anything else.
			String contentname = msg.substring(15);
			if(contentname.startsWith("chartboost")) {
				if(instance!=null && chartboost!=null) {
					String loc = getCBLocation(contentname.substring(10));
					ChartboostRequest cbr = chartboostRequests.get(loc);
					// A location that already has a request is left alone, so duplicate preloads
					// are ignored; the "MoreGames" location uses the more-apps cache instead of an
					// interstitial.
					if(cbr==null) {
						cbr = instance.new ChartboostRequest();
						cbr.preload=true;
						cbr.state = "caching";
						cbr.contentname = contentname;
						int p = contentname.indexOf("->");
						cbr.nextrequest = (p >= 0) ? contentname.substring(p + 2) : "";
						chartboostRequests.put(loc, cbr);
						if(loc.equals("MoreGames"))
							chartboost.cacheMoreApps();
						else
							chartboost.cacheInterstitial(loc);
					}
				}
			} else if(contentname.startsWith("admob")) {
				loadInterstitial(context,contentname,false);
			} else {
				if(playhavenconnected && !playhavenrequests.containsKey(contentname)) {
					PHPublisherContentRequest request = new PHPublisherContentRequest((Activity) context, contentname);
					request.setDelegates(instance);
					request.preload();
					playhavenrequests.put(contentname, request);
				}
			}

		} else if(msg.startsWith("showcontent|") && context!=null && context instanceof Activity) {

			// 12 is the length of "showcontent|"; a remap left by a failed Chartboost preload
			// replaces the name once and is then removed.
			String contentname = msg.substring(12);

			String remapped = showcontent_remap.get(contentname);
			if(remapped!=null) {
				showcontent_remap.remove(contentname);
				contentname = remapped;
			}

			if(contentname.startsWith("chartboost")) {
				if(instance!=null && chartboost!=null) {
					String loc = getCBLocation(contentname.substring(10));
					ChartboostRequest state = chartboostRequests.get(loc);
					// Shows at once when nothing is pending for the location or the item is
					// cached; while caching or already showing, the state becomes "waitforshow"
					// and didCacheInterstitial shows it when ready.
					if(state==null || state.state.equals("cached")) {
						boolean newrequest = (state==null);
						if(newrequest) state = instance.new ChartboostRequest();
						if(newrequest) {
							int p = contentname.indexOf("->");
							state.nextrequest = (p >= 0) ? contentname.substring(p + 2) : "";
						}
						state.state = "showing";
						if(loc.equals("MoreGames"))
							chartboost.showMoreApps();
						else
							chartboost.showInterstitial(loc);

					} else
						state.state = "waitforshow";
					chartboostRequests.put(loc,state);
				}
			} else if(contentname.startsWith("admob")) {
				// An existing entry is polled once a second until loaded; a failed load removes
				// the entry, which ends the polling because containsKey turns false.
				if(admobinterstitialrequests.containsKey(contentname)) {
					sendCommand("checkadmobinterstitial:" + contentname, 0);
				} else {
					loadInterstitial(context,contentname,true);
				}
			} else {
				if(playhavenconnected) {
					// A preloaded request is sent and dropped; otherwise a new request is sent
					// without a preload.
					if (playhavenrequests.containsKey(contentname)) {
						playhavenrequests.get(contentname).send();
						playhavenrequests.remove(contentname);
					} else {
						PHPublisherContentRequest request = new PHPublisherContentRequest((Activity) context, contentname);
						request.setDelegates(instance);
						request.send();
					}
				}
			}
		} else if(msg.startsWith("checkadmobinterstitial:")) {
			// 23 is the length of "checkadmobinterstitial:".
			String contentname = msg.substring(23);
			if(admobinterstitialrequests.containsKey(contentname)) {
				InterstitialAd interstitial = admobinterstitialrequests.get(contentname);
				if(interstitial!=null) {
					if (interstitial.isLoaded()) {
						interstitial.show();
						admobinterstitialrequests.remove(contentname);
					} else sendCommand("checkadmobinterstitial:" + contentname, 1000);
				}
			}
		} else if(msg.startsWith("iapesult:") && playhavenconnected && context!=null && context instanceof Activity) {
			// "iapesult:7:buy" resolves purchase 7 as Buy, "cancel" as Cancel, and anything else
			// as Error; the purchase is taken out under mutex, so each id resolves once and
			// unknown ids are ignored.
			String[] params = msg.split(":");
			if(params.length >= 3) {
				int purchaseid = Integer.parseInt(params[1]);
				PHPurchase purchaseobj = null;
				synchronized(mutex) {
					if (playhavenPurchases.containsKey(purchaseid)) {
						purchaseobj = playhavenPurchases.get(purchaseid);
						playhavenPurchases.remove(Integer.valueOf(purchaseid));
					}
				}
				if(purchaseobj!=null) {
					PHPurchase.Resolution r = PHPurchase.Resolution.Error;
					if(params[2].equalsIgnoreCase("buy")) r = PHPurchase.Resolution.Buy;
					if(params[2].equalsIgnoreCase("cancel")) r = PHPurchase.Resolution.Cancel;
					purchaseobj.reportResolution(r,(Activity)context);
					new PHPublisherIAPTrackingRequest((Activity)context, purchaseobj).send();
				}
			}
		} else if(msg.equalsIgnoreCase("showofferwall") && tapjoyconnected) {
			TapjoyConnect.getTapjoyConnectInstance().showOffers();
		} else if(msg.startsWith("placenotificationbadge|") && playhavenconnected && context!=null && context instanceof Activity && instance!=null && mainLayout!=null) {
			Log.v("SDL", "notification placement: " + msg);
			String[] elements = msg.split("\\|");
			// Expects "placenotificationbadge|name|x|y|visible"; the first use of a name creates a
			// holder layout on mainLayout with a centre frame that holds the badge view.
			if(elements.length >= 5) {
				String contentname = elements[1];
				int posx = Integer.parseInt(elements[2]);
				int posy = Integer.parseInt(elements[3]);
				int visible = Integer.parseInt(elements[4]);
				boolean clear = contentname.startsWith("clear:");
				if (clear) contentname = contentname.substring(6);
				notificationdata nd = playhavenNotifications.get(contentname);
				if (clear) {
					if(nd!=null) {
						Log.v("SDL", "notification cleared: " + contentname);
						nd.phview.clear();
					}
				}
				else {
					if(nd==null) {
						nd = instance.new notificationdata();
						nd.phview = new PHNotificationView(context, contentname);
						if(nd.phview!=null) {
							nd.holderlayout = new RelativeLayout(context);
							nd.centerlayout = new FrameLayout(context);

							mainLayout.addView(nd.holderlayout);
							nd.holderlayout.addView(nd.centerlayout);
							nd.centerlayout.addView(nd.phview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
							playhavenNotifications.put(contentname, nd);
						} else nd = null;
					}
					if(nd!=null) {
						if (visible != 0) {
							// The box is centred on (posx, posy) and sized by the distance to the
							// nearer edge on each axis; for an 800-wide layout and posx 100, width
							// = 2*min(700,100) = 200 and leftMargin = 0.
							int width = 2 * Math.min(mainLayout.getWidth() - posx, posx);
							int height = 2 * Math.min(mainLayout.getHeight() - posy, posy);
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
							params.leftMargin = posx - width / 2;
							params.topMargin = posy - height / 2;
							nd.centerlayout.setLayoutParams(params);
							nd.phview.refresh();
							nd.phview.setVisibility(View.VISIBLE);
						} else
							nd.phview.setVisibility(View.GONE);
					}
				}
			}
		} else if(msg.startsWith("registernotification|")) {
			// Expects "registernotification|seconds|text"; for example
			// "registernotification|3600|Come back" fires one hour later, using RTC_WAKEUP so a
			// sleeping device is woken.
			String[] elements = msg.split("\\|");
			if(elements.length > 2) {
				AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

				int stringId = context.getApplicationInfo().labelRes;
				String applabel = context.getString(stringId);

				Intent intent = new Intent(context, SGAlarmReceiver.class);
				intent.putExtra("iconid", context.getResources().getIdentifier("icon", "drawable", context.getPackageName()));
				intent.putExtra("title", applabel);
				intent.putExtra("text", elements[2]);
				intent.putExtra("activityname", context.getClass().getName());
				// The request code decides which earlier alarm this replaces, as described at
				// MAX_NUM_ALARMS.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), (++mAlarmId)%MAX_NUM_ALARMS , intent, PendingIntent.FLAG_UPDATE_CURRENT);

				alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+(Long.parseLong(elements[1])*1000), pendingIntent);
			}
		} else if(msg.equals("clearnotifications")) {
			// PendingIntent matching ignores extras, so an intent with only the receiver class and
			// the same request code finds each registered alarm.
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			for(int i=0; i<MAX_NUM_ALARMS; i++) {
				Intent intent = new Intent(context, SGAlarmReceiver.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.cancel(pendingIntent);
			}
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that initialises this class, and
	 * every command and teardown post runs on that thread.
	 */
	static Handler commandHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
				case COMMAND_ADMANAGER_MESSAGE:
					AdManager.getMessage((String)msg.obj);
					break;
				default:
					break;
			}
		}
	};

	public static native void messageToNative(String message);
	public static native void initAdManagerFunctionPointers();

	/**
	 * Stores the purchase under a new id and passes "playhavenpurchase:id:product" to native code,
	 * which answers through adSetIAPResult with "id:buy" or "id:cancel".
	 */
	@Override
	public void shouldMakePurchase(PHPublisherContentRequest request, PHPurchase purchase)
	{
		int purchaseid = purchaseIDCounter.incrementAndGet();
		synchronized(mutex) {
			playhavenPurchases.put(purchaseid, purchase);
		}
		messageToNative("playhavenpurchase:"+purchaseid+":"+purchase.product);
	}

	/**
	 * Sets the new intent so resetIntentValues strips push extras from it, then leaves the
	 * activity with an empty Intent.
	 */
	static void onNewIntent(Intent intent) {
		if(pw_initialised && instance!=null && context!=null && context instanceof Activity) {
			((Activity)context).setIntent(intent);
			instance.checkMessage(intent);
			((Activity)context).setIntent(new Intent());
		}
	}

	/**
	 * Passes back Chartboost's answer so an open Chartboost view can consume the back press; false
	 * when Chartboost was never created.
	 */
	static boolean onBackPressed() {
		return (chartboost!=null) ? chartboost.onBackPressed() : false;
	}

	static void onStart() {
		activitystarted=true;
		if(chartboost!=null && context!=null && context instanceof Activity)
			chartboost.onStart((Activity) context);
	}

	static void onStop() {
		activitystarted=false;
		if(chartboost!=null && context!=null && context instanceof Activity)
			chartboost.onStop((Activity) context);
	}

	static void onPause() {
		if (adView != null)
			adView.pause();
	}

	/**
	 * Besides resuming the banner, resuming the activity clears this app's notifications shown by
	 * alarms.
	 */
	static void onResume() {
		if (adView != null)
			adView.resume();
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes all status bar notifications
		if(mNotificationManager!=null)
			mNotificationManager.cancelAll();
	}

	@Override
	public boolean shouldRequestMoreApps() {
		return true;
	}

	@Override
	public boolean shouldRequestInterstitial(String location) {
		return true;
	}

	/**
	 * Drops the request as display begins, so the next preload or show for this location starts
	 * from scratch.
	 */
	@Override
	public boolean shouldDisplayInterstitial(String location) {
		chartboostRequests.remove(location);
		return true;
	}

	@Override
	public void didFailToRecordClick(String location, CBError.CBClickError error) {
	}

	@Override
	public boolean shouldDisplayMoreApps() {
		return shouldDisplayInterstitial("MoreGames");
	}

	@Override
	public void didDismissInterstitial(String location) {
	}

	@Override
	public void didCloseInterstitial(String location) {
	}

	@Override
	public void didClickInterstitial(String location) {
	}

	@Override
	public void didDismissMoreApps() {
	}

	@Override
	public void didCloseMoreApps() {
	}

	@Override
	public void didClickMoreApps() {
	}

	/**
	 * A preload that finishes caching becomes "cached" and its fallback is cleared; a request
	 * waiting to show is shown now and dropped; in any other state the entry is dropped.
	 */
	@Override
	public void didCacheInterstitial(String location) {
		ChartboostRequest state = chartboostRequests.get(location);
		if(state!=null && state.state.equals("caching")) {
			state.state = "cached";
			state.nextrequest = "";
			chartboostRequests.put(location,state);
		} else if(state!=null && "waitforshow".equals(state.state)) {
			chartboostRequests.remove(location);
			if(location=="MoreGames")
				chartboost.showMoreApps();
			else
				chartboost.showInterstitial(location);
		} else {
			chartboostRequests.remove(location);
		}
	}

	@Override
	public void didCacheMoreApps() {
		didCacheInterstitial("MoreGames");
	}

	@Override
	public void didShowInterstitial(String location) {
	}

	@Override
	public void didShowMoreApps() {
		
	}

	/**
	 * Follows the "->" fallback when a load fails. For a preloaded
	 * "chartboost_Pause->admob_pause", the original name is remapped to "admob_pause" and that is
	 * preloaded, so a later show of the original name shows AdMob; for a show, the fallback is
	 * shown directly.
	 */
	@Override
	public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
		ChartboostRequest state = chartboostRequests.get(location);
		if(state!=null && state.nextrequest!=null && state.nextrequest.length()>0) {
			if (state.preload)
				showcontent_remap.put(state.contentname, state.nextrequest);

			if (state.preload)
				sendCommand("preloadcontent|" + state.nextrequest, 0);
			else
				sendCommand("showcontent|" + state.nextrequest, 0);
		}
		chartboostRequests.remove(location);
	}

	@Override
	public void didFailToLoadMoreApps(CBError.CBImpressionError error) {
		didFailToLoadInterstitial("MoreGames",error);
	}

	@Override
	public boolean shouldDisplayLoadingViewForMoreApps() {
		return false;
	}

	@Override
	public boolean shouldRequestInterstitialsInFirstSession() {
		return true;
	}

	@Override
	public boolean shouldPauseClickForConfirmation(Chartboost.CBAgeGateConfirmation callback) {
		return false;
	}

	/**
	 * Badge view plus the two layouts placed around it; teardown detaches holderlayout from
	 * mainLayout.
	 */
	class notificationdata {
		public PHNotificationView phview;
		public RelativeLayout holderlayout;
		public FrameLayout centerlayout;
	}

	/**
	 * Each WAITING_ state becomes its shown state when its ad arrives; the web view path can move
	 * to REQUEST_OFFLINE, then WAITING_FOR_OFFLINE, then OFFLINE.
	 */
	private enum AdState
	{
		UNINITIALISED,
		WAITING_FOR_ADSERVER,
		WEBVIEW,
		WAITING_FOR_ADMOB,
		ADMOB,
		WAITING_FOR_ADWHIRL,
		ADWHIRL,
		REQUEST_OFFLINE,
		WAITING_FOR_OFFLINE,
		OFFLINE
	}
}

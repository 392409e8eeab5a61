/*
 * Robolectric tests of interstitials, PlayHaven content and purchases, analytics, the notification
 * badge, local notifications and push. Each test sets AdManager's settings from a comma-separated
 * string, runs adInit and the main looper, then calls SDK callbacks on the AdManager instance
 * directly. It checks the per-SDK log lines and the engine calls gathered by TestApp.
 */
package org.libsdl.app;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.libsdl.app.AdManager.*;
import static org.libsdl.app.TestApp.idle;
import static org.libsdl.app.TestApp.log;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.arellomobile.android.push.PushManager;
import com.chartboost.sdk.Model.CBError;
import com.google.android.gms.ads.*;
import com.playhaven.src.publishersdk.content.PHPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class AdContentTest {
	static final CBError.CBImpressionError NOAD = CBError.CBImpressionError.NO_AD_FOUND;
	/**
	 * Comma-separated key,value pairs in the form that start() splits.
	 */
	static final String PH = "playhaven_id_android,t,playhaven_key_android,s";

	/** Starts, sets the settings as the engine does, runs init; gives the delegate. */
	static AdManager start(String kv) {
		TestApp.start();
		String[] s = kv.split(",");
		// The i + 1 bound skips a trailing key without a value; an empty string splits into one
		// element and so sets nothing.
		for (int i = 0; i + 1 < s.length; i += 2)
			adSetConfigParam(s[i], s[i + 1]);
		adInit();
		idle();
		// The delegate AdManager keeps statically, through which the tests call SDK callbacks by
		// hand.
		return getStaticField(AdManager.class, "instance");
	}

	static long shown() {
		// Counts AdMob interstitials shown, since each show logs a line ending in this text.
		return log("AdMob").stream().filter(s -> s.endsWith("shown over SDLActivity")).count();
	}

	static ShadowLooper looper() {
		return shadowOf(Looper.getMainLooper());
	}

	@Test
	public void chartboostInterstitials() {
		AdManager ad = start("chartboost_id_android,cb,chartboost_key_android,k,admob_interstitial_id_android,ia");
		// A name "a->b" asks for a, with b as the fallback; the AdMob fallback uses the
		// interstitial id ia.
		adPrepareContent("chartboost_Level1->admob_x");
		adPrepareContent("chartboost_MoreGames");
		idle();
		adShowContent("chartboost_Level1");
		adPrepareContent("chartboost_Level2");
		adShowContent("chartboost_Level2"); // still caching
		idle();
		List<String> cb = log("Chartboost");
		assertTrue(cb.containsAll(asList("cached interstitial Level1", "cached more apps", "showing interstitial Level1", "showing interstitial Level2")));
		// The show of Level2 is issued only after its caching has finished.
		assertTrue(cb.indexOf("cached interstitial Level2") < cb.indexOf("show interstitial Level2"));
		// a failed preload: the next show of that name goes to the preloaded fallback
		adPrepareContent("chartboost_Level3->admob_x");
		// Runs only the queued prepare, so the failure callback arrives while that request is
		// pending.
		looper().runOneTask();
		// A failed preload makes the fallback load an AdMob interstitial with the id ia.
		ad.didFailToLoadInterstitial("Level3", NOAD);
		idle();
		assertTrue(log("AdMob").get(0).startsWith("interstitial ia loaded"));
		adShowContent("chartboost_Level3->admob_x");
		idle();
		// Chartboost is never asked to show Level3; the show goes straight to the loaded fallback.
		assertFalse(log("Chartboost").contains("show interstitial Level3"));
		assertEquals(1, shown());
		// a failed show shows the fallback
		adShowContent("chartboost_Level4->admob_y");
		looper().runOneTask();
		// A failure while a show is pending shows the fallback at once, bringing the count to 2.
		ad.didFailToLoadInterstitial("Level4", NOAD);
		idle();
		assertEquals(2, shown());
	}

	@Test
	public void admobInterstitials() {
		start("");
		// The live map of AdMob interstitials keyed by content name, read by reflection so the
		// test can watch entries appear and go.
		Map<String, InterstitialAd> ads = getStaticField(AdManager.class, "admobinterstitialrequests");
		adPrepareContent("admob_a");
		idle();
		assertTrue(ads.isEmpty()); // no ad id
		adSetConfigParam("admob_id_android", "ban");
		adPrepareContent("admob_a");
		idle();
		assertTrue(ads.get("admob_a").isLoaded());
		adShowContent("admob_a");
		idle();
		assertEquals(1, shown());
		// A shown interstitial leaves the map, so the next show of that name starts a new load.
		assertFalse(ads.containsKey("admob_a"));
		// one still loading is checked once a second
		InterstitialAd slow = new InterstitialAd(SDLActivity.mSingleton);
		ads.put("admob_s", slow);
		// The ad only starts loading after the show call: at 999 ms it is still waiting, and the
		// check at 1000 ms shows and consumes it.
		adShowContent("admob_s");
		idle();
		slow.setAdUnitId("slow");
		slow.loadAd(new AdRequest.Builder().build());
		looper().idleFor(Duration.ofMillis(999));
		assertTrue(slow.isLoaded());
		looper().idleFor(Duration.ofMillis(1));
		assertFalse(slow.isLoaded());
		// an unknown one loads and shows on load
		adShowContent("admob_u");
		idle();
		// The count is 3 because admob_a, admob_s and admob_u were each shown once.
		assertEquals(3, shown());
		// a failed load forgets it
		adPrepareContent("admob_f");
		idle();
		((AdListener) getField(ads.get("admob_f"), "listener")).onAdFailedToLoad(2);
		assertFalse(ads.containsKey("admob_f"));
		// PlayHaven not connected: other names do nothing
		adShowContent("level_end");
		idle();
		assertTrue(log("PlayHaven").isEmpty());
	}

	@Test
	public void playhavenContentAndPurchases() {
		AdManager ad = start(PH);
		adPrepareContent("level_end");
		idle();
		adShowContent("level_end");
		adShowContent("more");
		idle();
		assertTrue(log("PlayHaven").containsAll(asList("preload content level_end, token t", "content request level_end, token t",
				"content request more, token t")));
		// Each purchase request reaches the engine with its own id, and the ids are consecutive in
		// request order.
		for (String p : new String[] {"gems", "coins", "lives"}) {
			PHPurchase purchase = new PHPurchase();
			purchase.product = p;
			ad.shouldMakePurchase(null, purchase);
		}
		List<String> e = TestApp.engine();
		// Takes the first purchase id from the third-last engine line, which has the form
		// prefix:id:product.
		int n = e.size(), id = Integer.parseInt(e.get(n - 3).split(":")[1]);
		String m = "AdManager.messageToNative playhavenpurchase:";
		assertEquals(asList(m + id + ":gems", m + (id + 1) + ":coins", m + (id + 2) + ":lives"), e.subList(n - 3, n));
		int before = log("PlayHaven").size();
		// Results take the form id:outcome. Only the first result for an id counts, so the later
		// cancel for gems is ignored; buy, cancel and failed come out as Buy, Cancel and Error.
		for (String r : new String[] {id + ":buy", id + ":cancel", id + 1 + ":cancel", id + 2 + ":failed"})
			adSetIAPResult(r);
		idle();
		List<String> ph = log("PlayHaven");
		assertEquals(asList("purchase of gems resolved Buy", "IAP tracking request for gems", "purchase of coins resolved Cancel",
				"IAP tracking request for coins", "purchase of lives resolved Error", "IAP tracking request for lives"), ph.subList(before, ph.size()));
	}

	@Test
	public void analyticsAndOfferwall() {
		start("flurry_key_android,fk,tapjoy_id_android,tj,tapjoy_key_android,tk");
		// Active status 1 starts the Flurry session and 0 ends it.
		adSetActiveStatus(1);
		// Mode 0 reports a completed Tapjoy action, mode 1 a Flurry event and mode 2 a timed
		// Flurry event; "k:v|k:v" parameters become a map.
		adLogActionStart("win", "", 0);
		adLogActionStart("level", "a:1|b:2", 1);
		adLogActionStart("boss", "c:3", 2);
		adLogActionStop("boss");
		adShowOfferwall();
		adSetActiveStatus(0);
		idle();
		assertEquals(asList("session started with key fk", "event level {a=1, b=2}", "timed event boss {c=3}",
				"timed event ended boss", "session ended"), log("Flurry"));
		assertEquals(asList("connect app tj", "action complete win", "show offers"), log("Tapjoy"));
		start(""); // neither connected: nothing reaches them
		adLogActionStart("level", "a:1", 1);
		adShowOfferwall();
		idle();
		// The logs keep their earlier lines (5 Flurry, 3 Tapjoy), so a total of 8 means nothing
		// new reached either SDK.
		assertEquals(8, log("Flurry").size() + log("Tapjoy").size());
	}

	@Test
	public void notificationBadge() {
		start(PH);
		FrameLayout main = SDLActivity.mLayout;
		main.layout(0, 0, 480, 320); // the window's layout pass, which the host leaves out
		// With count 1, a 200x40 box is centred on (100,300): left 100 - 100 = 0 and top 300 - 20
		// = 280.
		adPlaceNotificationBadge("inbox", 100, 300, 1);
		idle();
		// The badge's layout is the last child added to the content frame.
		ViewGroup centre = (ViewGroup) ((ViewGroup) main.getChildAt(main.getChildCount() - 1)).getChildAt(0);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) centre.getLayoutParams();
		assertEquals(asList(0, 280, 200, 40), asList(p.leftMargin, p.topMargin, p.width, p.height));
		View badge = centre.getChildAt(0);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// Count 0 hides the badge without another refresh, and "clear:" clears the named badge
		// with PlayHaven; other is never placed, so nothing is cleared for it.
		adPlaceNotificationBadge("inbox", 100, 300, 0);
		adPlaceNotificationBadge("clear:inbox", 0, 0, 0);
		adPlaceNotificationBadge("clear:other", 0, 0, 0);
		idle();
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(asList("open request, token t", "badge refresh inbox", "badge clear inbox"), log("PlayHaven"));
	}

	@Test
	public void localNotifications() throws Exception {
		start("");
		Context c = SDLActivity.mSingleton;
		ShadowAlarmManager am = shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
		long now = ShadowSystem.currentTimeMillis();
		// The command has the form registernotification|seconds|text, and 60 becomes an RTC_WAKEUP
		// alarm at now + 60000 ms.
		sendCommand("registernotification|60|Come back", 0);
		idle();
		ShadowAlarmManager.ScheduledAlarm a = am.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, a.type);
		assertEquals(now + 60000, a.triggerAtTime);
		// Firing the alarm runs SGAlarmReceiver, which posts the text under the app's title and
		// icon and opens SDLActivity.
		a.operation.send();
		idle();
		Notification n = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("SDL App", shadowOf(n).getContentTitle());
		assertEquals("Come back", shadowOf(n).getContentText());
		assertEquals(c.getApplicationInfo().icon, n.getSmallIcon().getResId());
		assertEquals(SDLActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Ten alarms registered together get ten distinct request codes, so no PendingIntent
		// replaces another.
		for (int i = 0; i < 10; i++)
			sendCommand("registernotification|" + i + "|n" + i, 0);
		idle();
		Set<Integer> codes = new HashSet<Integer>();
		for (ShadowAlarmManager.ScheduledAlarm s : am.getScheduledAlarms())
			codes.add(shadowOf(s.operation).getRequestCode());
		assertEquals(10, codes.size());
		// clearnotifications cancels every scheduled alarm.
		sendCommand("clearnotifications", 0);
		idle();
		assertTrue(am.getScheduledAlarms().isEmpty());
	}

	@Test
	public void pushStartsAndNewIntentStripsExtras() {
		start("pushwoosh_app_id,pa,pushwoosh_sender_id_android,ps");
		assertEquals(asList("registering app pa with sender ps"), log("Pushwoosh"));
		Intent i = new Intent().putExtra(PushManager.REGISTER_EVENT, "r").putExtra(PushManager.PUSH_RECEIVE_EVENT, "p");
		// Only the push-receive extra is removed from the new intent, and the activity's own
		// intent has no extras afterwards.
		SDLActivity.mSingleton.onNewIntent(i);
		assertFalse(i.hasExtra(PushManager.PUSH_RECEIVE_EVENT));
		assertTrue(i.hasExtra(PushManager.REGISTER_EVENT));
		assertNull(SDLActivity.mSingleton.getIntent().getExtras());
	}
}

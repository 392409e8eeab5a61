/*
 * Robolectric tests of the ad banner. Each test starts the app, feeds AdManager its settings as
 * key/value pairs, shows the banner and runs the main looper, then looks at which views landed in
 * SDLActivity's content frame. House banners are driven by finishing page loads through the web
 * view shadow, so the page title decides what AdManager does next. Timeouts are exercised by
 * advancing the main looper's clock.
 */
package org.libsdl.app;

import static org.junit.Assert.*;
import static org.libsdl.app.AdManager.*;
import static org.libsdl.app.SDLActivity.mLayout;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {
	static final String OFFLINE = "file:///android_asset/ads/offline.html";

	/**
	 * Reads the arguments as key, value, key, value, so it expects an even count.
	 */
	static void cfg(String... kv) {
		for (int i = 0; i < kv.length; i += 2) adSetConfigParam(kv[i], kv[i + 1]);
	}

	/**
	 * Returns the first direct child of the content frame that is an instance of c, or null;
	 * nested views are not searched.
	 */
	static <T> T find(Class<T> c) {
		for (int i = 0; i < mLayout.getChildCount(); i++)
			if (c.isInstance(mLayout.getChildAt(i))) return c.cast(mLayout.getChildAt(i));
		return null;
	}

	/**
	 * Advances the paused main looper's clock by ms and runs every task due by then, which is how
	 * banner timeouts and delayed checks fire.
	 */
	static void idleFor(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String log(String tag) {
		String s = "";
		for (String m : TestApp.log(tag)) s += m + "\n";
		return s;
	}

	static String url(IWebView w) {
		return shadowOf(w).getLastLoadedUrl();
	}

	/**
	 * The target Y of the view's current animation, read by reflection; it needs an animation to
	 * be set, as after a show or hide.
	 */
	static float toY(View v) {
		return ReflectionHelpers.getField(v.getAnimation(), "mToYValue");
	}

	/** The page finishes loading with this title (the shadow's getTitle reads originalUrl). */
	static void page(IWebView w, String title) {
		// The title is set before onPageFinished runs, because AdManager reads it there; the idle
		// afterwards lets its reaction on the main thread take effect.
		ReflectionHelpers.setField(shadowOf(w), "originalUrl", title);
		shadowOf(w).getWebViewClient().onPageFinished(w, url(w));
		TestApp.idle();
	}

	/** Starts the program with these settings, the offline fallback not yet taken, and shows the banner. */
	static void show(String... kv) {
		TestApp.start();
		cfg(kv);
		// This static flag outlives TestApp.start, so it is reset on every show to keep earlier
		// runs from affecting the next one.
		ReflectionHelpers.setStaticField(AdManager.class, "firstofflinecheck", true);
		adSetVisibility(true);
		TestApp.idle();
	}

	static IWebView house(String fallback) {
		// The server address contains a space, and the offlinebehaviour argument picks what
		// happens when the house ad fails.
		show("defaultprovider_android", "house", "adserver", "http://ads.test/get ad", "offlinebehaviour", fallback, "timeout", "5000",
				"adwhirl_check_timeout", "1");
		return find(IWebView.class);
	}

	@Test
	public void settingsAndInit() {
		TestApp.start();
		assertEquals("ads/offline.html", GetConfigString("offlinecontent", ""));
		assertEquals(1, GetConfigInt("enable", 0));
		cfg("tapjoy_id_android", "t", "tapjoy_key_android", "k", "playhaven_id_android", "p", "chartboost_id_android", "c",
				"chartboost_key_android", "k", "pushwoosh_app_id", "a", "pushwoosh_sender_id_android", "s");
		adInit();
		TestApp.idle();
		assertTrue(log("Tapjoy").contains("connect app t"));
		assertTrue(log("Chartboost").contains("session created for app c"));
		assertTrue(log("Pushwoosh").contains("registering app a with sender s"));
		assertEquals("", log("PlayHaven"));
		ShadowLog.clear();
		cfg("tapjoy_key_android", "", "playhaven_key_android", "s", "chartboost_key_android", "", "pushwoosh_sender_id_android", "");
		adInit();
		TestApp.idle();
		assertTrue(log("PlayHaven").contains("open request, token p"));
		assertEquals("", log("Tapjoy") + log("Chartboost") + log("Pushwoosh"));
	}

	@Test
	public void houseBanner() {
		IWebView w = house("offline");
		// The space is sent percent-encoded, and the query carries the platform, package name and
		// version; the banner stays undrawn until the page reports back.
		assertTrue(url(w).startsWith("http://ads.test/get%20ad?platform=google&app=org.libsdl.app&ver=1.0&"));
		assertFalse(url(w).contains(" ") || w.enabledraw);
		// A title of the form "ps WxH" sizes the banner, here giving a width of 320, and turns
		// drawing on.
		page(w, "ps 320x50");
		assertEquals(320, w.getLayoutParams().width);
		assertTrue(w.enabledraw);
		// Redirect titles hand over to another provider: admob and ext1 replace the web view with
		// an AdView, noad leaves no child once the 5000 ms timeout passes, and offline loads the
		// bundled page even when offlinebehaviour is nothing.
		page(house("offline"), "redirect:admob");
		assertNull(find(IWebView.class));
		assertNotNull(find(AdView.class));
		page(house("offline"), "redirect:ext1");
		assertNotNull(find(AdView.class));
		page(house("offline"), "redirect:noad");
		idleFor(5000);
		assertEquals(0, mLayout.getChildCount());
		page(house("nothing"), "redirect:offline");
		assertEquals(OFFLINE, url(find(IWebView.class)));
	}

	@Test
	public void houseFallsBackOnce() {
		// Any other title counts as a failed house ad: offline swaps in the bundled page, while
		// nothing removes the banner.
		page(house("offline"), "hello");
		assertEquals(OFFLINE, url(find(IWebView.class)));
		page(house("nothing"), "hello");
		assertEquals(0, mLayout.getChildCount());
		IWebView w = house("admob");
		// A load error starts the same fallback as an unknown title, here an AdMob banner.
		shadowOf(w).getWebViewClient().onReceivedError(w, -2, "offline", url(w));
		TestApp.idle();
		assertNotNull(find(AdView.class));
		house("adwhirl"); // no key: the AdWhirl fallback fails in turn
		idleFor(5000);
		// The AdWhirl layout is in place after the 5000 ms banner timeout and gone 2000 ms later.
		assertNotNull(find(IAdWhirlLayout.class));
		idleFor(2000);
		assertEquals(0, mLayout.getChildCount());
	}

	@Test
	public void offlineBanner() {
		// With no provider set, the banner is the bundled offline page, hidden until that page
		// finishes loading.
		show();
		IWebView w = find(IWebView.class);
		assertEquals(OFFLINE, url(w));
		assertFalse(w.enabledraw);
		page(w, "");
		assertTrue(w.enabledraw);
		assertEquals(View.VISIBLE, w.getVisibility());
	}

	@Test
	public void admobBannerWithCloseButton() {
		show("defaultprovider_android", "admob", "admob_id_android", "ca-x", "admob_size_android", "smart_banner", "banner_pos", "bottom",
				"show_close_button", "1", "UserGender", "male", "UserBirthday", "3/15/1990");
		RelativeLayout f = find(RelativeLayout.class);
		// Id 111 is the container around the AdView and id 112 the close button beside it.
		ViewGroup ad = (ViewGroup) ((ViewGroup) f.findViewById(111)).getChildAt(0);
		assertTrue(ad instanceof AdView);
		assertEquals(View.VISIBLE, f.getVisibility());
		// smart_banner gives the placeholder a width of -1, MATCH_PARENT.
		assertEquals(-1, ad.getChildAt(0).getLayoutParams().width);
		// UserGender male is passed on as 1, and UserBirthday is read as month/day/year.
		assertTrue(log("AdMob").contains("gender 1, birthday Thu Mar 15 "));
		f.findViewById(112).performClick();
		assertTrue(TestApp.engine().contains("AdManager.messageToNative banner_close_clicked"));
		adSetVisibility(false);
		TestApp.idle();
		// A bottom banner hides by animating to a Y of 1 and is then detached, while a top banner
		// goes to -1 in showAndHide; showing again re-attaches the same frame.
		assertEquals(1f, toY(f), 0);
		assertNull(f.getParent());
		adSetVisibility(true);
		TestApp.idle();
		assertSame(mLayout, f.getParent());
	}

	/** The AdMob placeholder's size for admob_size_android, the content laid out w x 600. */
	static String admobSize(String size, int w) {
		TestApp.start();
		// Laid out by hand, because the size rules depend on the frame's width.
		mLayout.layout(0, 0, w, 600);
		cfg("defaultprovider_android", "admob", "admob_id_android", "ca-x", "admob_size_android", size, "show_close_button", "0");
		adSetVisibility(true);
		TestApp.idle();
		ViewGroup.LayoutParams p = find(AdView.class).getChildAt(0).getLayoutParams();
		return p.width + "x" + p.height;
	}

	@Test
	public void admobSizeRules() {
		// On a normal screen, iab_mrect drops to 320x50, while xlarge qualifiers give 300x250.
		// iab_leaderboard gets 728x90 only in the 800-wide frame and 320x50 at 400.
		assertEquals("320x50", admobSize("iab_mrect", 800));
		RuntimeEnvironment.setQualifiers("xlarge");
		assertEquals("300x250", admobSize("iab_mrect", 800));
		assertEquals("320x50", admobSize("iab_leaderboard", 400));
		assertEquals("728x90", admobSize("iab_leaderboard", 800));
	}

	@Test
	public void adwhirlBanner() {
		// With a key, the AdWhirl layout starts undrawn and draws after 1000 ms. Without a key, it
		// is still present after 2000 ms and replaced by the offline page 1000 ms later.
		show("defaultprovider_android", "adwhirl", "adwhirl_key_android", "k", "adwhirl_check_timeout", "2");
		IAdWhirlLayout l = find(IAdWhirlLayout.class);
		assertFalse(l.enabledraw);
		idleFor(1000);
		assertTrue(l.enabledraw);
		show("defaultprovider_android", "adwhirl", "adwhirl_check_timeout", "2", "offlinebehaviour", "offline");
		idleFor(2000);
		assertNotNull(find(IAdWhirlLayout.class));
		idleFor(1000);
		assertNull(find(IAdWhirlLayout.class));
		assertEquals(OFFLINE, url(find(IWebView.class)));
	}

	@Test
	public void showAndHide() {
		show("banner_pos", "top");
		IWebView w = find(IWebView.class);
		page(w, "");
		// A top banner slides between a Y of 0 when shown and -1 when hidden, and stops drawing
		// while hidden.
		assertEquals(0f, toY(w), 0);
		adSetVisibility(false);
		TestApp.idle();
		assertEquals(-1f, toY(w), 0);
		assertFalse(w.enabledraw);
		adSetVisibility(true);
		TestApp.idle();
		assertTrue(w.enabledraw);
	}

	@Test
	public void lifecycle() {
		SDLActivity a = TestApp.start();
		cfg("chartboost_id_android", "c", "chartboost_key_android", "k", "defaultprovider_android", "admob", "admob_id_android", "ca-x");
		adInit();
		adSetVisibility(true);
		// Leaves an interstitial open, so the first back press below has something to close.
		adShowContent("chartboost_Level1");
		TestApp.idle();
		ShadowLog.clear();
		NotificationManager nm = a.getSystemService(NotificationManager.class);
		// The pause/stop/start/resume cycle must leave no notification posted, as the size check
		// below shows.
		nm.notify(1, new Notification());
		a.onPause();
		a.onStop();
		a.onStart();
		a.onResume();
		// Chartboost sees only stop and start, while the AdMob banner sees only pause and resume.
		assertEquals("stop\nstart\n", log("Chartboost"));
		assertEquals("banner ca-x paused\nbanner ca-x resumed\n", log("AdMob"));
		assertEquals(0, shadowOf(nm).size());
		a.onBackPressed(); // closes the interstitial
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void terminateWaitsThenClearsAll() throws Exception {
		IWebView w = house("offline");
		cfg("chartboost_id_android", "c", "chartboost_key_android", "k", "playhaven_id_android", "p", "playhaven_key_android", "s");
		adInit();
		page(w, "ps 320x50");
		adPlaceNotificationBadge("more", 10, 10, 1);
		idleFor(1000); // the window is laid out; the banner's timeout stays queued
		assertNotNull(find(IWebView.class));
		assertNotNull(find(RelativeLayout.class));
		Throwable[] thrown = new Throwable[1];
		// terminate runs on another thread because it waits for work posted to the main looper,
		// which only this test's loop runs.
		Thread engine = new Thread(AdManager::terminate);
		engine.setUncaughtExceptionHandler((th, e) -> thrown[0] = e);
		engine.start();
		// After 100 ms, terminate is still waiting, so it does not return before the main thread
		// has done the teardown.
		engine.join(100);
		assertTrue(engine.isAlive());
		// Drains the main looper until terminate returns; the uncaught-exception handler catches
		// any throw from the engine thread, including after teardown.
		while (engine.isAlive()) {
			shadowOf(Looper.getMainLooper()).runToEndOfTasks();
			engine.join(1);
		}
		assertNull(thrown[0]);
		assertTrue(log("Chartboost").endsWith("stop\ndestroy\n"));
		assertEquals(0, mLayout.getChildCount());
	}
}

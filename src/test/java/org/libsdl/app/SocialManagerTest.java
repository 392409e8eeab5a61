/*
 * Drives SocialManager through its command queue and config settings under Robolectric, then
 * checks two outputs: the engine messages it sends and the log lines written by the Facebook, Play
 * Games and GameCircle services. Each test calls start to reset the shared static sign-in state
 * and the log, then sets settings, queues commands with cmd, and reads the results with msgs and
 * log. Because start clears the log, nothing logged while the activity starts up is seen by the
 * assertions.
 */
package org.libsdl.app;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocialManagerTest {
	/** Starts the program with fresh Facebook and GameCircle state, then sets the settings. */
	static SDLActivity start(String... kv) throws Exception {
		SDLActivity a = TestApp.start();
		// The facebook field is private, so it is cleared by reflection; without this a Facebook
		// session from an earlier start in the same test would remain.
		Field f = SocialManager.class.getDeclaredField("facebook");
		f.setAccessible(true);
		f.set(null, null);
		SocialManager.agcInitialised = false;
		// Cleared after the activity starts so the startup's engine calls, such as the init hooks,
		// are not counted by msgs.
		ShadowLog.clear();
		// Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// on the last key.
		for (int i = 0; i < kv.length; i += 2)
			SocialManager.SocSetConfigParam(kv[i], kv[i + 1]);
		return a;
	}

	static void cmd(String... c) {
		for (String s : c)
			SocialManager.AddCommand(s);
		// Queued commands only run when the main looper is idled, so all of them run here
		// together, in order.
		TestApp.idle();
	}

	static String get(String k) {
		return SocialManager.SocGetConfigParam(k);
	}

	/** What the engine was told. */
	static List<String> msgs() {
		List<String> l = new ArrayList<String>();
		// Lines from other managers, such as AdManager.messageToNative, keep their prefix, so only
		// SocialManager messages come out bare.
		for (String s : TestApp.engine())
			l.add(s.replace("SocialManager.messageToNative ", ""));
		return l;
	}

	/** What a service was asked, lines starting with p. */
	static List<String> log(String tag, String p) {
		List<String> l = new ArrayList<String>();
		// An empty prefix p keeps every line of the tag.
		for (String m : TestApp.log(tag))
			if (m.startsWith(p))
				l.add(m);
		return l;
	}

	static String gpId() {
		return SocialManager.getApiClient().playerId;
	}

	@Test
	public void settingsAndSocInit() throws Exception {
		// The expiry is about 100 seconds (99999 ms) ahead, so the token counts as valid and
		// FB:LoggedIn is sent without an authorize step.
		start("FBAccessToken", "tok", "FBAccessExpires", "" + (System.currentTimeMillis() + 99999),
				"GooglePlayServicesSupport", "1");
		assertEquals("", get("missing"));
		SocialManager.SocInit();
		TestApp.idle();
		List<String> all = new ArrayList<String>();
		for (ShadowLog.LogItem i : ShadowLog.getLogs())
			all.add(i.tag + ":" + i.msg);
		// Requires the Facebook token check to be logged before the GameHelper is created.
		assertTrue(all.indexOf("Facebook:extend access token if needed") < all.indexOf("GameHelper:created for clients 1"));
		assertEquals(asList("FB:LoggedIn", "GP:AuthComplete", "GP:LoggedIn:" + gpId()), msgs());
		// With enable set to 0, neither commands nor SocInit may write any log line, checked by
		// comparing the total log size.
		SocialManager.SocSetConfigParam("enable", "0");
		int n = ShadowLog.getLogs().size();
		cmd("fbauth", "showachievements");
		SocialManager.SocInit();
		TestApp.idle();
		assertEquals(n, ShadowLog.getLogs().size());
	}

	@Test
	public void facebookLogin() throws Exception {
		start("FBAppID", "app1", "FBPermissions", "email,user_likes");
		cmd("fbauth");
		assertEquals(asList("authorize app app1 for [email, user_likes]"), log("Facebook", "authorize"));
		// The sign-in fills in the token and expiry settings, so the log line must match them.
		assertEquals(1, log("Facebook", "signed in, token " + get("FBAccessToken") + " expires " + get("FBAccessExpires")).size());
		assertEquals(asList("FB:AuthComplete", "FB:LoggedIn"), msgs());
		// A second fbauth with a valid session only repeats FB:LoggedIn, without authorizing
		// again.
		cmd("fbauth");
		assertEquals(asList("FB:AuthComplete", "FB:LoggedIn", "FB:LoggedIn"), msgs());
		String tok = get("FBAccessToken");
		// FBForeceLogin makes fbauth authorize again despite the valid token, giving a new token
		// and two more messages, five in all.
		SocialManager.SocSetConfigParam("FBForeceLogin", "1");
		cmd("fbauth");
		assertEquals(2, log("Facebook", "authorize").size());
		assertNotEquals(tok, get("FBAccessToken"));
		assertEquals(5, msgs().size());
		// An empty FBAppID makes fbauth fail at once with FB:AuthFBError.
		start("FBAppID", "");
		cmd("fbauth");
		assertEquals(asList("FB:AuthFBError"), msgs());
	}

	@Test
	public void facebookDialog() throws Exception {
		// Parameters are split on |: the dialog name first, then key|value pairs; the lone
		// trailing extra has no value and does not appear in the result, and the old result is
		// replaced.
		start("FBDialogParams", "apprequests|message|Hi|to|42|extra", "FBLastDialogResult", "old");
		cmd("fbdialog");
		assertEquals(1, log("Facebook", "dialog apprequests").size());
		// Compared as sets so the order of the &-joined pairs does not matter.
		assertEquals(new HashSet<String>(asList("message=Hi", "to=42")), new HashSet<String>(asList(get("FBLastDialogResult").split("&"))));
		assertEquals(asList("FB:DialogComplete"), msgs());
	}

	static JSONObject request(String params, int done) throws Exception {
		SocialManager.SocSetConfigParam("FBRequestParams", params);
		cmd("fbrequest");
		// The request finishes off the main looper, so this waits up to 5 seconds for the engine's
		// done-th message, then idles; done counts messages since start, so each call in a test
		// passes one more.
		for (long end = System.currentTimeMillis() + 5000; msgs().size() < done && System.currentTimeMillis() < end; )
			Thread.sleep(10);
		TestApp.idle();
		assertEquals("FB:RequestComplete", msgs().get(done - 1));
		return new JSONObject(get("FBLastResult"));
	}

	@Test
	public void facebookRequest() throws Exception {
		start();
		JSONObject o = request("me/friends|GET|fields|id,name", 1);
		assertEquals("me/friends", o.get("path"));
		assertEquals("GET", o.get("method"));
		assertEquals("id,name", o.getJSONObject("params").get("fields"));
		// A path of null or an empty path comes back as a JSON null path.
		assertTrue(request("null|POST", 2).isNull("path"));
		assertTrue(request("|GET", 3).isNull("path"));
		// A path alone, with no method, is refused with FB:InvalidRequest, the fourth message.
		SocialManager.SocSetConfigParam("FBRequestParams", "me");
		cmd("fbrequest");
		assertEquals("FB:InvalidRequest", msgs().get(3));
	}

	@Test
	public void playGamesSignIn() throws Exception {
		// GameAPIDeferredLogin holds sign-in back at socinit until initlogin.
		start("GooglePlayServicesSupport", "1", "GameAPIDeferredLogin", "1");
		cmd("socinit");
		assertTrue(msgs().isEmpty());
		cmd("initlogin");
		assertEquals(asList("GP:AuthComplete", "GP:LoggedIn:" + gpId()), msgs());

		SDLActivity a = start("GooglePlayServicesSupport", "1");
		// Calling showachievements before sign-in signs in, then opens the achievements screen
		// with request code 1234.
		cmd("showachievements");
		assertEquals(asList("GP:AuthComplete", "GP:LoggedIn:" + gpId()), msgs());
		assertEquals(1234, shadowOf(a).getNextStartedActivityForResult().requestCode);
		// A later sign-in success must not open the screen again, because the waiting command was
		// used up.
		SocialManager.mGPListener.onSignInSucceeded();
		TestApp.idle();
		assertNull(shadowOf(a).getNextStartedActivityForResult());

		a = start("GooglePlayServicesSupport", "1");
		SocialManager.AddCommand("showleaderboards");
		// runOneTask runs only the queued command, so the sign-in failure arrives before the rest
		// of the queue: AuthError comes first and no leaderboards screen is opened.
		shadowOf(Looper.getMainLooper()).runOneTask();
		SocialManager.mGPListener.onSignInFailed();
		TestApp.idle();
		assertEquals(asList("GP:AuthError", "GP:AuthComplete", "GP:LoggedIn:" + gpId()), msgs());
		assertNull(shadowOf(a).getNextStartedActivityForResult());

		// showAlert shows a dialog and logs it under GameHelper; signOut logs the signed-out
		// player.
		SocialManager.showAlert("T", "Hi");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		SocialManager.signOut();
		assertEquals(1, log("GameHelper", "dialog: T - Hi").size());
		assertEquals(1, log("GameHelper", "signed out " + gpId()).size());
	}

	@Test
	public void achievements() throws Exception {
		start("GooglePlayServicesSupport", "1", "AmazonGameCircleFeatures", "ACHIEVEMENTS");
		cmd("socinit");
		// Entries are name|percent. Play Games gets the id with CgkI_ in front and steps equal to
		// the percent, and unlocks at 100. A name with a dot is not found there, but GameCircle
		// gets it with the dot replaced by _ and the percent as a float.
		cmd("reportach:first_win|50", "reportach:lvl.1|100", "reportach:first_win|100");
		String id = " for " + gpId();
		assertEquals(asList("achievement CgkI_first_win set to 50 steps" + id, "achievement CgkI_first_win set to 100 steps" + id,
				"achievement CgkI_first_win unlocked" + id), log("PlayGames", ""));
		assertEquals(1, log("SOCM", "\"achievement_lvl.1\" not found").size());
		assertEquals(asList("achievement first_win at 50.0%", "achievement lvl_1 at 100.0%", "achievement first_win at 100.0%"),
				log("GameCircle", "achievement"));
	}

	@Test
	public void scores() throws Exception {
		start("GooglePlayServicesSupport", "1", "AmazonGameCircleFeatures", "LEADERBOARD");
		cmd("socinit");
		// Entries are name,score separated by |, and bad has no comma so it is skipped. Play Games
		// gets only high_score, while GameCircle also gets x.y as x_y.
		cmd("postscores:high_score,500|bad|x.y,20");
		assertEquals(asList("score 500 submitted to CgkI_high_score for " + gpId()), log("PlayGames", ""));
		assertEquals(asList("score 500 submitted to high_score", "score 20 submitted to x_y"), log("GameCircle", "score"));
		// Without LEADERBOARD in AmazonGameCircleFeatures, no score reaches GameCircle.
		start("AmazonGameCircleFeatures", "ACHIEVEMENTS");
		cmd("socinit");
		cmd("postscores:high_score,500");
		assertEquals(0, log("GameCircle", "score").size());
	}

	@Test
	public void screens() throws Exception {
		SDLActivity a = start("GooglePlayServicesSupport", "1", "AmazonGameCircleFeatures", "ACHIEVEMENTS|LEADERBOARD");
		cmd("socinit");
		cmd("showleaderboards");
		// Leaderboards use request code 1235 and achievements 1234, and GameCircle shows its
		// overlays as well.
		assertEquals(1235, shadowOf(a).getNextStartedActivityForResult().requestCode);
		cmd("showachievements");
		assertEquals(1234, shadowOf(a).getNextStartedActivityForResult().requestCode);
		assertTrue(log("GameCircle", "").containsAll(asList("leaderboards overlay shown", "achievements overlay shown")));
	}

	@Test
	public void gameCircle() throws Exception {
		SDLActivity a = start("AmazonGameCircleFeatures", "ACHIEVEMENTS|LEADERBOARD|WHISPERSYNC");
		cmd("socinit");
		assertEquals(asList("initialized for SDLActivity with [Achievements, Leaderboards, Whispersync]"), log("GameCircle", "init"));
		// The GameCircle player id is read back from the listener's log line, since the test has
		// no other way to reach it.
		String p = log("GameCircle", "signed-in listener").get(0).replace("signed-in listener set, player ", "");
		assertEquals(asList("AG:AuthComplete", "AG:LoggedIn:" + p), msgs());
		// When the service reports not ready, the client is dropped and the third message is
		// AG:AuthError.
		SocialManager.callback.onServiceNotReady(null);
		assertNull(SocialManager.agsClient);
		assertEquals("AG:AuthError", msgs().get(2));

		// An empty feature list leaves GameCircle untouched.
		start("AmazonGameCircleFeatures", "");
		cmd("socinit");
		assertTrue(log("GameCircle", "").isEmpty());

		// GameCenterDeferredLogin holds GameCircle back: pausing and resuming before initlogin
		// starts nothing, while after it the resume starts the client again, giving the second
		// init.
		a = start("AmazonGameCircleFeatures", "ACHIEVEMENTS", "GameCenterDeferredLogin", "1");
		cmd("socinit");
		a.onPause();
		a.onResume();
		assertTrue(log("GameCircle", "init").isEmpty());
		cmd("initlogin");
		a.onPause();
		a.onResume();
		TestApp.idle();
		assertEquals(2, log("GameCircle", "init").size());
	}

	@Test
	public void lifecycle() throws Exception {
		SDLActivity a = start("GooglePlayServicesSupport", "1", "AmazonGameCircleFeatures", "ACHIEVEMENTS");
		cmd("socinit", "fbinit");
		// Two start: signed in lines are expected, the second coming from this onStart.
		a.onStop();
		a.onStart();
		assertEquals(1, log("GameHelper", "stopped").size());
		assertEquals(2, log("GameHelper", "start: signed in").size());
		// One activity result goes to both GameHelper and Facebook.
		shadowOf(a).callOnActivityResult(7, -1, null);
		assertEquals(1, log("GameHelper", "activity result 7: -1").size());
		assertEquals(1, log("Facebook", "authorize callback 7 -1").size());
		// Pausing releases the GameCircle client and resuming initializes it again, so init
		// appears twice.
		a.onPause();
		assertEquals(asList("released the client"), log("GameCircle", "released"));
		a.onResume();
		TestApp.idle();
		assertEquals(2, log("GameCircle", "init").size());
		// terminate shuts the GameCircle client down.
		SocialManager.terminate();
		assertEquals(asList("shut down the client"), log("GameCircle", "shut"));
	}
}

/*
 * Robolectric tests of PlatformUtils. They cover message boxes, vibration and screen sleep, device
 * and store facts, commands and browser intents, gallery scanning and picking, text rendering,
 * preferences, and HTTP upload and download through a local server. Results are read from the
 * engine calls TestApp gathers and from Android shadows. Transfers finish off the main thread, so
 * those tests poll with await.
 */
package org.libsdl.app;

import static org.junit.Assert.*;
import static org.libsdl.app.PlatformUtils.*;
import static org.libsdl.app.TestApp.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PlatformUtilsTest {
	/**
	 * Opens a box with buttons A, b2 and C and the text def, runs the main looper, and returns the
	 * newest dialog.
	 */
	static AlertDialog show(String t, String m, String b2, String def) {
		showMessage(t, m, "A", b2, "C", def);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void messageBox() {
		start();
		// Cleared so the first show builds a new dialog instead of retitling one left over from
		// another test.
		alertDialog = null;
		AlertDialog d = show("T", "M", "B", "seed");
		assertEquals("T", shadowOf(d).getTitle());
		assertEquals("M", shadowOf(d).getMessage());
		assertEquals("C", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals("seed", alertTextview.getText().toString());
		alertTextview.setText("typed");
		show("N", "M", ":noresp", "_noinput_"); // a notice over the open box leaves its field alone
		// The neutral button reports button 2 together with the field's current text, then closes
		// the box.
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(engine().contains("buttonClicked 2 typed"));
		assertFalse(d.isShowing());
		// a second call retitles the open box; an empty title closes it, which reports 100
		d = show("T", "M", "", "_noinput_");
		assertSame(d, show("U", " ", "", "_noinput_"));
		assertEquals("U", shadowOf(d).getTitle());
		int n = engine().size();
		show("", "", "", "_noinput_");
		assertFalse(d.isShowing());
		assertEquals("buttonClicked 100 ", engine().get(n));
		// A ":noresp" button closes the box without reporting, so the engine gets only the earlier
		// line for 100.
		d = show("N", "M", ":noresp", "_noinput_");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(d.isShowing());
		assertEquals(n + 1, engine().size());
	}

	@Test
	public void vibrateAndSleepTimer() {
		Activity a = start();
		vibrate(250);
		assertEquals(250, shadowOf(a.getSystemService(Vibrator.class)).getMilliseconds());
		int keep = 0x80; // FLAG_KEEP_SCREEN_ON
		// Disabling the sleep timer keeps the screen on, and enabling it clears that flag again.
		setSleepTimerEnabled(0);
		idle();
		assertTrue(shadowOf(a.getWindow()).getFlag(keep));
		setSleepTimerEnabled(1);
		idle();
		assertFalse(shadowOf(a.getWindow()).getFlag(keep));
	}

	@Test
	public void deviceFacts() {
		Activity a = start();
		assertEquals("1.0", getBundleVersion());
		assertEquals(0, isTablet());
		// From the large qualifier up, isTablet gives 1.
		RuntimeEnvironment.setQualifiers("+large");
		assertEquals(1, isTablet());
		mainExpansionFileName = "m";
		patchExpansionFileName = "p";
		// Index 0 names the main expansion file and index 1 the patch file.
		assertEquals("mp", getExpansionFileName(0) + getExpansionFileName(1));
		Bundle meta = new Bundle();
		meta.putString("k", "v");
		shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).applicationInfo.metaData = meta;
		assertEquals("v", GetMetaData(a, "k"));
		// A missing meta-data key gives an empty string, not null.
		assertEquals("", GetMetaData(a, "missing"));
	}

	@Test
	public void storeDetectionIsCached() {
		Activity a = start();
		// The results are cached in these fields, with -1 meaning not yet checked, so changing the
		// installer and model has no effect until the fields are reset.
		isamazon = isouya = issamsung = -1;
		assertEquals(0, isAmazon() + isOuya() + isSamsung());
		a.getPackageManager().setInstallerPackageName(a.getPackageName(), "com.amazon.testinstall");
		ShadowBuild.setModel("OUYA");
		assertEquals(0, isAmazon() + isOuya());
		isamazon = isouya = -1;
		assertEquals(2, isAmazon() + isOuya());
	}

	@Test
	public void commandsAndBrowser() {
		Activity a = start();
		ShadowActivity s = shadowOf(a);
		// The effects are checked only after idle, once the main looper has run.
		SendCommand("immersivemode");
		SendCommand("setaccelerometerrelative1");
		idle();
		assertEquals(0x1706, a.getWindow().getDecorView().getSystemUiVisibility());
		assertTrue(SDLActivity.mRelativeAccelerometer);
		SendCommand("setaccelerometerrelative0");
		SendCommand("openfacebook:pg");
		idle();
		assertFalse(SDLActivity.mRelativeAccelerometer);
		assertEquals("fb://page/pg", s.getNextStartedActivity().getDataString());
		OpenBrowserUrl("http://x.org/");
		Intent i = s.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://x.org/", i.getDataString());
		// no app takes the app link: the web address
		shadowOf(a.getApplication()).checkActivities(true);
		i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/u"));
		// Only the web address resolves to an activity, so opentwitter falls back to it and
		// exactly one activity is started.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(i, new ResolveInfo());
		SendCommand("opentwitter:u");
		idle();
		assertEquals(i.getData(), s.getNextStartedActivity().getData());
		assertNull(s.getNextStartedActivity());
	}

	static String scanned;

	@Test
	public void scanGallery() throws Exception {
		Activity a = start();
		// the system's media provider, which MediaScannerConnection asks to scan
		ContentProvider media = new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] b, String o) { return null; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] b) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] b) { return 0; }
			// The scan arrives here as a provider call, and the method and argument are saved in
			// scanned for the assertion.
			public Bundle call(String m, String arg, Bundle e) { scanned = m + " " + arg; return new Bundle(); }
		};
		ProviderInfo pi = new ProviderInfo();
		pi.authority = "media";
		media.attachInfo(a, pi);
		ShadowContentResolver.registerProviderInternal("media", media);
		File f = File.createTempFile("pic", ".png");
		from_native_scan_gallery(f.getPath());
		// The connection belongs to the PlatformUtils singleton; the loop waits up to 200 * 10 ms
		// = 2 s for it to disconnect after the scan.
		PlatformUtils u = ReflectionHelpers.getStaticField(PlatformUtils.class, "mSingleton");
		for (int i = 0; i < 200 && u.conn.isConnected(); i++)
			Thread.sleep(10);
		assertFalse(u.conn.isConnected());
		// The scan names the file by its canonical path.
		assertEquals("scan_file " + f.getCanonicalPath(), scanned);
	}

	@Test
	public void gallery() {
		Activity a = start();
		ShadowActivity s = shadowOf(a);
		// Mode 0 only opens the image viewer, while mode 1 opens a picker for a result and, on
		// RESULT_OK, sends the picked image through a chooser.
		from_native_open_gallery(0);
		Intent i = s.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("image/*", i.getType());
		from_native_open_gallery(1);
		ShadowActivity.IntentForResult r = s.getNextStartedActivityForResult();
		assertEquals(SELECT_PICTURE, r.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) r.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri pic = Uri.parse("content://media/1");
		s.receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(pic));
		i = s.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals(pic, i.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** {ink, leftmost lit column, lowest lit row} of text drawn with flags. */
	static int[] render(String text, int flags) {
		// Renders into a 100x50 image of ARGB ints in rows, at size 20; the last pixel must be the
		// opaque black background.
		int[] p = RenderText(text, 100, 50, 20, flags), r = {0, 99, 0};
		assertEquals(0xff000000, p[4999]);
		for (int i = 0; i < 5000; i++) {
			// Ink sums the low byte of every pixel, and a pixel counts as lit above 128. Rows are
			// scanned top down, so r[2] ends on the lowest lit row.
			r[0] += p[i] & 0xff;
			if ((p[i] & 0xff) > 128) {
				r[1] = Math.min(r[1], i % 100);
				r[2] = i / 100;
			}
		}
		return r;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void renderText() {
		start();
		Set<Integer> ink = new HashSet<>();
		for (int f : new int[] {0, TRF_BOLD, TRF_ITALIC, TRF_BOLD + TRF_ITALIC, TRF_SERIF, TRF_FIXED})
			ink.add(render("iii", f)[0]);
		// All six styles give different ink totals, so each flag changes the drawing.
		assertEquals(6, ink.size());
		int l = render("iii", TRF_ALIGN_LEFT)[1], c = render("iii", TRF_ALIGN_CENTER)[1];
		assertTrue(l < c && c < render("iii", TRF_ALIGN_RIGHT)[1]);
		// With word wrap, the ink reaches lower rows than without it.
		assertTrue(render("a\nb", TRF_WORDWRAP)[2] > render("a\nb", 0)[2]);
	}

	@Test
	public void preferences() {
		Activity a = start();
		setSystemPreference("s", "v");
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("b", true).putFloat("f", 1.5f).putInt("i", 7).putLong("l", 8).commit();
		String got = "";
		for (String k : new String[] {"s", "b", "f", "i", "l", "none"})
			got += getSystemPreference(k) + ",";
		// Each stored type comes back in string form, and a missing key comes back as empty.
		assertEquals("v,true,1.5,7,8,,", got);
	}

	static void serve(byte[] answer) throws Exception {
		// Port 0 lets the system pick a free port, which is read back into url.
		h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		h.createContext("/", x -> {
			// Keeps the request body for the assertions, then answers 200 with the given bytes.
			body = x.getRequestBody().readAllBytes();
			x.sendResponseHeaders(200, answer.length);
			x.getResponseBody().write(answer);
			x.close();
		});
		h.start();
		url = "http://127.0.0.1:" + h.getAddress().getPort() + "/";
	}

	static byte[] body, data = new byte[5000];
	static String url;
	static HttpServer h;

	/** The lines from n on, once the last starts with p. */
	static List<String> await(int n, String p) throws Exception {
		List<String> l = engine();
		// Polls up to 500 times at 10 ms, about 5 s, until the last line comes after n and starts
		// with p; it returns the lines after n even if the wait runs out.
		for (int i = 0; i < 500 && !(l.size() > n && l.get(l.size() - 1).startsWith(p)); i++, l = engine())
			Thread.sleep(10);
		return l.subList(n, l.size());
	}

	@Test
	public void upload() throws Exception {
		start();
		new Random(1).nextBytes(data);
		File f = File.createTempFile("upl", ".bin");
		Files.write(f.toPath(), data);
		serve("ok".getBytes());
		int n = engine().size();
		// The 5000 bytes come from the engine in reads of 4096 and 904, then a -1 read ends the
		// data. Progress shows 81 and 99, then 100 with the server's answer.
		uploadData(url, f.getPath(), 5000);
		assertEquals(List.of("transferData 4096 4096 1", "setUploadProgress 81 ", "transferData 4096 904 1", "setUploadProgress 99 ",
				"transferData null -1 1", "setUploadProgress 100 ok"), await(n, "setUploadProgress 100"));
		// ISO-8859-1 maps bytes one to one, so the random data can be found intact between the
		// part's blank line and the closing boundary.
		assertTrue(new String(body, "ISO-8859-1").contains("\r\n\r\n" + new String(data, "ISO-8859-1") + "\r\n--*****--\r\n"));
		// the engine holds fewer bytes than it announced; then the server is gone
		n = engine().size();
		// Announcing 6000 bytes for a 5000-byte file makes the final end read report "Error
		// reading file" with progress -1.
		uploadData(url, f.getPath(), 6000);
		List<String> l = await(n, "setUploadProgress -1");
		assertEquals(List.of("transferData null -1 1", "setUploadProgress -1 Error reading file"), l.subList(3, 5));
		h.stop(0);
		n = engine().size();
		uploadData(url, f.getPath(), 5000);
		// With the server stopped, the upload makes only the end read and a -1 progress, two lines
		// in all.
		assertEquals("transferData null -1 1", await(n, "setUploadProgress -1").get(0));
		assertEquals(n + 2, engine().size());
	}

	@Test
	public void download() throws Exception {
		start();
		new Random(2).nextBytes(data);
		// Cleared so the comparison below sees only the bytes of this download.
		ShadowPlatformUtils.downloaded.reset();
		serve(data);
		int p = 0, n = engine().size();
		downloadData(url);
		for (String s : await(n, "setDownloadProgress 100"))
			if (s.startsWith("setD"))
				assertTrue(p <= (p = Integer.parseInt(s.split(" ")[1])));
		assertEquals(100, p);
		h.stop(0);
		assertArrayEquals(data, ShadowPlatformUtils.downloaded.toByteArray());
	}

	/**
	 * Refuses every write with a positive count by returning 0, while the closing call with -1
	 * goes through to the usual shadow.
	 */
	@Implements(value = PlatformUtils.class, isInAndroidSdk = false)
	public static class Refuse extends ShadowPlatformUtils {
		@Implementation
		protected static int transferData(byte[] d, int n, int t) throws java.io.IOException {
			return n > 0 ? 0 : ShadowPlatformUtils.transferData(d, n, t);
		}
	}

	@Test
	@Config(shadows = Refuse.class)
	public void refusedWrite() throws Exception {
		start();
		serve(data);
		int n = engine().size();
		downloadData(url);
		// A refused write ends the download: only the closing transfer call is made, and progress
		// reports -1 with "Error writing file".
		assertEquals(List.of("transferData null -1 0", "setDownloadProgress -1 Error writing file"), await(n, "setDownloadProgress -1"));
		h.stop(0);
	}
}

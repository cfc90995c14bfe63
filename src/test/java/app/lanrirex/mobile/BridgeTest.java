/*
 * Exercises MainActivity from the page's side. Each test starts the activity with no intent, calls
 * DeviceBridge methods the way the page's JavaScript would, and checks the results through the
 * request handler, the preferences, the window colour, the recorded scripts and prints, and the
 * intents and services started through the application's shadow. Steps that finish on worker
 * threads are awaited before their results are checked.
 */
package app.lanrirex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebResourceResponse;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;

public class BridgeTest extends AppTest {
	@Test public void mediaIsServedWholeOrAsOneRange() throws Exception {
		start(null);
		// Ten bytes, so the offsets and lengths in the ranges below are easy to check.
		stored("clip.mp4", new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		WebResourceResponse whole = get("/media/clip.mp4", null);
		assertEquals(200, whole.getStatusCode());
		assertEquals("video/mp4", whole.getMimeType());
		assertEquals(10, read(whole.getData()).length);
		// The range is inclusive: bytes 2 to 5 are four bytes, reported as "bytes 2-5/10".
		WebResourceResponse part = get("/media/clip.mp4", "bytes=2-5");
		assertEquals(206, part.getStatusCode());
		assertEquals("bytes 2-5/10", part.getResponseHeaders().get("Content-Range"));
		assertArrayEquals(new byte[] { 2, 3, 4, 5 }, read(part.getData()));
		// A range that starts at 10, past the last index 9, gets 403, as do a missing file and an
		// .exe name.
		assertEquals(403, get("/media/clip.mp4", "bytes=10-").getStatusCode());
		assertEquals(403, get("/media/missing.mp4", null).getStatusCode());
		assertEquals(403, get("/media/clip.exe", null).getStatusCode());
	}

	@Test public void snapshotIsStoredReadBackAndRecoloursTheWindow() throws Exception {
		start(null);
		// Before any save, the state loads as an empty string.
		assertEquals("", bridge.loadState());
		assertTrue(bridge.saveState(snapshot("ink")));
		// The colour changes after saveState returns, so the test waits for the chrome colour of
		// the ink theme.
		await(() -> activity.getWindow().getStatusBarColor() == NativeAppearance.chrome("ink", false));
		assertEquals(snapshot("ink"), bridge.loadState());
		assertFalse(bridge.saveState("{"));
		// A snapshot without prefs is refused, like broken JSON.
		assertFalse(bridge.saveState("{\"privateContent\":{\"data\":{\"notes\":[]}}}"));
		// 10,485,761 characters is one more than 10 × 1024 × 1024; this text is also refused.
		char[] large = new char[10_485_761];
		Arrays.fill(large, ' ');
		assertFalse(bridge.saveState(new String(large)));
		// The refused saves leave the last good snapshot in place.
		assertEquals(snapshot("ink"), bridge.loadState());
	}

	@Test public void editedImageBecomesAStoredPngAttachment() throws Exception {
		start(null);
		// A real 3 by 2 PNG, so the size check on the decoded image passes.
		byte[] image = png(3, 2);
		JSONObject attachment = new JSONObject(bridge.saveEditedImage(
			"data:image/png;base64," + Base64.getEncoder().encodeToString(image), "Scan/1"));
		// The slash in the given name becomes an underscore, and .png is appended.
		assertEquals("Scan_1.png", attachment.getString("name"));
		assertEquals("image/png", attachment.getString("type"));
		String url = attachment.getString("url");
		assertTrue(url.startsWith(MEDIA));
		// Cuts the origin but keeps its last character, the slash, so get receives a path such as
		// /media/NAME.
		assertArrayEquals(image, read(get(url.substring(MediaStore.ORIGIN.length() - 1), null)
			.getData()));
		// Bytes that are not a PNG, and a JPEG data URL, both give an empty string instead of an
		// attachment.
		assertEquals("", bridge.saveEditedImage("data:image/png;base64,AAAA", "x"));
		assertEquals("", bridge.saveEditedImage("data:image/jpeg;base64,AAAA", "x"));
	}

	@Test public void sharedPackageIsServedByTheAppsOwnProvider() throws Exception {
		start(null);
		stored("photo.png", png(1, 1));
		String json = "{\"format\":\"flonote/1\",\"stacks\":[],\"records\":[{\"attachments\":"
			+ "[{\"url\":\"" + MEDIA + "photo.png\",\"original\":\"x\"}]}]}";
		// A manifest without records is refused at once.
		assertFalse(bridge.shareBundle("{\"format\":\"flonote/1\"}"));
		assertTrue(bridge.shareBundle(json));
		// The chooser is started from a worker thread, so the test waits for it.
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
			.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("app.lanrirex.mobile.bundles", uri.getAuthority());
		assertEquals("application/zip", app.getContentResolver().getType(uri));
		Map<String, byte[]> entries = unzip(app.getContentResolver().openInputStream(uri));
		// Exactly two entries: manifest.json and the one media file that the record points at.
		assertEquals(2, entries.size());
		JSONObject manifest = new JSONObject(new String(entries.get("manifest.json"), "UTF-8"));
		JSONObject attachment = manifest.getJSONArray("records").getJSONObject(0)
			.getJSONArray("attachments").getJSONObject(0);
		// The URL is rewritten to its path inside the archive, and "original" is removed.
		assertEquals("media/photo.png", attachment.getString("url"));
		assertFalse(attachment.has("original"));
		assertArrayEquals(png(1, 1), entries.get("media/photo.png"));
		// Both an escaping path and a name that breaks the hex rule must be refused; any of the
		// three exceptions counts.
		for (String name : new String[] { "..%2F" + uri.getLastPathSegment(), "Flonote-zz.zip" })
			try {
				app.getContentResolver().openInputStream(Uri.parse("content://"
					+ uri.getAuthority() + "/" + name));
				throw new AssertionError(name);
			} catch (FileNotFoundException | SecurityException | IllegalArgumentException refused) {
			}
	}

	@Test public void textIsCopiedAndShared() throws Exception {
		start(null);
		// Non-ASCII text must reach the clipboard unchanged.
		assertTrue(bridge.copyText("灵感"));
		ClipboardManager clipboard = (ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("灵感", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(bridge.shareText("分享"));
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		// The send intent is wrapped in the chooser's EXTRA_INTENT.
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("分享", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test public void printHandsThePageToThePrintManager() throws Exception {
		start(null);
		assertTrue(bridge.printPage());
		await(() -> !prints.isEmpty());
		// Exactly one print job is handed over, named Flonote.
		assertEquals(Arrays.asList("Flonote"), prints);
	}

	@Test public void quickCaptureSwitchAsksForOverlayPermissionThenToggles() throws Exception {
		start(null);
		ShadowSettings.setCanDrawOverlays(false);
		// Without overlay permission, the call still returns true, shows a status, opens the
		// overlay settings and leaves the preference unset.
		assertTrue(bridge.configureQuickCapture());
		assertEquals("\"授权后请再次点击开启悬浮记录\"", argument("flonoteNativeStatus"));
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
			shadowOf(app).getNextStartedActivity().getAction());
		assertFalse(prefs().contains("quickCapture"));
		ShadowSettings.setCanDrawOverlays(true);
		bridge.configureQuickCapture();
		// With permission, the service is only recorded as started, not run.
		await(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(QuickCaptureService.class.getName(),
			shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(prefs().getBoolean("quickCapture", false));
		// The service does not run here, so the test sets its active flag itself before switching
		// it off.
		QuickCaptureService.active = true;
		assertTrue(bridge.quickCaptureEnabled());
		bridge.configureQuickCapture();
		script("悬浮记录已关闭");
		// Switching off both shows a status and stops the service, and the stored flag becomes
		// false.
		assertEquals(QuickCaptureService.class.getName(),
			shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(prefs().getBoolean("quickCapture", true));
	}

	@Test public void backFinishesUnlessThePageHandlesItAndPauseFlushes() throws Exception {
		start(null);
		activity.onBackPressed();
		assertTrue(scripts.get(scripts.size() - 1).contains("window.lanrirexBack()"));
		// The page's answer "true" means the page handled Back, so the activity stays open.
		shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		// Any other answer, here null, lets the activity finish.
		shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
		assertTrue(activity.isFinishing());
		// Pausing asks the page to flush.
		controller.pause();
		assertTrue(scripts.get(scripts.size() - 1).contains("window.lanrirexFlush()"));
	}
}

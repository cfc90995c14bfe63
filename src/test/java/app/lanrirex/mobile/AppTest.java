/*
 * Base class for the app's tests: it starts MainActivity under Robolectric and plays the system's
 * part, recording page scripts and print jobs and offering other apps' documents through a test
 * provider. reset runs before each test and clears the static recorders. start or recreate then
 * calls attach, which finds the WebView and its bridge. await drives the main looper so that work
 * posted back from worker threads is delivered, and script and argument build on it to wait for
 * page calls. get sends a fake GET straight to the WebViewClient, and the remaining helpers make
 * files, images, intents and drag events.
 */
package app.lanrirex.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.DragEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.android.internal.view.IDragAndDropPermissions;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app under Robolectric and plays the system's part around it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTest.RecordingWebView.class, AppTest.RecordingPrintManager.class })
public abstract class AppTest {
	/** Every script that native code evaluated in the page, in order. */
	static final List<String> scripts = new CopyOnWriteArrayList<>();

	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Records the script and then defers to ShadowWebView, so that
		 * getLastEvaluatedJavascriptCallback still returns the page's callback.
		 */
		@Implementation @Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			super.evaluateJavascript(script, callback);
		}
	}

	/** The names of the print jobs handed to the system. */
	static final List<String> prints = new CopyOnWriteArrayList<>();

	@Implements(PrintManager.class)
	public static class RecordingPrintManager {
		/**
		 * Returns no PrintJob and prints nothing; only the job name is kept.
		 */
		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
			prints.add(name);
			return null;
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<MainActivity> controller;
	MainActivity activity;
	WebView web;
	MainActivity.DeviceBridge bridge;

	// The recorders are static and so outlive each test; clearing them here stops a test from
	// matching another test's scripts.
	@Before public void reset() {
		scripts.clear();
		prints.clear();
		// Resets the service flag, because a test that sets it to true would otherwise leak it
		// into the next test.
		QuickCaptureService.active = false;
		// Registers Documents under the authority test.docs, which document() builds its URIs on.
		Robolectric.setupContentProvider(Documents.class, "test.docs");
	}

	void start(Intent intent) {
		// setup() drives the activity through create, start and resume.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		attach();
	}

	void recreate() {
		// The activity and its WebView are replaced, so attach must read the fields again.
		controller.recreate();
		attach();
	}

	private void attach() {
		activity = controller.get();
		// Relies on this layout: the content view's first child is a container, and the
		// container's first child is the WebView.
		ViewGroup container = (ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content))
			.getChildAt(0);
		web = (WebView)container.getChildAt(0);
		// Fetches the object the activity registered under the name LanrirexDevice, so tests call
		// the same bridge the page would.
		bridge = (MainActivity.DeviceBridge)shadowOf(web).getJavascriptInterface("LanrirexDevice");
	}

	/** Runs the main looper until the condition holds, while worker threads finish. */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10_000;
		while (true) {
			// Each pass runs the tasks posted to the main looper, then checks the condition; the
			// assertion fails once 10 seconds have passed.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try { Thread.sleep(10); } catch (InterruptedException ignored) {}
		}
	}

	/** Waits for a script that contains the text and gives it. */
	static String script(String text) {
		await(() -> scripts.stream().anyMatch(script -> script.contains(text)));
		// Returns the first matching script, not the newest one, so tests clear scripts before
		// they wait for a repeated call.
		return scripts.stream().filter(script -> script.contains(text)).findFirst().get();
	}

	/** The argument of the last call of the page function name. */
	static String argument(String name) {
		String call = "window." + name + "(";
		String script = script(call);
		// Takes the text after the opening parenthesis up to the script's last character; for
		// example, window.flonoteNativeDrag(true) gives true.
		return script.substring(script.indexOf(call) + call.length(), script.length() - 1);
	}

	/** The app's state preferences, where MainActivity, the service and Inbox keep their flags. */
	SharedPreferences prefs() {
		return app.getSharedPreferences("lanrirex-state", Context.MODE_PRIVATE);
	}

	JSONArray inbox() throws Exception {
		return new JSONArray(Inbox.get(app));
	}

	WebResourceResponse get(String path, String range) {
		Map<String, String> headers = range == null ? Collections.emptyMap()
			: Collections.singletonMap("Range", range);
		Uri url = Uri.parse("https://appassets.androidplatform.net" + path);
		// Calls the WebViewClient directly, so the result is exactly what the app answers for that
		// path on the asset host.
		return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
			public Uri getUrl() { return url; }
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return headers; }
		});
	}

	static final String MEDIA = MediaStore.ORIGIN + "media/";

	File stored(String name, byte[] data) throws Exception {
		// Writes under filesDir/media, the directory that /media/NAME requests read from in these
		// tests.
		File file = new File(app.getFilesDir(), "media/" + name);
		file.getParentFile().mkdirs();
		try (FileOutputStream output = new FileOutputStream(file)) { output.write(data); }
		return file;
	}

	static Map<String, byte[]> unzip(InputStream input) throws Exception {
		Map<String, byte[]> entries = new HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(input)) {
			// For each entry, readAllBytes reads up to the end of that entry.
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
				entries.put(entry.getName(), zip.readAllBytes());
		}
		return entries;
	}

	static byte[] read(InputStream input) throws Exception {
		try (InputStream in = input) { return in.readAllBytes(); }
	}

	static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// A blank ARGB image, so the PNG's header carries exactly the given width and height.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", output);
		return output.toByteArray();
	}

	static String snapshot(String theme) {
		// The smallest snapshot the bridge accepts in these tests: empty notes and stacks, plus
		// the art theme.
		return "{\"privateContent\":{\"data\":{\"notes\":[],\"stacks\":[]},\"prefs\":{\"artTheme\":\""
			+ theme + "\"}}}";
	}

	/** A picker's answer: the chosen documents as ClipData, the first also as data. */
	static Intent chosen(Uri... uris) {
		Intent intent = new Intent().setData(uris[0]);
		// Only the first URI goes into the intent's data; all of the URIs go into the ClipData, in
		// order.
		ClipData clip = ClipData.newRawUri("", uris[0]);
		for (int index = 1; index < uris.length; index++) clip.addItem(new ClipData.Item(uris[index]));
		intent.setClipData(clip);
		return intent;
	}

	/** A document another app offers: content://test.docs/NAME of that type. */
	static Uri document(String name, String type, byte[] data) {
		// The map is static and holds the MIME type and the bytes under the name that the URI's
		// last segment carries.
		Documents.files.put(name, new Object[] { type, data });
		return Uri.parse("content://test.docs/" + name);
	}

	/** What the app wrote into content://test.docs/NAME. */
	File written(String name) {
		return new File(app.getCacheDir(), "docs/" + name);
	}

	static DragEvent drag(int action, ClipDescription description, ClipData clip,
		boolean granted) {
		// An ungranted drag carries null permissions; a granted one carries a stub whose methods
		// do nothing.
		IDragAndDropPermissions permissions = !granted ? null : new IDragAndDropPermissions.Stub() {
			public void take(IBinder token) {}
			public void takeTransient() {}
			public void release() {}
		};
		return DragEvent.obtain(action, 0, 0, 0, 0, 0, null, description, clip, null, permissions,
			false);
	}

	/** Documents of other apps, as the system's document picker hands them over. */
	public static final class Documents extends ContentProvider {
		static final Map<String, Object[]> files = new HashMap<>();

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) {
			Object[] file = files.get(uri.getLastPathSegment());
			return file == null ? null : (String)file[0];
		}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
			try {
				// Every name maps to cache/docs/NAME; for a read, the registered bytes are written
				// there first, while a write mode leaves the file for the app's output, which
				// written() reads.
				File file = new File(getContext().getCacheDir(), "docs/" + uri.getLastPathSegment());
				file.getParentFile().mkdirs();
				if (!mode.contains("w"))
					try (FileOutputStream output = new FileOutputStream(file)) {
						output.write((byte[])files.get(uri.getLastPathSegment())[1]);
					}
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
			} catch (Exception error) {
				// Any failure, including an unregistered name on a read whose lookup yields null,
				// is thrown as IllegalStateException.
				throw new IllegalStateException(error);
			}
		}
		/**
		 * No metadata is offered, so the app sees a null cursor for these documents.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
	}
}

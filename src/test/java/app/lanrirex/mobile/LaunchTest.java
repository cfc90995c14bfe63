/*
 * Uses Robolectric to check what launching the activity does. The WebView loads the page from the
 * asset origin. Its files are served with matching MIME types, and paths outside that set get 403.
 * The status bar and WebView take the colours of the saved theme. The page script calls only
 * bridge methods marked @JavascriptInterface, and it assigns a fixed list of window callbacks.
 */
package app.lanrirex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class LaunchTest extends AppTest {
	@Test public void launchServesThePageAndColoursTheSavedTheme() throws Exception {
		// The snapshot is committed before start, so the first colouring already uses the pencil
		// theme.
		prefs().edit()
			.putString("snapshot", snapshot("pencil")).commit();
		start(null);
		assertEquals("https://appassets.androidplatform.net/index.html",
			shadowOf(web).getLastLoadedUrl());
		WebResourceResponse page = get("/index.html", null);
		assertEquals("text/html", page.getMimeType());
		assertTrue(new String(read(page.getData()), StandardCharsets.UTF_8).contains("app/main.js"));
		assertEquals("application/javascript", get("/app/main.js", null).getMimeType());
		assertEquals("text/css", get("/app/main.css", null).getMimeType());
		// Paths outside the served set are refused. The second case climbs out of app/ and ends in
		// .js, yet still gets 403, so a script suffix alone does not admit a file.
		assertEquals(403, get("/secret.html", null).getStatusCode());
		assertEquals(403, get("/app/../index.html.js", null).getStatusCode());
		assertEquals(NativeAppearance.chrome("pencil", false),
			activity.getWindow().getStatusBarColor());
		assertEquals(NativeAppearance.canvas("pencil", false), shadowOf(web).getBackgroundColor());
	}

	@Test public void pageCallsOnlyTheBridgeAndDefinesEveryNativeCallback() throws Exception {
		start(null);
		String script = new String(read(get("/app/main.js", null).getData()), StandardCharsets.UTF_8);
		Set<String> bridge = new HashSet<>();
		for (Method method : MainActivity.DeviceBridge.class.getMethods())
			if (method.isAnnotationPresent(JavascriptInterface.class)) bridge.add(method.getName());
		// Each device.name( call found in the script must match a method carrying
		// @JavascriptInterface. Requiring more than 15 matches stops the check passing when the
		// pattern matches nothing.
		Matcher call = Pattern.compile("device\\.(\\w+)\\(").matcher(script);
		int calls = 0;
		for (; call.find(); calls++) assertTrue(call.group(1), bridge.contains(call.group(1)));
		assertTrue(calls > 15);
		for (String name : new String[] { "lanrirexBack", "lanrirexFlush", "flonoteNativeDrag",
			"flonoteNativeStatus", "flonoteRefreshInbox", "flonoteReceiveMedia",
			"flonoteImportPackage", "onLanrirexExportResult" })
			assertTrue(name, script.contains("window." + name + " = "));
	}
}

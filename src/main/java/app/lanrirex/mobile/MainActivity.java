/*
 * Hosts a single-page web app in a WebView and connects it to the device. Pages load only from one
 * fixed virtual HTTPS host, and every other request gets an empty 403. Page code reaches native
 * features through DeviceBridge: snapshot storage in SharedPreferences, pickers, export, bundles,
 * sharing and printing. Shared intents, native drag-and-drop and floating-picker results are
 * ingested on worker threads into the inbox. Each picker returns through onActivityResult, keyed
 * by request code. Results go back to the page through callback, which runs a named window
 * function on the UI thread.
 */
package app.lanrirex.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintManager;
import android.provider.Settings;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  private static final String ORIGIN = "https://appassets.androidplatform.net/";
  /**
   * These request codes tell onActivityResult which picker returned, so each of the six must stay
   * distinct.
   */
  private static final int IMPORT_REQUEST = 42;
  private static final int MEDIA_REQUEST = 41;
  private static final int EXPORT_REQUEST = 40;
  private static final int BUNDLE_REQUEST = 43;
  private static final int FILE_REQUEST = 44;
  /**
   * Package-visible so other code in the package can build launch intents with it. The action is
   * honoured on a fresh launch in onCreate and on every onNewIntent.
   */
  static final String ACTION_PICK_FLOATING_MEDIA =
      "app.lanrirex.mobile.PICK_FLOATING_MEDIA";
  private static final int FLOATING_MEDIA_REQUEST = 45;
  private MediaStore media;
  private SharedPreferences storage;
  private FrameLayout container;
  private WebView web;
  /**
   * Holds at most one pending file-chooser callback from the page. A replaced or abandoned
   * callback is answered with null so the page's file input is not left waiting.
   */
  private ValueCallback<Uri[]> fileCallback;
  /**
   * Markdown body waiting for the create-document result. It is mirrored under "pendingExport" in
   * preferences so it survives process death while the picker is open, and onCreate reads it back.
   */
  private String pendingExport;
  /**
   * Archive in cache/shares waiting for a save location. Only its name goes into the instance
   * state.
   */
  private File pendingBundle;
  /**
   * True from a DRAG_STARTED whose clip offers text, a URI list, an image or a video until the
   * matching DRAG_ENDED.
   */
  private boolean nativeDragActive;
  /**
   * Volatile because saveState writes it on the bridge thread while updateAppearance reads it on
   * the UI thread.
   */
  private volatile String persistedArtTheme = "watercolor";
  /**
   * Tracks the one floating media pick that may be in flight. onCreate replaces it with the saved
   * state after recreation.
   */
  private FloatingMediaIntake<JSONArray> floatingMedia =
      new FloatingMediaIntake<>();

  @SuppressWarnings("deprecation")
  @Override public void onCreate(Bundle state) {
    // Storage must be opened first, because savedArtTheme and the pendingExport read below both
    // depend on it.
    super.onCreate(state); storage = getSharedPreferences("lanrirex-state", MODE_PRIVATE);
    persistedArtTheme = savedArtTheme();
    media = new MediaStore(this);
    if (state != null) {
      String name = state.getString("pendingBundle");
      // The pattern allows only hex digits and hyphens after the prefix, so a restored name cannot
      // contain a slash. A name like "../x.zip" fails, and the path always stays directly inside
      // cache/shares.
      if (name != null && name.matches("Flonote-[a-f0-9-]+\\.zip")) {
        File file = new File(new File(getCacheDir(), "shares"), name);
        if (file.isFile()) pendingBundle = file;
      }
      floatingMedia = new FloatingMediaIntake<>(
          state.getBoolean("floatingPickerPending"),
          state.getString("floatingRequestId"));
    }
    // receive works on a worker thread, and its page callbacks are posted to the UI thread. They
    // therefore run after onCreate returns, by which time web exists. A restored activity skips it:
    // after process death the restored intent still carries the share that was already received.
    if (state == null) receive(getIntent());
    pendingExport = storage.getString("pendingExport", null);
    container = new FrameLayout(this);
    // On API 30 and later the app draws edge to edge and pads the container itself. The bottom
    // padding is the larger of the bar inset and the keyboard inset, so a 48 px bar with an 800 px
    // keyboard gives 800. Returning CONSUMED keeps the insets from reaching the WebView again.
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      container.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout());
        int keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
        view.setPadding(bars.left, bars.top, bars.right,
            Math.max(bars.bottom, keyboard));
        return WindowInsets.CONSUMED;
      });
    } else container.setFitsSystemWindows(true);
    web = new WebView(this);
    web.setOnDragListener((view, event) -> nativeDrag(event));
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // The WebView gets no file or content-scheme access, and pages cannot open new windows. All
    // content must come through shouldInterceptRequest.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    web.addJavascriptInterface(new DeviceBridge(), "LanrirexDevice");
    web.setWebChromeClient(new WebChromeClient() {
      // Any earlier callback is answered with null before the new one is stored. If the picker
      // cannot start, the stored callback is cleared and false is returned.
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams params) {
        if (fileCallback != null) fileCallback.onReceiveValue(null); fileCallback = cb;
        try { startActivityForResult(mediaIntent(), FILE_REQUEST); return true; }
        catch (Exception exception) { fileCallback = null; return false; }
      }
    });
    web.setWebViewClient(new WebViewClient() {
      // Every navigation is refused, so the page stays on the document loaded at startup.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
      // After each load the page is told to re-read the inbox, which picks up items ingested
      // before the page was ready.
      @Override public void onPageFinished(WebView view, String url) { refreshInbox(); }
      // Only the asset host is served. Any other scheme or host, or an unmatched path, falls
      // through to the empty 403 response.
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        Uri uri = r.getUrl(); String path = uri.getPath();
        if ("https".equals(uri.getScheme()) && "appassets.androidplatform.net".equals(uri.getHost()) && path != null) {
          // The leading slash is dropped, so "/media/a.jpg" becomes "media/a.jpg" and
          // media.response receives "a.jpg". The Range header is passed along as well, or null
          // when the request has none.
          String rel = path.substring(1);
          if (rel.startsWith("media/")) try {
            return media.response(rel.substring(6), r.getRequestHeaders().get("Range"));
          } catch (Exception ignored) {}
          // Accepts one file directly under app/ with a name of letters, digits, underscore or
          // hyphen, ending in .js or .css. "app/main.css" passes, while "app/x/y.js" and
          // "app/../y.js" do not.
          if (rel.matches("app/[A-Za-z0-9_-]+\\.(js|css)")) try {
            return new WebResourceResponse(rel.endsWith(".css") ? "text/css" : "application/javascript", "UTF-8", getAssets().open(rel));
          } catch (Exception ignored) {}
          if (rel.equals("index.html") || rel.equals("lucide.min.js") || rel.equals("runtime.js")) try {
            return new WebResourceResponse(rel.endsWith(".html") ? "text/html" : "application/javascript", "UTF-8", getAssets().open(rel));
          } catch (Exception ignored) {}
        }
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", null, new ByteArrayInputStream(new byte[0]));
      }
    });
    container.addView(web, new FrameLayout.LayoutParams(-1, -1));
    setContentView(container);
    // Colours from the stored theme are applied before the first load, so the window matches the
    // theme while the page starts up.
    updateAppearance(); web.loadUrl(ORIGIN + "index.html");
    // Only a fresh launch opens the picker; recreation after rotation or process death
    // must not open a second one.
    if (state == null) handleFloatingPickIntent(getIntent());
  }

  /**
   * setIntent makes later getIntent calls see this intent, including after recreation.
   */
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); receive(intent); handleFloatingPickIntent(intent); }
  private void handleFloatingPickIntent(Intent intent) {
    // The action is cleared on the intent object itself, so a later recreation reads an intent
    // with no command.
    if (intent == null || !ACTION_PICK_FLOATING_MEDIA.equals(intent.getAction())) return;
    // Consume the collection command so rotation cannot launch another picker.
    intent.setAction(null);
    // begin refuses while another pick is outstanding. Each accepted pick gets a fresh random
    // request id.
    if (!floatingMedia.begin(UUID.randomUUID().toString())) {
      status("请先完成当前图片或视频选择");
      return;
    }
    try {
      startActivityForResult(mediaIntent(), FLOATING_MEDIA_REQUEST);
    } catch (Exception exception) {
      // No result will arrive for a picker that failed to start, so the pending pick is claimed as
      // unsuccessful to release it.
      floatingMedia.claim(false);
      status("无法打开图片或视频选择器，请稍后重试");
      Toast.makeText(this, "无法打开选择器，请在应用内重试",
          Toast.LENGTH_LONG).show();
    }
  }
  @Override protected void onSaveInstanceState(Bundle state) {
    // Only the bare file name is stored, and onCreate checks it against the name pattern before
    // trusting it.
    if (pendingBundle != null) state.putString("pendingBundle", pendingBundle.getName());
    state.putBoolean("floatingPickerPending", floatingMedia.pending());
    state.putString("floatingRequestId", floatingMedia.requestId());
    super.onSaveInstanceState(state);
  }
  @Override protected void onResume() { super.onResume(); if (web != null) refreshInbox(); }
  /**
   * Asks the page to flush its state before pausing. evaluateJavascript does not wait, so the
   * flush may finish after onPause returns.
   */
  @Override protected void onPause() { web.evaluateJavascript("window.lanrirexFlush && window.lanrirexFlush()", null); super.onPause(); }
  /**
   * The pending chooser callback is answered with null and the bridge is detached before the
   * WebView is destroyed.
   */
  @Override protected void onDestroy() { if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; } web.removeJavascriptInterface("LanrirexDevice"); web.destroy(); super.onDestroy(); }
  /**
   * The page decides whether back is handled. Only the literal result "true" keeps the activity
   * open; anything else, including a page without the handler, finishes it.
   */
  @Override public void onBackPressed() { web.evaluateJavascript("Boolean(window.lanrirexBack && window.lanrirexBack())", value -> { if (!"true".equals(value)) finish(); }); }
  @Override public void onConfigurationChanged(Configuration configuration) { super.onConfigurationChanged(configuration); updateAppearance(); }

  /**
   * Bridge methods run on a WebView background thread, not the UI thread. Any method that touches
   * views or starts activities posts that work with runOnUiThread and returns at once.
   */
  public final class DeviceBridge {
    @JavascriptInterface public boolean ackInbox(String id) { return Inbox.ack(MainActivity.this, id); }
    @JavascriptInterface public String getInbox() { return Inbox.get(MainActivity.this); }

    @JavascriptInterface public String loadState() { return storage.getString("snapshot", ""); }
    /**
     * Input longer than 10,485,760 chars is rejected. The text must parse and contain
     * privateContent.data with notes and stacks arrays, or false is returned and nothing is
     * stored. commit is synchronous, so the result reflects the write, and the theme is refreshed
     * only after a successful write.
     */
    @JavascriptInterface public boolean saveState(String json) {
      if (json == null || json.length() > 10_485_760) return false;
      try {
        JSONObject snapshot = new JSONObject(json);
        JSONObject data = snapshot.getJSONObject("privateContent")
            .getJSONObject("data");
        data.getJSONArray("notes"); data.getJSONArray("stacks");
        boolean saved = storage.edit().putString("snapshot", json).commit();
        if (saved) {
          persistedArtTheme = artTheme(snapshot);
          runOnUiThread(MainActivity.this::updateAppearance);
        }
        return saved;
      } catch (Exception exception) { return false; }
    }
    @JavascriptInterface public void reportStorageError() {
      runOnUiThread(() -> Toast.makeText(MainActivity.this,
          "本地保存失败，请及时导出重要记录。", Toast.LENGTH_LONG).show());
    }

    /**
     * Reports enabled only when the service flag is set and overlay permission is still granted.
     */
    @JavascriptInterface public boolean quickCaptureEnabled() { return QuickCaptureService.active && Settings.canDrawOverlays(MainActivity.this); }
    /**
     * Returns true before the posted work runs. Without overlay permission it opens the permission
     * screen and changes nothing; otherwise it flips the stored flag and starts or stops the
     * service to match.
     */
    @JavascriptInterface public boolean configureQuickCapture() {
      runOnUiThread(() -> {
        if (!Settings.canDrawOverlays(MainActivity.this)) {
          startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
              Uri.parse("package:" + getPackageName())));
          status("授权后请再次点击开启悬浮记录");
          return;
        }
        boolean enable = !QuickCaptureService.active;
        // The preference is committed synchronously before the service is started or stopped.
        storage.edit().putBoolean("quickCapture", enable)
            .commit();
        Intent service = new Intent(MainActivity.this, QuickCaptureService.class);
        if (enable) startService(service); else stopService(service);
        status(enable ? "悬浮记录已开启" : "悬浮记录已关闭");
      });
      return true;
    }

    @JavascriptInterface public boolean pickMedia() {
      runOnUiThread(() -> {
        try { startActivityForResult(mediaIntent(), MEDIA_REQUEST); }
        catch (Exception exception) { status("无法打开媒体选择器"); }
      });
      return true;
    }

    @JavascriptInterface public String saveEditedImage(String stored, String edits) {
      // OutOfMemoryError is caught as well, and an empty string tells the page the edit failed.
      try { return media.saveEditedImage(stored, edits).toString(); }
      catch (Exception | OutOfMemoryError exception) { return ""; }
    }

    @JavascriptInterface public boolean importPackage() {
      runOnUiThread(() -> {
        try {
          Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
              .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"application/zip", "application/json"});
          startActivityForResult(intent, IMPORT_REQUEST);
        } catch (Exception exception) { status("无法打开导入窗口"); }
      }); return true;
    }

    @JavascriptInterface public boolean saveExport(String body) {
      // The body is committed to preferences before the picker opens, so it survives a process
      // kill while the picker is showing. If the picker cannot start, both copies are cleared and
      // the page receives "failed".
      if (body == null || body.length() > 10_485_760) return false;
      if (!storage.edit().putString("pendingExport", body).commit()) return false;
      runOnUiThread(() -> {
        pendingExport = body;
        try {
          Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/markdown")
              .putExtra(Intent.EXTRA_TITLE, "Flonote-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".md");
          startActivityForResult(intent, EXPORT_REQUEST);
        } catch (Exception exception) { pendingExport = null; storage.edit().remove("pendingExport").apply(); exportResult("failed"); }
      }); return true;
    }

    @JavascriptInterface public boolean saveBundle(String id) { return bundle(id, false); }
    @JavascriptInterface public boolean shareBundle(String id) { return bundle(id, true); }
    @JavascriptInterface public boolean copyText(String text) {
      try { ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Flonote 灵感包", text)); return true; }
      catch (Exception exception) { return false; }
    }
    @JavascriptInterface public boolean shareText(String text) {
      if (text == null || text.length() > 10_485_760) return false;
      runOnUiThread(() -> {
        try {
          startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
              .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
              "分享文字"));
        } catch (Exception exception) { status("无法打开分享窗口"); }
      });
      return true;
    }
    @JavascriptInterface public boolean printPage() {
      runOnUiThread(() -> {
        try {
          ((PrintManager) getSystemService(PRINT_SERVICE))
              .print("Flonote", web.createPrintDocumentAdapter("Flonote"), null);
        } catch (Exception exception) { status("无法打开打印窗口"); }
      });
      return true;
    }

    /**
     * The id is validated synchronously, so a bad id returns false at once. Building the archive
     * runs on its own thread, and the window is then opened on the UI thread.
     */
    private boolean bundle(String id, boolean share) {
      try { media.validate(id); } catch (Exception exception) { return false; }
      new Thread(() -> {
        try {
          File archive = media.bundle(id);
          runOnUiThread(() -> {
            try {
              if (share) {
                // The share URI is built from the archive name under the bundles authority. The
                // ClipData copy of the URI lets FLAG_GRANT_READ_URI_PERMISSION apply to the chosen
                // target.
                Uri uri = Uri.parse("content://app.lanrirex.mobile.bundles/" + archive.getName());
                Intent intent = new Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setClipData(ClipData.newRawUri("Flonote", uri));
                startActivity(Intent.createChooser(intent, "分享灵感包"));
                status("已打开分享窗口");
              } else {
                // Only one save may be pending; the new archive is discarded otherwise.
                if (pendingBundle != null) { archive.delete(); status("请先完成上一次保存"); return; }
                pendingBundle = archive;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                    .putExtra(Intent.EXTRA_TITLE, "Flonote.zip");
                startActivityForResult(intent, BUNDLE_REQUEST);
              }
            } catch (Exception exception) { status("打开窗口失败"); }
          });
        } catch (Exception exception) { status("打包失败：部分附件不可用或超出大小限制"); }
      }, "flonote-bundle").start(); return true;
    }
  }

  /**
   * Shared by the file-chooser, page and floating pickers. It allows several images or videos at
   * once.
   */
  private Intent mediaIntent() {
    return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"})
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
  }

  /**
   * Drags started inside this app carry local state and are left to the WebView. Only external
   * drags are handled here, and the page is told "true" or "false" as the drag enters, leaves or
   * ends.
   */
  private boolean nativeDrag(DragEvent event) {
    if (event.getLocalState() != null) return false;
    switch (event.getAction()) {
      // The return value from DRAG_STARTED decides whether this view keeps receiving events for
      // the drag, so the other cases simply repeat the flag.
      case DragEvent.ACTION_DRAG_STARTED:
        ClipDescription description = event.getClipDescription();
        nativeDragActive = description != null && (description.hasMimeType("text/plain")
            || description.hasMimeType("text/uri-list") || description.hasMimeType("image/*")
            || description.hasMimeType("video/*"));
        if (nativeDragActive) callback("flonoteNativeDrag", "true");
        return nativeDragActive;
      case DragEvent.ACTION_DRAG_LOCATION:
        return nativeDragActive;
      case DragEvent.ACTION_DROP:
        // The page is told the drag is over before the drop is processed, whether or not it is
        // accepted.
        callback("flonoteNativeDrag", "false");
        return nativeDragActive && receiveDrop(event);
      case DragEvent.ACTION_DRAG_ENTERED:
        if (nativeDragActive) callback("flonoteNativeDrag", "true");
        return nativeDragActive;
      case DragEvent.ACTION_DRAG_EXITED:
        if (nativeDragActive) callback("flonoteNativeDrag", "false");
        return nativeDragActive;
      case DragEvent.ACTION_DRAG_ENDED:
        // The flag is cleared here, and "false" is sent only if this drag had been accepted.
        boolean active = nativeDragActive;
        nativeDragActive = false;
        if (active) callback("flonoteNativeDrag", "false");
        return active;
      default:
        return false;
    }
  }

  /**
   * Accepts 1 to 20 items. Each item must be a content URI covered by the drag permissions, an
   * http or https link, or non-empty text. An item that is an intent, uses another scheme, or has
   * neither a URI nor text rejects the whole drop.
   */
  private boolean receiveDrop(DragEvent event) {
    ClipData clip = event.getClipData();
    if (clip == null || clip.getItemCount() < 1 || clip.getItemCount() > 20) return false;
    DragAndDropPermissions permissions;
    try { permissions = requestDragAndDropPermissions(event); } catch (Exception failed) { return false; }
    // Once the worker thread has started it releases the permissions; every other path releases them here.
    boolean handedOff = false;
    try {
      List<Uri> uris = new ArrayList<>(); StringBuilder text = new StringBuilder();
      for (int i = 0; i < clip.getItemCount(); i++) {
        ClipData.Item item = clip.getItemAt(i);
        if (item.getIntent() != null) return false;
        Uri uri = item.getUri();
        if (uri != null) {
          if ("content".equals(uri.getScheme())) {
            if (permissions == null) return false;
            // The extension result is unused. An exception from this call reaches the outer catch,
            // and the drop is rejected.
            String mime = getContentResolver().getType(uri); MediaStore.extension(mime == null ? "" : mime);
            uris.add(uri);
          } else if ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) {
            // Links are stored as text lines, so two dropped links become "a\nb".
            if (text.length() > 0) text.append("\n"); text.append(uri.toString());
          } else return false;
        }
        CharSequence value = item.getText();
        if (value != null && value.length() > 0) {
          if (text.length() > 0) text.append("\n");
          // Each text item is capped at 1,048,576 chars, and the check after it applies the same
          // cap to the combined text.
          if (value.length() > 1_048_576) return false;
          text.append(value);
        }
        if (text.length() > 1_048_576) return false;
        if (uri == null && (value == null || value.length() == 0)) return false;
      }
      if (uris.isEmpty() && text.toString().trim().isEmpty()) return false;
      // If ingesting or saving to the inbox fails, files already ingested are deleted so none are
      // left without an inbox entry. The permissions are released only after the content has been
      // read.
      new Thread(() -> {
        JSONArray attachments = null; boolean saved = false;
        try {
          attachments = media.ingestMany(uris);
          if (!Inbox.add(this, text.toString(), attachments)) throw new IOException("Inbox save failed");
          saved = true; refreshInbox(); status("已接收拖入内容，请选择收纳位置");
        } catch (Exception exception) {
          status("拖入失败：请检查来源授权、文件类型与大小后重试");
        } finally {
          if (!saved && attachments != null) for (int i = 0; i < attachments.length(); i++)
            try { media.local(attachments.getJSONObject(i).getString("name")).delete(); } catch (Exception ignored) {}
          if (permissions != null) permissions.release();
        }
      }, "flonote-drag").start(); handedOff = true; return true;
    } catch (Exception exception) {
      return false;
    } finally {
      if (!handedOff && permissions != null) permissions.release();
    }
  }

  /**
   * Handles only SEND and SEND_MULTIPLE. The intent is copied and its action cleared, so a
   * recreated activity reading getIntent does not import the same share twice.
   */
  private void receive(Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;
    Intent shared = new Intent(intent); intent.setAction(null);
    new Thread(() -> {
      JSONArray attachments = new JSONArray(); StringBuilder text = new StringBuilder();
      CharSequence value = shared.getCharSequenceExtra(Intent.EXTRA_TEXT); if (value != null) text.append(value);
      try {
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
          ArrayList<Uri> parcelled = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
          if (parcelled != null) uris.addAll(parcelled);
        } else {
          Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM); if (uri != null) uris.add(uri);
        }
        // Used when there is no EXTRA_STREAM: the URIs come from ClipData, or from the intent
        // data.
        if (uris.isEmpty()) uris.addAll(uris(shared));
        // More than 20 files fails before anything is ingested.
        if (uris.size() > 20) throw new IOException("Too many shared files");
        attachments = media.ingestMany(uris);
        if (text.length() > 1_048_576) throw new IOException("Shared text too large");
        if (!Inbox.add(this, text.toString(), attachments)) throw new IOException("Inbox save failed");
        refreshInbox();
      } catch (Exception exception) {
        for (int i = 0; i < attachments.length(); i++)
          try { media.local(attachments.getJSONObject(i).getString("name")).delete(); } catch (Exception ignored) {}
        status("接收失败，请检查文件类型与大小后重试");
      }
    }, "flonote-inbox").start();
  }

  /**
   * quote turns the message into a JavaScript string literal, so quotes or newlines in it cannot
   * break the evaluated call.
   */
  private void status(String message) { callback("flonoteNativeStatus", JSONObject.quote(message)); }
  private void refreshInbox() { callback("flonoteRefreshInbox", "null"); }

  /**
   * A missing or unparsable snapshot falls back to the default theme.
   */
  private String savedArtTheme() {
    try {
      return artTheme(new JSONObject(storage.getString("snapshot", "")));
    } catch (Exception ignored) {
      return "watercolor";
    }
  }

  /**
   * Each missing level gives "watercolor": no privateContent, no prefs or no artTheme.
   */
  private String artTheme(JSONObject snapshot) {
    JSONObject content = snapshot.optJSONObject("privateContent");
    JSONObject preferences = content == null
        ? null : content.optJSONObject("prefs");
    return preferences == null ? "watercolor"
        : preferences.optString("artTheme", "watercolor");
  }

  @SuppressWarnings("deprecation")
  private void updateAppearance() {
    boolean dark = (getResources().getConfiguration().uiMode
        & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    String theme = persistedArtTheme;
    int canvas = NativeAppearance.canvas(theme, dark);
    int chrome = NativeAppearance.chrome(theme, dark);
    container.setBackgroundColor(chrome);
    web.setBackgroundColor(canvas);
    getWindow().setStatusBarColor(chrome);
    getWindow().setNavigationBarColor(chrome);
    int lightBars = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    getWindow().getDecorView().setSystemUiVisibility(dark ? 0 : lightBars);
  }

  /**
   * The evaluated code is "window.f && window.f(value)", so a missing page function does nothing.
   * value must already be a valid JavaScript expression: a quoted string, "null", "true"/"false"
   * or JSON. Calls made after the activity starts finishing are dropped.
   */
  private void callback(String name, Object value) {
    runOnUiThread(() -> {
      if (web != null && !isFinishing() && !isDestroyed())
        web.evaluateJavascript("window." + name + " && window." + name + "(" + value.toString() + ")", null);
    });
  }

  /**
   * The state is placed inside single quotes and is always one of saved, cancelled or failed.
   * Every call site runs on the UI thread.
   */
  private void exportResult(String state) { web.evaluateJavascript("window.onLanrirexExportResult && window.onLanrirexExportResult('" + state + "')", null); }
  /**
   * ClipData wins over getData when both are set, so a three-item multi-select yields three URIs.
   * A null intent yields an empty list.
   */
  private List<Uri> uris(Intent intent) {
    List<Uri> values = new ArrayList<>();
    if (intent != null) {
      if (intent.getClipData() != null) for (int i = 0; i < intent.getClipData().getItemCount(); i++) values.add(intent.getClipData().getItemAt(i).getUri()); else if (intent.getData() != null) values.add(intent.getData());
    }
    return values;
  }

  @Override protected void onActivityResult(int request, int result, Intent intent) {
    super.onActivityResult(request, result, intent);
    if (request == FLOATING_MEDIA_REQUEST) {
      // The pick is claimed before anything else, with success only when the result is OK and data
      // is present. A null token means there is nothing to act on.
      FloatingMediaIntake.Token token = floatingMedia.claim(
          result == RESULT_OK && intent != null);
      if (token == null) return;
      if (result != RESULT_OK || intent == null) {
        status("已取消选择，浮窗文字草稿仍在");
        Toast.makeText(this, "已取消选择，浮窗文字草稿仍在",
            Toast.LENGTH_SHORT).show();
        return;
      }
      List<Uri> selected = uris(intent);
      // Ingesting and saving run on a worker thread. The Port supplies ingest, cleanup of ingested
      // files, the inbox save and the discard. Outcomes other than the four handled here give no
      // feedback.
      new Thread(() -> {
        FloatingMediaIntake.Outcome outcome =
            floatingMedia.process(token,
                new FloatingMediaIntake.Port<JSONArray>() {
                  @Override public JSONArray ingest() throws Exception {
                    // An empty selection counts as a failure, so process takes its failure path.
                    if (selected.isEmpty()) throw new IOException("No selected media");
                    return media.ingestMany(selected);
                  }
                  @Override public void cleanup(JSONArray value) {
                    for (int index = 0; index < value.length(); index++)
                      try {
                        media.local(value.getJSONObject(index).getString("name")).delete();
                      } catch (Exception ignored) {}
                  }
                  @Override public FloatingMediaIntake.SaveResult save(
                      String id, JSONArray values) {
                    return Inbox.addMedia(MainActivity.this, id, values);
                  }
                  @Override public boolean discard(String id) {
                    return Inbox.discardMedia(MainActivity.this, id);
                  }
                });
        Runnable feedback;
        if (outcome == FloatingMediaIntake.Outcome.SAVED) {
          refreshInbox(); status("图片或视频已存入收件箱；浮窗文字草稿仍在");
          feedback = () -> Toast.makeText(MainActivity.this,
              "媒体已存入收件箱，文字草稿仍在", Toast.LENGTH_LONG).show();
        } else if (outcome == FloatingMediaIntake.Outcome.ALREADY_SAVED) {
          status("这次选择已存入收件箱；未重复添加媒体");
          feedback = () -> Toast.makeText(MainActivity.this,
              "这次选择已保存，未重复添加", Toast.LENGTH_SHORT).show();
        } else if (outcome == FloatingMediaIntake.Outcome.FAILED_RETAINED) {
          status("存储异常，媒体文件暂留，请重启应用并检查收件箱");
          feedback = () -> Toast.makeText(MainActivity.this,
              "存储异常，请重启应用并检查收件箱", Toast.LENGTH_LONG).show();
        } else if (outcome == FloatingMediaIntake.Outcome.FAILED_CLEANED) {
          status("媒体保存失败，请检查格式、数量与大小后重新选择");
          feedback = () -> Toast.makeText(MainActivity.this,
              "媒体保存失败，请检查格式、数量与大小后重试", Toast.LENGTH_LONG).show();
        } else return;
        runOnUiThread(feedback);
      }, "flonote-floating-media").start();
      return;
    }
    if (request == FILE_REQUEST) {
      // On cancel the page's callback gets null, which resets the file input. On success it gets
      // every selected URI.
      if (fileCallback != null) { fileCallback.onReceiveValue(result == RESULT_OK ? uris(intent).toArray(new Uri[0]) : null); fileCallback = null; }
      return;
    }
    if (request == MEDIA_REQUEST || request == IMPORT_REQUEST) {
      if (result != RESULT_OK || intent == null) { status("已取消选择"); return; }
      new Thread(() -> {
        // An import reads only the single data URI, while a media pick ingests every selected URI.
        // Each result is passed to the page as a JavaScript value.
        try { if (request == IMPORT_REQUEST) { callback("flonoteImportPackage", media.importFile(intent.getData())); status("灵感包已读取"); } else callback("flonoteReceiveMedia", media.ingestMany(uris(intent))); }
        catch (Exception exception) { status("读取失败：请选择有效灵感包或支持的图片、视频，单文件不超过64MB"); }
      }, "flonote-import").start(); return;
    }
    if (request == BUNDLE_REQUEST) {
      // pendingBundle is cleared before the result is checked, so a new save can be queued at
      // once. The cache archive is deleted on every path.
      File file = pendingBundle; pendingBundle = null;
      if (result == RESULT_OK && intent != null && intent.getData() != null && file != null) {
        new Thread(() -> {
          // Mode "wt" truncates the target, so overwriting a longer existing file leaves no stale
          // tail. The copy is given a fixed byte cap.
          try (InputStream in = new FileInputStream(file); OutputStream out = getContentResolver().openOutputStream(intent.getData(), "wt")) {
            if (out == null) throw new IOException();
            MediaStore.copy(in, out, 278921216L); status("灵感包已保存");
          }
          catch (Exception exception) { status("保存失败"); }
          finally { file.delete(); }
        }, "flonote-save").start();
      } else { if (file != null) file.delete(); status("已取消保存"); } return;
    }
    if (request != EXPORT_REQUEST) return;
    // Both the field and the stored copy are cleared before the result is checked, so an export
    // body is never written twice.
    String body = pendingExport; pendingExport = null; storage.edit().remove("pendingExport").apply();
    if (result != RESULT_OK || intent == null || intent.getData() == null) { exportResult("cancelled"); return; }
    // Reached when no body was held in memory or restored from preferences.
    if (body == null) { exportResult("failed"); return; }
    Uri uri = intent.getData();
    new Thread(() -> {
      // The body is written as UTF-8 off the UI thread, and the result is reported back on the UI
      // thread.
      try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
        if (out == null) throw new IOException();
        out.write(body.getBytes(StandardCharsets.UTF_8)); out.flush(); runOnUiThread(() -> exportResult("saved"));
      } catch (Exception exception) { runOnUiThread(() -> exportResult("failed")); }
    }, "lanrirex-export").start();
  }
}

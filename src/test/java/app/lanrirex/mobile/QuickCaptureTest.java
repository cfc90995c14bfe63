/*
 * Tests the floating quick-capture service through its overlay windows. It covers the bubble's
 * docking, dragging and taps, and the panel's stored draft, paste, save and close buttons. It also
 * covers text dropped on the bubble and media picking handed to the main activity. Windows are
 * read from the shadow window manager: the bubble is the last one added by a fresh start, and the
 * panel is the second window. Touches are synthetic MotionEvents, and the main looper is idled so
 * the single-tap timeout can fire.
 */
package app.lanrirex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class QuickCaptureTest extends AppTest {
	/**
	 * Kept so bubble() can destroy the previous instance before starting another, which lets a
	 * test check what a new start restores from preferences.
	 */
	ServiceController<QuickCaptureService> service;

	List<View> windows() {
		return ((ShadowWindowManagerImpl)Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE)))
			.getViews();
	}

	/** Starts the service with overlay permission and gives its bubble. */
	View bubble() {
		ShadowSettings.setCanDrawOverlays(true);
		if (service != null) service.destroy();
		service = Robolectric.buildService(QuickCaptureService.class).create().startCommand(0, 1);
		return windows().get(windows().size() - 1);
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, and meta state is zero.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN, 0, 0);
		touch(view, MotionEvent.ACTION_UP, 0, 0);
	}

	static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Taps the bubble once and waits out the double-tap timeout: the panel. */
	ViewGroup panel(View bubble) {
		tap(bubble);
		// Idling one millisecond past the double-tap timeout lets the single tap settle and open
		// the panel, which is checked as the second window.
		idle(ViewConfiguration.getDoubleTapTimeout() + 1);
		assertEquals(2, windows().size());
		return (ViewGroup)windows().get(1);
	}

	/** The first view under the panel that shows the text, or for null the text field. */
	static TextView find(View view, String text) {
		// For null, this matches the first EditText. Otherwise it compares the shown text exactly,
		// searching depth first in child order.
		if (view instanceof TextView && (text == null ? view instanceof EditText
			: text.equals(((TextView)view).getText().toString()))) return (TextView)view;
		if (view instanceof ViewGroup)
			for (int index = 0; index < ((ViewGroup)view).getChildCount(); index++) {
				TextView found = find(((ViewGroup)view).getChildAt(index), text);
				if (found != null) return found;
			}
		return null;
	}

	static String status(ViewGroup panel) {
		// Depends on the status line being the panel's third child.
		return ((TextView)panel.getChildAt(2)).getText().toString();
	}

	@Test public void bubbleDocksMovesAndOpensPanelOrApp() {
		View bubble = bubble();
		WindowManager.LayoutParams position = (WindowManager.LayoutParams)bubble.getLayoutParams();
		int width = app.getResources().getDisplayMetrics().widthPixels;
		float density = app.getResources().getDisplayMetrics().density;
		// The bubble starts on the right, at the screen width less 28dp.
		assertEquals(width - Math.round(28 * density), position.x);
		touch(bubble, MotionEvent.ACTION_DOWN, 0, 0);
		// Dragging left by the whole width and down 100 pixels docks the bubble left. Its x
		// becomes -28dp, its y becomes 180dp plus 100, and quickCaptureRight is saved as false.
		touch(bubble, MotionEvent.ACTION_MOVE, -width, 100);
		touch(bubble, MotionEvent.ACTION_UP, -width, 100);
		int y = position.y;
		assertEquals(Math.round(180 * density) + 100, y);
		assertEquals(-Math.round(28 * density), position.x);
		assertFalse(prefs().getBoolean("quickCaptureRight", true));

		// A restarted service restores both the left dock and the dragged height.
		position = (WindowManager.LayoutParams)bubble().getLayoutParams();
		assertEquals(-Math.round(28 * density), position.x);
		assertEquals(y, position.y);

		// Two quick taps open the main activity instead of the panel. After idling, only the
		// bubble remains, and a later single tap still opens the panel.
		tap(windows().get(0));
		tap(windows().get(0));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		idle(1000);
		assertEquals(1, windows().size());
		panel(windows().get(0));
	}

	@Test public void panelKeepsDraftPastesSavesAndCloses() throws Exception {
		ViewGroup panel = panel(bubble());
		// Typing alone stores the draft, so the next service start shows it again.
		find(panel, null).setText("想法");
		assertEquals("想法", prefs().getString("quickCaptureDraft", null));

		panel = panel(bubble());
		EditText input = (EditText)find(panel, null);
		assertEquals("想法", input.getText().toString());
		// With an empty clipboard the paste only reports a status. Once text is copied, it is
		// joined to the draft on a new line, as the saved '想法\n复制的' shows.
		find(panel, "粘贴文字").performClick();
		assertEquals("剪贴板没有可粘贴的文字", status(panel));
		((ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE))
			.setPrimaryClip(ClipData.newPlainText("", "复制的"));
		find(panel, "粘贴文字").performClick();
		assertEquals("文字已粘贴到草稿", status(panel));
		// Saving closes the panel, adds the text to the inbox and clears the stored draft.
		find(panel, "✓ 保存").performClick();
		assertEquals(1, windows().size());
		JSONObject item = inbox().getJSONObject(0);
		assertEquals("想法\n复制的", item.getString("text"));
		assertEquals("", prefs().getString("quickCaptureDraft", ""));

		panel = panel(bubble());
		assertEquals("", find(panel, null).getText().toString());
		// An empty draft is not saved: the panel stays open with a prompt, and the inbox keeps one
		// item.
		find(panel, "✓ 保存").performClick();
		assertEquals("先记下一点内容", status(panel));
		assertEquals(1, inbox().length());
		// Collapsing only hides the panel and leaves the bubble. Closing turns quickCapture off
		// and stops the service itself.
		find(panel, "收起").performClick();
		assertEquals(1, windows().size());
		find(panel(windows().get(0)), "关闭悬浮窗").performClick();
		assertFalse(prefs().getBoolean("quickCapture", true));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test public void textDroppedOnBubbleIsSavedAndUrisAreRefused() throws Exception {
		View bubble = bubble();
		ClipDescription text = new ClipDescription("", new String[] { "text/plain" });
		// The bubble has to accept the drag start for text, or Android would not deliver the drop
		// to it.
		assertTrue(bubble.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, text, null, false)));
		assertTrue(bubble.dispatchDragEvent(drag(DragEvent.ACTION_DROP, text,
			ClipData.newPlainText("", "拖来的"), false)));
		assertEquals("拖来的", inbox().getJSONObject(0).getString("text"));
		// A dropped URI clip is refused, and the inbox is unchanged.
		assertFalse(bubble.dispatchDragEvent(drag(DragEvent.ACTION_DROP, text,
			ClipData.newRawUri("", Uri.parse("content://test.docs/a.png")), false)));
		assertEquals(1, inbox().length());
	}

	@Test public void mediaFromBubbleIsOnePickAtATime() throws Exception {
		// Choosing media hides the panel and starts the main activity with the floating-pick
		// action, which opens a document picker.
		find(panel(bubble()), "图片 / 视频").performClick();
		assertEquals(1, windows().size());
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.ACTION_PICK_FLOATING_MEDIA, pick.getAction());
		start(pick);
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
		// After recreation, a second request while the first pick is open only reports a status.
		// Counting every started intent shows exactly one document picker was opened.
		recreate();
		controller.newIntent(new Intent(MainActivity.ACTION_PICK_FLOATING_MEDIA));
		assertEquals("\"请先完成当前图片或视频选择\"", argument("flonoteNativeStatus"));
		int pickers = 0;
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
			if (Intent.ACTION_OPEN_DOCUMENT.equals(started.getAction())) pickers++;
		assertEquals(1, pickers);

		scripts.clear();
		// The result arrives under the original request code, and both files go into a single
		// inbox item.
		shadowOf(activity).callOnActivityResult(picker.requestCode, Activity.RESULT_OK,
			chosen(document("a.png", "image/png", png(1, 1)), document("b.mp4", "video/mp4",
				new byte[] { 1 })));
		assertTrue(argument("flonoteNativeStatus").contains("已存入收件箱"));
		assertEquals(1, inbox().length());
		assertEquals(2, inbox().getJSONObject(0).getJSONArray("attachments").length());

		// A new request followed by a cancel reports that the text draft is kept, and it adds
		// nothing to the inbox.
		controller.newIntent(new Intent(MainActivity.ACTION_PICK_FLOATING_MEDIA));
		scripts.clear();
		shadowOf(activity).callOnActivityResult(picker.requestCode, Activity.RESULT_CANCELED, null);
		assertEquals("\"已取消选择，浮窗文字草稿仍在\"", argument("flonoteNativeStatus"));
		assertEquals(1, inbox().length());
	}
}

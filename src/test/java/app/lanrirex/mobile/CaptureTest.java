/*
 * Checks that content from other apps becomes inbox items: ACTION_SEND_MULTIPLE shares with text
 * and documents, and drags dropped on the WebView. A refused share must leave a failure status, an
 * empty inbox and no copied media, and a refused drop must leave nothing stored. Documents come
 * from the test provider through document().
 */
package app.lanrirex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.net.Uri;
import android.view.DragEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CaptureTest extends AppTest {
	static Intent share(String type, String text, Uri... uris) {
		// Text is added only when given; every URI goes into EXTRA_STREAM in order.
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType(type);
		if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
		ArrayList<Uri> streams = new ArrayList<>();
		for (Uri uri : uris) streams.add(uri);
		return intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
	}

	@Test public void sharedTextAndMediaBecomeOneInboxItemUntilAcknowledged() throws Exception {
		start(share("*/*", "看这个", document("a.jpg", "image/jpeg", new byte[] { 1 }),
			document("b.webm", "video/webm", new byte[] { 2 })));
		script("flonoteRefreshInbox");
		// Copying runs on a worker thread, so the test waits until the inbox JSON is longer than
		// "[]".
		await(() -> bridge.getInbox().length() > 2);
		JSONArray items = new JSONArray(bridge.getInbox());
		assertEquals(1, items.length());
		JSONObject item = items.getJSONObject(0);
		assertEquals("看这个", item.getString("text"));
		assertEquals(2, item.getJSONArray("attachments").length());
		assertEquals("image/jpeg", item.getJSONArray("attachments").getJSONObject(0).getString("type"));
		// The item is acknowledged after recreation, so it must survive in the preferences, not in
		// the activity.
		recreate();
		assertTrue(bridge.ackInbox(item.getString("id")));
		assertEquals("[]", bridge.getInbox());
		// A second ack of the same id finds nothing and returns false.
		assertFalse(bridge.ackInbox(item.getString("id")));
	}

	@Test public void unsupportedOrTooManySharedFilesGiveTheFailureStatus() throws Exception {
		// One text/plain file among the shares makes the whole share fail.
		start(share("*/*", "x", document("a.jpg", "image/jpeg", new byte[] { 1 }),
			document("n.txt", "text/plain", new byte[] { 1 })));
		assertTrue(argument("flonoteNativeStatus").contains("接收失败"));
		// 21 documents are refused as a whole.
		Uri[] many = new Uri[21];
		for (int index = 0; index < many.length; index++)
			many[index] = document(index + ".png", "image/png", new byte[] { 1 });
		// argument takes the first matching script, so the first share's status is cleared away.
		scripts.clear();
		start(share("image/png", null, many));
		assertTrue(argument("flonoteNativeStatus").contains("接收失败"));
		assertEquals("[]", bridge.getInbox());
		// Neither failed share leaves any copied file in the media directory.
		assertEquals(0, new java.io.File(app.getFilesDir(), "media").list().length);
	}

	@Test public void droppedTextLinksAndMediaBecomeOneInboxItem() throws Exception {
		start(null);
		ClipDescription description = new ClipDescription("drop",
			new String[] { "text/plain", "text/uri-list", "image/png" });
		// A drag that offers accepted types is taken, and the page is told a drag is under way.
		assertTrue(web.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, description, null, false)));
		assertEquals("true", argument("flonoteNativeDrag"));
		ClipData clip = new ClipData(description, new ClipData.Item("便签"));
		clip.addItem(new ClipData.Item(Uri.parse("https://example.org/a")));
		clip.addItem(new ClipData.Item(document("d.png", "image/png", new byte[] { 7 })));
		ClipData unpermitted = new ClipData(description,
			new ClipData.Item(document("e.png", "image/png", new byte[] { 8 })));
		// Without drop permissions, the drop is refused.
		assertFalse(web.dispatchDragEvent(drag(DragEvent.ACTION_DROP, description, unpermitted, false)));
		scripts.clear();
		assertTrue(web.dispatchDragEvent(drag(DragEvent.ACTION_DROP, description, clip, true)));
		assertEquals("false", argument("flonoteNativeDrag"));
		assertEquals("\"已接收拖入内容，请选择收纳位置\"", argument("flonoteNativeStatus"));
		JSONObject item = inbox().getJSONObject(0);
		// The text item and the link item are joined by a newline; the image becomes the single
		// attachment.
		assertEquals("便签\nhttps://example.org/a", item.getString("text"));
		assertEquals(1, item.getJSONArray("attachments").length());
		assertTrue(web.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, description, null, false)));
		// A drag that offers only a PDF is not taken.
		assertFalse(web.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED,
			new ClipDescription("x", new String[] { "application/pdf" }), null, false)));
	}
}

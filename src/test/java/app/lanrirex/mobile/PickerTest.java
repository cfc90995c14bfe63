/*
 * Drives the activity's system pickers. Each test starts a picker through a bridge call or a file
 * input and takes the started intent. It answers with chosen documents or a cancel, then checks
 * the JSON or status text passed to page callbacks and the files written. The helpers wait for the
 * queued picker, clear recorded scripts before each reply, and turn served media URLs back into
 * asset paths.
 */
package app.lanrirex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PickerTest extends AppTest {
	IntentForResult picker() {
		// Polls until a started-for-result intent is queued, then removes it so the next call sees
		// the next picker.
		await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	void answer(IntentForResult picker, Intent result) {
		scripts.clear();
		// A null result means cancelling: it is delivered as RESULT_CANCELED with no data.
		shadowOf(activity).receiveResult(picker.intent,
			result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
	}

	byte[] served(String url) throws Exception {
		// Cuts the origin but keeps its last character. If ORIGIN ends in '/', then ORIGIN +
		// 'x.png' becomes '/x.png' for get().
		return read(get(url.substring(MediaStore.ORIGIN.length() - 1), null).getData());
	}

	@Test public void pickedMediaIsStoredAndHandedToThePage() throws Exception {
		start(null);
		bridge.pickMedia();
		IntentForResult picker = picker();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
		answer(picker, chosen(document("a.png", "image/png", png(2, 2)),
			document("b.mp4", "video/mp4", new byte[] { 1, 2, 3 })));
		JSONArray media = new JSONArray(argument("flonoteReceiveMedia"));
		assertEquals(2, media.length());
		assertEquals("video/mp4", media.getJSONObject(1).getString("type"));
		assertArrayEquals(png(2, 2), served(media.getJSONObject(0).getString("url")));
		// A text file is not taken as media. The page gets a failure status, and the media
		// directory still holds only the two earlier files.
		bridge.pickMedia();
		answer(picker(), chosen(document("c.txt", "text/plain", new byte[] { 1 })));
		assertTrue(argument("flonoteNativeStatus").contains("读取失败"));
		assertEquals(2, new java.io.File(app.getFilesDir(), "media").list().length);
	}

	@Test public void fileInputGetsEverySelectedUriOrNull() throws Exception {
		start(null);
		List<Uri[]> answers = new ArrayList<>();
		// The chooser must return true to claim the request; answers::add records each array
		// handed back.
		assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null));
		Uri first = document("a.png", "image/png", png(1, 1));
		Uri second = document("b.png", "image/png", png(1, 1));
		answer(picker(), chosen(first, second));
		assertArrayEquals(new Uri[] { first, second }, answers.get(0));
		shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
		// A cancel hands the callback null rather than an empty array, so the second answer is
		// null.
		answer(picker(), null);
		assertEquals(2, answers.size());
		assertNull(answers.get(1));
	}

	@Test public void savedPackageIsWrittenThenImportedWithFreshMedia() throws Exception {
		start(null);
		stored("photo.png", png(4, 4));
		String json = "{\"format\":\"flonote/1\",\"stacks\":[],\"records\":[{\"text\":\"t\","
			+ "\"attachments\":[{\"url\":\"" + MEDIA + "photo.png\"}]}]}";
		// The manifest refers to the stored file by its media URL, and saving zips that file under
		// media/photo.png.
		bridge.saveBundle(json);
		IntentForResult saver = picker();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, saver.intent.getAction());
		answer(saver, new Intent().setData(Uri.parse("content://test.docs/out.zip")));
		assertEquals("\"灵感包已保存\"", argument("flonoteNativeStatus"));
		byte[] archive = Files.readAllBytes(written("out.zip").toPath());
		Map<String, byte[]> entries = unzip(new java.io.ByteArrayInputStream(archive));
		assertArrayEquals(png(4, 4), entries.get("media/photo.png"));

		bridge.importPackage();
		answer(picker(), new Intent().setData(document("in.zip", "application/zip", archive)));
		JSONObject imported = new JSONObject(argument("flonoteImportPackage"));
		String url = imported.getJSONArray("records").getJSONObject(0).getJSONArray("attachments")
			.getJSONObject(0).getString("url");
		// Import stores the media under a new name, so the URL changes but still serves the same
		// bytes.
		assertTrue(url.startsWith(MEDIA) && !url.endsWith("/photo.png"));
		assertArrayEquals(png(4, 4), served(url));

		// A plain JSON manifest, not zipped, is also accepted.
		bridge.importPackage();
		answer(picker(), new Intent().setData(document("in.json", "application/json",
			"{\"format\":\"flonote/1\",\"records\":[{\"text\":\"裸\"}],\"stacks\":[]}".getBytes("UTF-8"))));
		assertEquals("裸", new JSONObject(argument("flonoteImportPackage")).getJSONArray("records")
			.getJSONObject(0).getString("text"));

		// An unknown format value is refused with a failure status.
		bridge.importPackage();
		answer(picker(), new Intent().setData(document("bad.json", "application/json",
			"{\"format\":\"other\"}".getBytes("UTF-8"))));
		assertTrue(argument("flonoteNativeStatus").contains("读取失败"));
	}

	@Test public void exportSurvivesRecreationAndReportsEachResult() throws Exception {
		start(null);
		bridge.saveExport("# 标题\n正文");
		IntentForResult saver = picker();
		assertEquals("text/markdown", saver.intent.getType());
		// The activity is recreated while the save dialog is open. The result reaches the new
		// instance under the old request code and must still write the pending text.
		recreate();
		scripts.clear();
		shadowOf(activity).callOnActivityResult(saver.requestCode, Activity.RESULT_OK,
			new Intent().setData(Uri.parse("content://test.docs/out.md")));
		assertEquals("'saved'", argument("onLanrirexExportResult"));
		assertEquals("# 标题\n正文", new String(Files.readAllBytes(written("out.md").toPath()), "UTF-8"));

		// After a cancel, no export is pending, so replaying the earlier request code reports
		// failed.
		bridge.saveExport("again");
		answer(picker(), null);
		assertEquals("'cancelled'", argument("onLanrirexExportResult"));
		scripts.clear();
		shadowOf(activity).callOnActivityResult(saver.requestCode, Activity.RESULT_OK,
			new Intent().setData(Uri.parse("content://test.docs/out.md")));
		assertEquals("'failed'", argument("onLanrirexExportResult"));
	}
}

/*
 * Checks, class by class, path and Range-header parsing, the tap classifier, bubble and panel
 * sizes, paste joining, and the draft's save and dismiss logic. It also checks that the media
 * store rejects bad packages and leaves no files behind, that the inbox keeps one item per id, and
 * the floating media intake's table of outcomes and cleanups.
 */
package app.lanrirex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.Test;

/** The rules that the jobs rest on, each group through the class that holds it. */
public class RulesTest extends AppTest {
	/**
	 * Lets a lambda throw checked exceptions so fails() can wrap calls such as media.bundle.
	 */
	interface Rule { void run() throws Exception; }

	static void fails(Rule rule) {
		// Any Exception counts as a refusal. A normal return fails the test, and an Error passes
		// through uncaught.
		try { rule.run(); } catch (Exception expected) { return; }
		throw new AssertionError("accepted");
	}

	@Test public void pathsAcceptOnlyPlainMediaNamesAndOneSatisfiableRange() {
		assertTrue(NativePaths.media("a-1_b.webp"));
		// Only a single plain segment with a lower-case media extension is accepted. Null,
		// traversal, other or upper-case extensions, and subpaths are refused.
		for (String name : new String[] { null, "../a.png", "a.txt", "a.PNG", "a/b.png" })
			assertFalse(NativePaths.media(name));
		assertTrue(NativePaths.archive("manifest.json") && NativePaths.archive("media/a.mp4"));
		assertFalse(NativePaths.archive("media/../a.png") || NativePaths.archive("a.png"));
		// range gives inclusive first and last offsets for a body of the given length. No header
		// means 0..999. A 300-byte suffix gives 700..999, a suffix larger than the body clamps to
		// the whole body, and an end past the body clamps to 999.
		assertArrayEquals(new long[] { 0, 999 }, NativePaths.range(null, 1000));
		assertArrayEquals(new long[] { 700, 999 }, NativePaths.range("bytes=-300", 1000));
		assertArrayEquals(new long[] { 0, 999 }, NativePaths.range("bytes=-3000", 1000));
		assertArrayEquals(new long[] { 100, 999 }, NativePaths.range("bytes=100-5000", 1000));
		assertArrayEquals(new long[] { 5, 999 }, NativePaths.range("bytes=5-", 1000));
		// These all throw: several ranges, an empty suffix, a reversed range, a start at or past
		// the length, other syntax, and any request on an empty body.
		for (String header : new String[] { "bytes=1-2,4-5", "bytes=-0", "bytes=9-3", "bytes=1000-", "x" })
			fails(() -> NativePaths.range(header, 1000));
		fails(() -> NativePaths.range(null, 0));
	}

	@Test public void tapsSizesPasteAndDraftFollowTheirRules() {
		QuickCaptureState.Taps taps = new QuickCaptureState.Taps();
		// An up 10 ms after the down waits. A second down at 200, inside the 300 window, makes a
		// double and voids the first generation, so its delayed fire is ignored.
		taps.down(0, 300);
		assertEquals(QuickCaptureState.Taps.WAIT, taps.up(10));
		int first = taps.generation();
		taps.down(200, 300);
		assertEquals(QuickCaptureState.Taps.DOUBLE, taps.up(210));
		assertFalse(taps.fire(first));
		taps.down(1000, 300);
		assertEquals(QuickCaptureState.Taps.WAIT, taps.up(1010));
		// The latest generation fires only once. A move between down and up makes the tap a drag.
		taps.down(2000, 300);
		taps.up(2010);
		assertTrue(taps.fire(taps.generation()));
		assertFalse(taps.fire(taps.generation()));
		taps.down(2100, 300);
		taps.move();
		assertEquals(QuickCaptureState.Taps.DRAG, taps.up(2110));

		// With these inputs y is 840 and panelWidth is 652. With 50 and 0 as the last two
		// arguments, y drops to 48. dockX gives 572 for true, true and -56 for false, false.
		QuickCaptureState.Sizes sizes = new QuickCaptureState.Sizes(2, 700, 1000, 600);
		assertEquals(840, sizes.y);
		assertEquals(652, sizes.panelWidth);
		assertEquals(48, new QuickCaptureState.Sizes(2, 700, 50, 0).y);
		assertEquals(572, sizes.dockX(true, true));
		assertEquals(-56, sizes.dockX(false, false));

		// A whitespace-only clip gives null. An empty draft takes the clip as it is; otherwise the
		// clip follows a newline, keeping its leading space.
		assertNull(QuickCaptureState.Paste.append("a", " \n"));
		assertEquals("b", QuickCaptureState.Paste.append("", "b"));
		assertEquals("a\n b", QuickCaptureState.Paste.append("a", " b"));

		boolean[] works = { false };
		List<String> saved = new ArrayList<>();
		// The store's success comes from works[0], and every id passed to save is recorded.
		QuickCaptureState.Draft draft = new QuickCaptureState.Draft("", "", new QuickCaptureState.DraftStore() {
			public boolean write(String id, String text) { return works[0]; }
			public boolean save(String id, String text) { saved.add(id); return works[0]; }
		});
		// While writes fail, the draft can neither be dismissed nor saved. Once they succeed, both
		// work. A failed save keeps its id for the retry, and a successful save clears the text
		// and starts a new id.
		draft.change("x");
		assertFalse(draft.canDismiss());
		assertFalse(draft.save());
		works[0] = true;
		assertTrue(draft.canDismiss());
		assertTrue(draft.save());
		draft.change("y");
		draft.save();
		assertEquals("", draft.text());
		assertFalse(saved.get(0).isEmpty());
		assertEquals(saved.get(0), saved.get(1));
		assertFalse(saved.get(1).equals(saved.get(2)));
	}

	/**
	 * Arguments alternate entry name and content, and each content is written as UTF-8.
	 */
	static byte[] zip(String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream output = new ZipOutputStream(bytes)) {
			for (int index = 0; index < entries.length; index += 2) {
				output.putNextEntry(new ZipEntry(entries[index]));
				output.write(entries[index + 1].getBytes("UTF-8"));
			}
		}
		return bytes.toByteArray();
	}

	@Test public void packagesWithBadReferencesOrEntriesLeaveNoFiles() throws Exception {
		MediaStore media = new MediaStore(app);
		String manifest = "{\"format\":\"flonote/1\",\"stacks\":[],\"records\":[{\"attachments\":"
			+ "[{\"url\":\"%s\"}]}]}";
		// bundle refuses another format, a missing stacks array, a non-object, an external URL,
		// and a media URL whose file does not exist.
		for (String json : new String[] { "{\"format\":\"flonote/2\",\"records\":[],\"stacks\":[]}",
			"{\"format\":\"flonote/1\",\"records\":[]}", "[]",
			String.format(manifest, "https://example.com/a.png"), String.format(manifest, MEDIA + "gone.png") })
			fails(() -> media.bundle(json));
		String inside = String.format(manifest, "media/a.png");
		// Refused archives: a duplicate name made by rewriting the second entry byte for byte (the
		// Latin-1 round trip keeps every byte and the length), a traversal entry, a manifest
		// naming media absent from the archive, and no manifest at all.
		for (byte[] archive : new byte[][] {
			new String(zip("media/a.png", "1", "media/b.png", "2", "manifest.json", inside), "ISO-8859-1")
				.replace("media/b.png", "media/a.png").getBytes("ISO-8859-1"),
			zip("media/b.png", "1", "media/../a.png", "2", "manifest.json", inside),
			zip("media/b.png", "1", "manifest.json", inside),
			zip("media/a.png", "1") }) {
			Uri uri = document("p.zip", "application/zip", archive);
			fails(() -> media.importFile(uri));
			// Every refusal must leave the media directory empty, so nothing written before the
			// error remains.
			assertEquals(0, media.directory.list().length);
		}
		List<Uri> many = new ArrayList<>();
		// A batch of 21 files is refused as a whole, again leaving no files.
		for (int index = 0; index < 21; index++) many.add(document(index + ".png", "image/png", new byte[] { 1 }));
		fails(() -> media.ingestMany(many));
		assertEquals(0, media.directory.list().length);
	}

	@Test public void inboxMediaAndDraftsKeepOneItemPerId() throws Exception {
		JSONArray values = new JSONArray().put("v");
		// A second add of media under the same id reports ALREADY_SAVED. Quick-capture saves under
		// one id replace the text, so the inbox holds two items, with 'two' last.
		assertEquals(FloatingMediaIntake.SaveResult.SAVED, Inbox.addMedia(app, "pick", values));
		assertEquals(FloatingMediaIntake.SaveResult.ALREADY_SAVED, Inbox.addMedia(app, "pick", values));
		assertTrue(Inbox.saveQuickCapture(app, "draft", "one"));
		assertTrue(Inbox.saveQuickCapture(app, "draft", "two"));
		assertEquals(2, inbox().length());
		assertEquals("two", inbox().getJSONObject(1).getString("text"));
		// Discarding returns true both times. ack for that id then returns false, and only the
		// draft item is left.
		assertTrue(Inbox.discardMedia(app, "pick"));
		assertTrue(Inbox.discardMedia(app, "pick"));
		assertFalse(Inbox.ack(app, "pick"));
		assertEquals(1, inbox().length());
	}

	@Test public void floatingPickOutcomesCleanUpWhereNoItemPointsAtTheFiles() {
		FloatingMediaIntake<String> intake = new FloatingMediaIntake<>();
		// Only one request can be pending. claim gives out its token once and then returns null.
		assertTrue(intake.begin("r"));
		assertFalse(intake.begin("s"));
		FloatingMediaIntake.Token token = intake.claim(true);
		assertNull(intake.claim(true));
		assertEquals("r", token.requestId);
		List<String> cleaned = new ArrayList<>();
		Object[] answer = new Object[2];
		FloatingMediaIntake.Port<String> port = new FloatingMediaIntake.Port<String>() {
			public String ingest() throws Exception {
				if (answer[0] == null) throw new java.io.IOException();
				return "files";
			}
			public void cleanup(String value) { cleaned.add(value); }
			public FloatingMediaIntake.SaveResult save(String id, String values) {
				if (answer[0] instanceof RuntimeException) throw (RuntimeException)answer[0];
				return (FloatingMediaIntake.SaveResult)answer[0];
			}
			public boolean discard(String id) { return answer[1] != null; }
		};
		// Each row holds the save answer or exception, the discard answer, the expected outcome
		// and the running cleanup count. A failed ingest cleans nothing. SAVED keeps the files,
		// ALREADY_SAVED cleans them, and FAILED retains them. A thrown save followed by a
		// successful discard cleans them.
		Object[][] cases = { { null, null, FloatingMediaIntake.Outcome.FAILED_CLEANED, 0 },
			{ FloatingMediaIntake.SaveResult.SAVED, null, FloatingMediaIntake.Outcome.SAVED, 0 },
			{ FloatingMediaIntake.SaveResult.ALREADY_SAVED, null, FloatingMediaIntake.Outcome.ALREADY_SAVED, 1 },
			{ FloatingMediaIntake.SaveResult.FAILED, null, FloatingMediaIntake.Outcome.FAILED_RETAINED, 1 },
			{ new IllegalStateException(), true, FloatingMediaIntake.Outcome.FAILED_CLEANED, 2 } };
		for (Object[] row : cases) {
			answer[0] = row[0];
			answer[1] = row[1];
			intake.begin("r");
			FloatingMediaIntake.Token next = intake.claim(true);
			assertEquals(row[2], intake.process(next, port));
			assertEquals(row[3], cleaned.size());
			// Processing the same token again yields NONE, so a repeated result has no effect.
			assertEquals(FloatingMediaIntake.Outcome.NONE, intake.process(next, port));
		}
		intake.begin("r");
		// A token from claim(false) processes to NONE, and nothing stays pending.
		assertEquals(FloatingMediaIntake.Outcome.NONE, intake.process(intake.claim(false), port));
		assertFalse(intake.pending());
	}
}

/*
 * Keeps imported images and videos in the app's files/media directory under random UUID names and
 * exposes each one to the WebView as an ORIGIN + "media/" URL, serving byte ranges on request.
 * Notes travel as a "flonote/1" JSON manifest, checked by validate. Export strips "original" keys
 * and turns each url into a relative zip entry name, then writes the manifest and the referenced
 * files into a zip. Import reverses this, mapping entry names to freshly stored files. Every path
 * into the media directory goes through local. Every step that creates files deletes them again
 * when it fails.
 */
package app.lanrirex.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MediaStore {
	/**
	 * Prefix of every attachment URL, and the only prefix export accepts as a local attachment.
	 */
	static final String ORIGIN = "https://appassets.androidplatform.net/";
	/**
	 * 64 MiB (67,108,864 bytes) per copied file.
	 */
	static final long MAX_FILE = 64L << 20;
	/**
	 * 256 MiB summed across one export, import or selection.
	 */
	static final long MAX_TOTAL = 256L << 20;
	final Context context;
	final File directory;

	MediaStore(Context value) {
		context = value;
		directory = new File(value.getFilesDir(), "media");
		//noinspection ResultOfMethodCallIgnored
		directory.mkdirs();
	}

	/**
	 * Maps an accepted MIME type to the suffix used for stored names, for example "video/3gpp" to
	 * ".3gp"; any other type, including "", throws.
	 */
	static String extension(String type) throws IOException {
		switch (type) {
			case "image/jpeg": return ".jpg";
			case "image/png": return ".png";
			case "image/gif": return ".gif";
			case "image/webp": return ".webp";
			case "image/heic": return ".heic";
			case "video/mp4": return ".mp4";
			case "video/webm": return ".webm";
			case "video/3gpp": return ".3gp";
		}
		throw new IOException("Unsupported image/video type");
	}

	/**
	 * Matches the suffix case-insensitively, so "A.JPEG" gives "image/jpeg"; unknown suffixes give
	 * null.
	 */
	static String mime(String name) {
		String clean = name.toLowerCase(Locale.ROOT);
		if (clean.endsWith(".jpg") || clean.endsWith(".jpeg"))
			return "image/jpeg";
		if (clean.endsWith(".png")) return "image/png";
		if (clean.endsWith(".gif")) return "image/gif";
		if (clean.endsWith(".webp")) return "image/webp";
		if (clean.endsWith(".heic")) return "image/heic";
		if (clean.endsWith(".mp4")) return "video/mp4";
		if (clean.endsWith(".webm")) return "video/webm";
		if (clean.endsWith(".3gp")) return "video/3gpp";
		return null;
	}

	/**
	 * Checks the running total before writing each chunk, so a stream over maxBytes throws and the
	 * output keeps at most maxBytes bytes. Callers delete the partial file.
	 */
	static long copy(InputStream input, OutputStream output, long maxBytes) throws IOException {
		byte[] buffer = new byte[32 * 1024];
		long total = 0;
		int read;
		while ((read = input.read(buffer)) != -1) {
			total += read;
			if (total > maxBytes)
				throw new IOException("File exceeds size limit");
			output.write(buffer, 0, read);
		}
		return total;
	}

	JSONObject attachment(String name, String type, long size)
	throws JSONException {
		// The name is the stored file name, and the url is built from it.
		return new JSONObject()
			.put("id", UUID.randomUUID().toString())
			.put("name", name)
			.put("type", type)
			.put("size", size)
			.put("url", ORIGIN + "media/" + name);
	}

	File bundle(String json) throws Exception {
		JSONObject data = validate(json);
		Map<String, String> media = new LinkedHashMap<>();
		// Fills media with "media/<name>" to stored name and rewrites each url in data to that
		// entry name. The LinkedHashMap writes each file once, in first-reference order.
		rewritePayload(data, media, false);
		File shares = new File(context.getCacheDir(), "shares");
		//noinspection ResultOfMethodCallIgnored
		shares.mkdirs();
		File archive = new File(shares, "Flonote-" +
			UUID.randomUUID() + ".zip");
		try (ZipOutputStream output = new ZipOutputStream(
			new FileOutputStream(archive))) {
			output.putNextEntry(new ZipEntry("manifest.json"));
			output.write(data.toString().getBytes("UTF-8"));
			output.closeEntry();
			long totalLength = 0;
			for (String entry : media.keySet()) {
				File file = local(media.get(entry));
				// The total is checked from file sizes before each copy, so an oversized export
				// stops before the data is written.
				totalLength += file.length();
				if (totalLength > MAX_TOTAL)
					throw new IOException("Package exceeds limit");
				output.putNextEntry(new ZipEntry(entry));
				try (InputStream input = new FileInputStream(file)) {
					copy(input, output, MAX_FILE);
				}
				output.closeEntry();
			}
		} catch (Exception error) {
			// Removes the partial archive so a failed export leaves nothing in the cache.
			archive.delete();
			throw error;
		}
		return archive;
	}

	JSONObject importFile(Uri uri) throws Exception {
		List<File> created = new ArrayList<>();
		try (InputStream input = context.getContentResolver()
			.openInputStream(uri)) {
			if (input == null)
				throw new IOException("Cannot open package");
			// The pushback buffer lets the first four bytes be read for sniffing and then
			// returned, so the JSON parser or zip reader still sees the whole stream.
			PushbackInputStream source = new PushbackInputStream(input, 4);
			byte[] signature = new byte[4];
			int signatureLength = source.read(signature);
			if (signatureLength > 0)
				source.unread(signature, 0, signatureLength);
			// Zip archives start with "PK"; anything else is a bare manifest
			boolean zip = signatureLength >= 2 &&
				signature[0] == 'P' && signature[1] == 'K';
			if (!zip) {
				ByteArrayOutputStream document = new ByteArrayOutputStream();
				// A bare manifest has no media, so the empty mapping makes any string url fail
				// with an unknown reference.
				copy(source, document, 10L << 20);
				JSONObject data = validate(document.toString("UTF-8"));
				rewritePayload(data, new HashMap<>(), true);
				return data;
			}
			Map<String, String> mapping = new HashMap<>();
			String manifest = null;
			long totalLength = 0;
			int entryCount = 0;
			Set<String> names = new HashSet<>();
			try (ZipInputStream archive = new ZipInputStream(source)) {
				ZipEntry entry;
				while ((entry = archive.getNextEntry()) != null) {
					String name = entry.getName();
					entryCount++;
					// Rejects more than 1000 entries, directories, and repeated names, including a
					// second manifest.json.
					if (entryCount > 1000 || !names.add(name) || entry.isDirectory())
						throw new IOException("Invalid package entries");
					if ("manifest.json".equals(name)) {
						ByteArrayOutputStream document = new ByteArrayOutputStream();
						totalLength += copy(archive, document, 10L << 20);
						manifest = document.toString("UTF-8");
					} else {
						// Only "media/<plain name>.<known extension>" passes, so mime cannot
						// return null here and extension cannot throw for an unknown type.
						if (!NativePaths.archive(name))
							throw new IOException("Unsafe archive path");
						String type = mime(name);
						String stored = UUID.randomUUID() + extension(type);
						File file = new File(directory, stored);
						created.add(file);
						try (OutputStream output = new FileOutputStream(file)) {
							totalLength += copy(archive, output, MAX_FILE);
						}
						// Keys match the entry names that bundle writes into urls, for example
						// "media/abc.png" maps to ORIGIN + "media/<uuid>.png".
						mapping.put(name, ORIGIN + "media/" + stored);
					}
					// Counts expanded bytes, manifest included, against MAX_TOTAL.
					if (totalLength > MAX_TOTAL)
						throw new IOException("Expanded package exceeds limit");
					archive.closeEntry();
				}
			}
			// A zip without manifest.json leaves manifest null, and validate rejects null.
			JSONObject data = validate(manifest);
			rewritePayload(data, mapping, true);
			return data;
		} catch (Exception error) {
			// Deletes every file stored so far, including the one whose copy failed.
			for (File file : created) file.delete();
			throw error;
		}
	}

	JSONObject ingest(Uri uri) throws Exception {
		// Only content: URIs are accepted, which rules out file: and other schemes.
		if (uri == null || !"content".equals(uri.getScheme()))
			throw new IOException("Only document media is accepted");
		String mime = context.getContentResolver().getType(uri);
		// A null MIME type becomes "", which extension rejects before any file is created.
		String name = UUID.randomUUID() + extension(mime == null ? "" : mime);
		File output = new File(directory, name);
		try (InputStream input = context.getContentResolver().openInputStream(uri);
			OutputStream target = new FileOutputStream(output)) {
			if (input == null) throw new IOException("Cannot open media");
			long size = copy(input, target, MAX_FILE);
			return attachment(name, mime, size);
		} catch (Exception error) {
			// Removes the partial file after a failed or oversized copy.
			output.delete();
			throw error;
		}
	}

	JSONArray ingestMany(List<Uri> uris) throws Exception {
		if (uris.size() > 20)
			throw new IOException("Too many media files");
		JSONArray attachments = new JSONArray();
		long totalLength = 0;
		try {
			for (Uri uri : uris) {
				JSONObject attachment = ingest(uri);
				attachments.put(attachment);
				// Each file is already capped at MAX_FILE, and the sum is capped at MAX_TOTAL.
				totalLength += attachment.getLong("size");
				if (totalLength > MAX_TOTAL)
					throw new IOException("Selection exceeds limit");
			}
			return attachments;
		} catch (Exception error) {
			// Removes files from earlier URIs, and the last one when the total overflowed. A
			// failing ingest has already removed its own file.
			for (int index = 0; index < attachments.length(); index++) {
				try {
					local(attachments.getJSONObject(index)
						.getString("name")).delete();
				} catch (Exception ignored) {
				}
			}
			throw error;
		}
	}

	File local(String name) throws IOException {
		// The pattern rejects separators and "..", and the canonical-path check also requires an
		// existing regular file inside the directory.
		if (!NativePaths.media(name))
			throw new IOException("Unsafe media name");
		File file = new File(directory, name);
		String parent = directory.getCanonicalPath();
		String child = file.getCanonicalPath();
		if (!child.startsWith(parent + File.separator) || !file.isFile())
			throw new IOException("Missing media");
		return file;
	}

	WebResourceResponse response(String name, String rangeHeader)
	throws Exception {
		File target = local(name);
		long length = target.length();
		long start = 0;
		// An empty file gives end -1 and a length of 0, so the stream returns -1 at once.
		long end = length - 1;
		int status = 200;
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept-Ranges", "bytes");
		headers.put("Cache-Control", "private, max-age=3600");
		if (rangeHeader != null) {
			long[] range;
			try {
				// Throws for a malformed or out-of-range header and for an empty file.
				range = NativePaths.range(rangeHeader, length);
			} catch (IllegalArgumentException error) {
				throw new IOException("Unsatisfiable range");
			}
			start = range[0];
			end = range[1];
			status = 206;
			headers.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		// An inclusive range of 100–199 gives 100 bytes.
		long contentLength = end - start + 1;
		// The file stays open until the returned stream is closed.
		RandomAccessFile random = new RandomAccessFile(target, "r");
		random.seek(start);
		headers.put("Content-Length", Long.toString(contentLength));
		InputStream input = new InputStream() {
			long left = contentLength;

			@Override public int read() throws IOException {
				if (left <= 0) return -1;
				int value = random.read();
				if (value >= 0) left--;
				return value;
			}

			@Override public int read(byte[] buffer, int offset,
				int wanted) throws IOException {
				if (left <= 0) return -1;
				// Caps each read at the bytes remaining, so reads never go past end.
				int read = random.read(buffer, offset, (int)Math.min(wanted, left));
				if (read > 0) left -= read;
				return read;
			}

			@Override public void close() throws IOException {
				random.close();
			}
		};
		return new WebResourceResponse(mime(name), null, status,
			status == 206 ? "Partial Content" : "OK", headers, input);
	}

	/**
	 * Walks objects and arrays depth-first and replaces only string values under "url". Toward
	 * local, each url must be a mapping key. Outward, "original" keys are removed, each url must
	 * name an existing media file, and the mapping is filled.
	 */
	void rewrite(Object value, Map<String, String> mapping, boolean toLocal)
	throws Exception {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject)value;
			Iterator<String> keys = object.keys();
			// Keys are copied first because the loop removes and replaces entries while walking.
			List<String> names = new ArrayList<>();
			while (keys.hasNext()) names.add(keys.next());
			for (String key : names) {
				if (!toLocal && "original".equals(key)) {
					object.remove(key);
					continue;
				}
				Object child = object.get(key);
				if ("url".equals(key) && child instanceof String) {
					String replacement;
					if (toLocal) {
						if (!mapping.containsKey(child))
							throw new IOException("Unknown media reference");
						replacement = mapping.get(child);
					} else {
						if (!((String)child).startsWith(ORIGIN + "media/"))
							throw new IOException("Non-local attachment");
						String mediaName = ((String)child).substring((ORIGIN +
							"media/").length());
						local(mediaName);
						mapping.put("media/" + mediaName, mediaName);
						replacement = "media/" + mediaName;
					}
					object.put(key, replacement);
				} else {
					// Non-string url values are also walked, and scalars are left as they are.
					rewrite(child, mapping, toLocal);
				}
			}
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray)value;
			for (int index = 0; index < array.length(); index++)
				rewrite(array.get(index), mapping, toLocal);
		}
	}

	void rewritePayload(JSONObject payload, Map<String, String> mapping,
		boolean toLocal) throws Exception {
		// records is required. stacks is never rewritten.
		rewrite(payload.getJSONArray("records"), mapping, toLocal);
		Object reference = payload.opt("reference_context");
		// An absent or JSON null reference_context is skipped, and any value other than an array
		// is rejected.
		if (reference != null && reference != JSONObject.NULL) {
			if (!(reference instanceof JSONArray))
				throw new IOException("Invalid reference context");
			rewrite(reference, mapping, toLocal);
		}
	}

	JSONObject saveEditedImage(String source, String name) throws Exception {
		// The check accepts the data only if it decodes unscaled to exactly the claimed width and
		// height. The bitmap is recycled either way.
		File output = EditedImageStore.save(directory, source, (data, width, height) -> {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inScaled = false;
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
				options);
			if (bitmap == null) return false;
			try {
				return bitmap.getWidth() == width && bitmap.getHeight() == height;
			} finally {
				bitmap.recycle();
			}
		});
		try {
			JSONObject attachment = attachment(output.getName(), "image/png",
				output.length());
			// Cuts the name to 220 characters, replaces control characters and slashes with "_",
			// trims, and appends ".png" if missing, so "Scan/1" becomes "Scan_1.png". A null or
			// blank name keeps the stored name. The url keeps the stored name in every case.
			String clean = name == null ? "" : name.substring(0,
				Math.min(name.length(), 220)).replaceAll("[\\p{Cntrl}/\\\\]", "_").trim();
			if (!clean.isEmpty())
				attachment.put("name", clean.toLowerCase(Locale.ROOT)
					.endsWith(".png") ? clean : clean + ".png");
			return attachment;
		} catch (Exception | OutOfMemoryError error) {
			output.delete();
			throw error;
		}
	}

	JSONObject validate(String json) throws Exception {
		// The limit counts characters (10,485,760), not bytes.
		if (json == null || json.length() > (10 << 20))
			throw new IOException("Package too large");
		JSONObject payload = new JSONObject(json);
		if (!"flonote/1".equals(payload.optString("format")))
			throw new IOException("Unsupported package format");
		// Only checks that records and stacks exist as arrays. getJSONArray throws otherwise.
		payload.getJSONArray("records");
		payload.getJSONArray("stacks");
		return payload;
	}
}

/*
 * Stores an image edited by the page, given as a PNG data URL. Only a PNG no larger than
 * MediaStore.MAX_FILE whose IHDR size the caller's check confirms is written, under a new random
 * name in the media directory.
 */
package app.lanrirex.mobile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

final class EditedImageStore {
	interface Check {
		/** True when data decodes to exactly width by height pixels. */
		boolean matches(byte[] data, int width, int height);
	}

	private static final String PREFIX = "data:image/png;base64,";
	private static final byte[] SIGNATURE = { (byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n',
		0, 0, 0, 13, 'I', 'H', 'D', 'R' };

	private EditedImageStore() {
	}

	static File save(File directory, String source, Check check) throws IOException {
		if (source == null || !source.startsWith(PREFIX) ||
			source.length() - PREFIX.length() > (MediaStore.MAX_FILE / 3 + 1) * 4)
			throw new IOException("Not a PNG data URL");
		byte[] data;
		try {
			data = Base64.getDecoder().decode(source.substring(PREFIX.length()));
		} catch (IllegalArgumentException error) {
			throw new IOException("Malformed data URL");
		}
		if (data.length > MediaStore.MAX_FILE || data.length < 33)
			throw new IOException("Not a PNG");
		for (int index = 0; index < SIGNATURE.length; index++)
			if (data[index] != SIGNATURE[index])
				throw new IOException("Not a PNG");
		// The IHDR data starts with the width and height, big-endian.
		ByteBuffer header = ByteBuffer.wrap(data, 16, 8);
		int width = header.getInt(), height = header.getInt();
		if (width <= 0 || height <= 0 || !check.matches(data, width, height))
			throw new IOException("PNG does not decode to its size");
		File file = new File(directory, UUID.randomUUID() + ".png");
		try (OutputStream output = new FileOutputStream(file)) {
			output.write(data);
		} catch (IOException error) {
			file.delete();
			throw error;
		}
		return file;
	}
}

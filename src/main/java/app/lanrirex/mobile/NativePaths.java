/*
 * Accepts only plain media names with a known extension, archive entries named manifest.json or
 * "media/" plus such a name, and single byte ranges.
 */
package app.lanrirex.mobile;

final class NativePaths {
	static boolean media(String value) {
		return value != null &&
			value.matches("[A-Za-z0-9_-]+\\.(jpg|jpeg|png|gif|webp|heic|mp4|webm|3gp)");
	}

	static boolean archive(String value) {
		return "manifest.json".equals(value) ||
			(value != null && value.startsWith("media/") &&
				media(value.substring(6)));
	}

	/**
	 * Returns an inclusive start and end, throwing IllegalArgumentException when the range cannot
	 * be met. With length 1000, "bytes=-300" gives 700–999 and "bytes=100-5000" gives 100–999.
	 */
	static long[] range(String header, long length) {
		long start = 0;
		long end = length - 1;
		if (length < 1)
			throw new IllegalArgumentException();
		if (header != null) {
			if (!header.matches("bytes=\\d*-\\d*"))
				throw new IllegalArgumentException();
			String[] parts = header.substring(6).split("-", -1);
			if (parts[0].isEmpty()) {
				long suffix = Long.parseLong(parts[1]);
				if (suffix < 1)
					throw new IllegalArgumentException();
				// A suffix longer than the file starts at 0.
				start = Math.max(0, length - suffix);
			} else {
				start = Long.parseLong(parts[0]);
				if (!parts[1].isEmpty())
					end = Math.min(end, Long.parseLong(parts[1]));
			}
			if (start > end || start >= length)
				throw new IllegalArgumentException();
		}
		return new long[] { start, end };
	}
}

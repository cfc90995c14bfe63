/*
 * Serves the package archives that MediaStore.bundle writes into cache/shares to the target that
 * "share package" grants them to, under content://app.lanrirex.mobile.bundles/<archive name>.
 * Read-only; only an existing file directly in cache/shares with an archive name is served.
 */
package app.lanrirex.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Keeps no state of its own: openFile and query each look the archive up again from the URI
 * through archive, so an archive that has gone from cache/shares is no longer served.
 */
public final class BundleProvider extends ContentProvider {
	@Override public boolean onCreate() {
		return true;
	}

	@Override public String getType(Uri uri) {
		// Answers the zip type for any URI without looking at the file, even for a URI that
		// openFile would refuse.
		return "application/zip";
	}

	@Override public ParcelFileDescriptor openFile(Uri uri, String mode)
	throws FileNotFoundException {
		// Only the exact mode "r" is accepted; "w", "rw" and "rwt" are all refused, so no caller
		// can write to or truncate an archive.
		if (!"r".equals(mode))
			throw new FileNotFoundException("Read-only");
		return ParcelFileDescriptor.open(archive(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override public Cursor query(Uri uri, String[] projection, String selection,
		String[] selectionArgs, String sortOrder) {
		File file;
		try {
			// A URI that archive rejects gives a null cursor rather than an exception.
			file = archive(uri);
		} catch (FileNotFoundException error) {
			return null;
		}
		// With no projection, the row holds the display name and the size.
		String[] columns = projection == null
			? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE } : projection;
		Object[] row = new Object[columns.length];
		// Each requested column gets the file name, the length as a Long, or null for any other
		// column; for example, {"_data", "_size"} gives {null, length}.
		for (int index = 0; index < columns.length; index++)
			row[index] = OpenableColumns.DISPLAY_NAME.equals(columns[index]) ? file.getName()
				: OpenableColumns.SIZE.equals(columns[index]) ? (Object)file.length() : null;
		MatrixCursor cursor = new MatrixCursor(columns, 1);
		cursor.addRow(row);
		return cursor;
	}

	@Override public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override public int update(Uri uri, ContentValues values, String selection,
		String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The regex is checked before the File is built, so a segment such as "../Flonote-1.zip" never
	 * reaches the file system; "Flonote-zz.zip" fails because z is not a hex digit.
	 */
	private File archive(Uri uri) throws FileNotFoundException {
		// One path segment only, with the name MainActivity accepts for these archives.
		if (uri.getPathSegments().size() != 1 ||
			!uri.getLastPathSegment().matches("Flonote-[a-f0-9-]+\\.zip"))
			throw new FileNotFoundException("Not a package archive");
		File file = new File(new File(getContext().getCacheDir(), "shares"),
			uri.getLastPathSegment());
		// isFile is false for a missing file and for a directory; both cases surface as
		// FileNotFoundException.
		if (!file.isFile())
			throw new FileNotFoundException("Missing package archive");
		return file;
	}
}

/*
 * Stores GPX text as uniquely named files in a cache subfolder and serves them read-only through
 * this provider's authority, so another app can receive a track as a content URI. createShare
 * checks and writes the text, prunes files older than a day, and returns the URI. openFile and
 * query map a URI back to a file only when it names exactly one well-formed file in that
 * subfolder. The insert, update and delete methods throw.
 */
package market.torgoviy.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Shares generated GPX through short-lived random content URIs. */
public final class GpxShareProvider extends ContentProvider {
    static final String AUTHORITY = "market.torgoviy.mobile.gpx";
    private static final String SUBDIR = "shared-gpx";
    /**
     * Measured in UTF-8 bytes, and decimal rather than 4 MiB.
     */
    private static final int MAX_GPX_BYTES = 4_000_000;
    /**
     * 86,400,000 ms; expired files are removed only when a later share is created.
     */
    private static final long KEEP_MS = 24L * 60L * 60L * 1000L;

    public static Uri createShare(Context context, String gpx) throws IOException {
        // Only marker checks: the XML declaration must come first and the opening and closing gpx
        // tags must appear somewhere. The text is not parsed.
        if (gpx == null || !gpx.startsWith("<?xml version=") || !gpx.contains("<gpx version=")
                || !gpx.contains("</gpx>")) throw new IOException("Invalid GPX");
        byte[] data = gpx.getBytes(StandardCharsets.UTF_8);
        // Size is counted after encoding, so multi-byte characters count more than once toward
        // both bounds.
        if (data.length < 130 || data.length > MAX_GPX_BYTES) throw new IOException("GPX size out of bounds");
        File root = new File(context.getCacheDir(), SUBDIR);
        if (!root.exists() && !root.mkdirs()) throw new IOException("Cannot create cache folder");
        File[] old = root.listFiles();
        if (old != null) for (File f : old) {
            // A failed delete is ignored, and the file stays until a later prune.
            if (f.isFile() && System.currentTimeMillis() - f.lastModified() > KEEP_MS) f.delete();
        }
        // A random UUID is 36 characters, so the name fits the pattern that exactFile accepts.
        String name = "tg-" + UUID.randomUUID() + ".gpx";
        File temp = new File(root, name + ".tmp");
        File target = new File(root, name);
        // Writing to a .tmp file and renaming it means the shared name never points at a partial
        // file, and .tmp names fail exactFile's pattern anyway.
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(data); out.flush();
        }
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Could not finalize GPX");
        }
        target.setReadable(true, true);
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
    }

    @Override public boolean onCreate() { return true; }

    private File exactFile(Uri uri) throws FileNotFoundException {
        // Exactly one path segment is required, so nested paths are refused.
        if (uri == null || !AUTHORITY.equals(uri.getAuthority()) || uri.getPathSegments().size() != 1)
            throw new FileNotFoundException("Invalid path");
        String name = uri.getLastPathSegment();
        // Only "tg-" plus 36 hex digits or dashes plus ".gpx" passes, so no slash or dot segment
        // can reach the file lookup.
        if (name == null || !name.matches("tg-[0-9a-fA-F-]{36}\\.gpx"))
            throw new FileNotFoundException("Invalid file name");
        File root = new File(getContext().getCacheDir(), SUBDIR);
        File file = new File(root, name);
        if (!file.isFile()) throw new FileNotFoundException("GPX unavailable");
        return file;
    }

    @Override public String getType(Uri uri) { return "application/gpx+xml"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than plain "r", such as "rw", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(exactFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = exactFile(uri);
            // With no projection, the display name and size are returned; any column it does not
            // know stays null in the row.
            String[] cols = projection != null ? projection
                    : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(cols);
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = file.getName();
                else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException e) {
            // A URI that does not resolve yields a null cursor instead of an exception.
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read only"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }
}

/*
 * Stages shared JPEGs as files in a cache subdirectory and serves them read-only through content
 * URIs to the app picked in the share chooser. chooser writes each file under a random UUID name
 * and wraps its URI in an ACTION_SEND intent that carries a read grant. resolve maps an incoming
 * URI back to a file only when the authority and name pattern match. purge deletes files older
 * than a day and runs at app start and before each new share. Update, delete and insert are
 * refused.
 */
package au.mimera.mysnap;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public final class SnapProvider extends ContentProvider {
  private static final String AUTHORITY = "com.example.mysnap.share";

  private static File directory(final Context context) {
    return new File(context.getCacheDir(), "shared");
  }

  static void purge(final Context context) {
    final var files = directory(context).listFiles();
    if (files == null) return;
    // 24 × 60 × 60 × 1000 = 86,400,000 ms; files last modified before that are deleted, and a
    // failed delete is ignored.
    final var cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
    for (final var file : files) if (file.lastModified() < cutoff) file.delete();
  }

  static Intent chooser(final Context context, final byte[] bytes) throws IOException {
    purge(context);
    final var directory = directory(context);
    // A directory that cannot be created raises IOException, which export reports as a failed
    // share.
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
    final var name = "MySnap-" + UUID.randomUUID() + ".jpg";
    final var file = new File(directory, name);
    try (var out = new FileOutputStream(file)) {
      out.write(bytes);
    }
    // The URI carries only the file name; resolve rebuilds the path from it.
    final var uri = Uri.parse("content://" + AUTHORITY + "/" + name);
    final var send = new Intent(Intent.ACTION_SEND)
        .setType("image/jpeg")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // The URI is repeated in ClipData so the read grant flag also applies to it when the chooser
    // hands it on.
    send.setClipData(ClipData.newUri(context.getContentResolver(), name, uri));
    return Intent.createChooser(send, "Share snap");
  }

  private File resolve(final Uri uri) {
    final var name = uri.getLastPathSegment();
    // Requires exactly one path segment shaped like the names chooser makes, MySnap- plus 36 hex
    // or hyphen characters plus .jpg, so no other cache file can be reached; a purged file returns
    // null.
    if (
        !AUTHORITY.equals(uri.getAuthority()) || uri.getPathSegments().size() != 1 || name == null
            || !name.matches("MySnap-[0-9a-f-]{36}\\.jpg")
    ) return null;
    final var file = new File(directory(getContext()), name);
    return file.isFile() ? file : null;
  }

  @Override
  public String getType(final Uri uri) {
    return resolve(uri) == null ? null : "image/jpeg";
  }

  @Override
  public ParcelFileDescriptor openFile(final Uri uri, final String mode)
      throws FileNotFoundException {
    final var file = resolve(uri);
    // Only read mode "r" is served; "w" or "rw" gets FileNotFoundException.
    if (file == null || !"r".equals(mode)) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(
      final Uri uri, final String[] requested, final String selection,
      final String[] values, final String order
  ) {
    final var file = resolve(uri);
    if (file == null) return null;
    // A null projection returns name and size; unknown requested columns are filled with null.
    final var columns = requested == null
        ? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }
        : requested;
    final var cursor = new MatrixCursor(columns, 1);
    final var row = cursor.newRow();
    for (final var column : columns) {
      if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(file.getName());
      else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
      else row.add(null);
    }
    return cursor;
  }

  @Override
  public int update(final Uri uri, final ContentValues values, final String selection,
      final String[] args) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(final Uri uri, final String selection, final String[] args) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Uri insert(final Uri uri, final ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean onCreate() {
    // Nothing to set up; each call resolves its file from the URI.
    return true;
  }
}

/*
 * Static I/O helpers that report failure as false or null instead of throwing. Both copying entry
 * points open a stream and pass it to copy(). copy() writes into a sibling ".part" file and
 * renames it onto the target only after the whole stream has been written.
 */
package app.camera;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Locale;

/** File copies, downloads and sizes. */
public final class FileUtils {
  private FileUtils() {}

  /** Copies a content/file uri's bytes to the file; false when nothing could be read or written. */
  public static boolean copyUriToFile(Context context, Uri uri, File file) {
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      // A null stream from the resolver counts as failure, like an exception does.
      return in != null && copy(in, file);
    } catch (IOException | SecurityException e) {
      return false;
    }
  }

  /**
   * Copies what the URL (http(s), file, or a plain path) names to the file, through a temporary
   * file so a failed copy leaves no partial file.
   */
  public static boolean downloadFile(String url, File file) {
    // Anything without "://" is read as a local file path rather than a URL.
    try (InputStream in = url.contains("://") ? open(new URL(url))
        : Files.newInputStream(new File(url).toPath())) {
      return copy(in, file);
    } catch (IOException e) {
      return false;
    }
  }

  private static InputStream open(URL url) throws IOException {
    URLConnection connection = url.openConnection();
    // Connect and read are each limited to 30 seconds; a stalled server ends in an IOException and
    // false.
    connection.setConnectTimeout(30000);
    connection.setReadTimeout(30000);
    return connection.getInputStream();
  }

  private static boolean copy(InputStream in, File file) throws IOException {
    // getAbsoluteFile makes a bare name like "a.jpg" still yield a parent directory to create.
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) parent.mkdirs();
    // The temporary file sits in the target's own directory, so the rename stays within one file
    // system.
    File tmp = new File(file.getPath() + ".part");
    try (OutputStream out = new FileOutputStream(tmp)) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
    }
    // When the rename fails, the temporary copy is deleted and the target is left untouched.
    if (tmp.renameTo(file)) return true;
    tmp.delete();
    return false;
  }

  /** "512 B", "3.9 KB", "1.2 MB". */
  public static String formatFileSize(long bytes) {
    if (bytes < 1024) return bytes + " B";
    // Example: 4000 bytes gives "3.9 KB". Locale.US keeps the decimal separator a dot whatever the
    // device language.
    if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
    return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
  }

  /** The file's bytes, or null when it can't be read. */
  public static byte[] readFileBytes(File file) {
    try {
      return Files.readAllBytes(file.toPath());
    } catch (IOException e) {
      return null;
    }
  }
}

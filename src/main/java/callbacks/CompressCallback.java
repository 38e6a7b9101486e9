/*
 * Single-method callback that delivers the outcome of a compression or copy.
 */
package callbacks;

/** The path of the compressed (or copied) file, or null when it failed. */
public interface CompressCallback {
    void onResult(String path);
}

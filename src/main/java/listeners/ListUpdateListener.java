/*
 * Single-method callback that signals an updated list is in place.
 */
package listeners;

/** Called when a list's new contents have been applied. */
public interface ListUpdateListener {
    void onDiffComplete();
}

/*
 * Row event callbacks with empty defaults, each given the row's position.
 */
package listeners;

/** Clicks on a list's rows; a caller overrides only the events it needs. */
public interface AttachmentItemListener {
    default void onItemClick(int position) {}

    default void onItemLongClick(int position) {}

    default void onItemRemoved(int position) {}
}

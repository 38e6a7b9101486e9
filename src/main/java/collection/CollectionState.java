/*
 * Immutable event with a single public final flag, set at construction.
 */
package collection;

/** Event payload: data collection was switched on or off. */
public final class CollectionState {
  public final boolean enabled;

  public CollectionState(boolean enabled) {
    this.enabled = enabled;
  }
}

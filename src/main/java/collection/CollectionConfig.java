/*
 * Immutable value: both flags are set once in the constructor and are only read afterwards.
 */
package collection;

/** Whether the app follows data collection changes, and whether collection is on by default. */
public final class CollectionConfig {
  private final boolean enabled;
  private final boolean defaultEnabled;

  public CollectionConfig(boolean enabled, boolean defaultEnabled) {
    this.enabled = enabled;
    this.defaultEnabled = defaultEnabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isDefaultEnabled() {
    return defaultEnabled;
  }
}

package ads;

/**
 * What the consent callbacks handed to AdEventLogger return; they carry no value (null), the same
 * as ConsentCheckTask's Unit.
 */
public final class AdPreferenceHandler {
  private AdPreferenceHandler() {}
}

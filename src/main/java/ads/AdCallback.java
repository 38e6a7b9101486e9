/*
 * Four ad events as empty default methods; with no abstract method, a lambda cannot implement it.
 */
package ads;

/** What an ad load or show reports back; a caller overrides only the events it needs. */
public interface AdCallback {
  default void onAdLoaded() {}

  default void onAdFailedToLoad() {}

  default void onAdShown() {}

  default void onAdClosed() {}
}

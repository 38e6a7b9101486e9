/*
 * Keeps process-wide ad state: it loads and shows interstitial, app-open, banner and native ads,
 * and skips most loads while the removal settings in Prefs say ads are off. Banner and
 * interstitial loads wait on the initialized flag, handing a retry to the subclass through
 * runWhenInitialized until it is true. onCreate must run before any static helper, because it
 * fills the static instance and configStore that they read. Besides ads, it counts launches to
 * pick start-ad launches, starts emoji compatibility, applies the stored dark-mode choice and
 * builds the intent that asks to become the default SMS app.
 */
package app;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;

import android.app.AlarmManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import app.messaging.sms.ConsentManager;
import app.messaging.sms.Prefs;

import billing.BillingManager;

import com.evtavia.schedule.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ads.AdCallback;

public abstract class AdsApplication extends androidx.multidex.MultiDexApplication {
  private static AdsApplication instance;
  /**
   * This flag and the next are set by updateAdFrequencyCounter from this launch's count, and both
   * are false while ads are removed.
   */
  public static boolean showAdOnEvenLaunch;
  public static boolean showAdOnOddLaunch;
  public ConsentManager consentManager;
  private boolean hasTelephony;
  /**
   * Filled by onNativeAdLoaded and emptied when loadNativeAd starts; getNativeAds returns this
   * same list.
   */
  protected List<Object> nativeAds;
  /**
   * Holds a loaded interstitial until it is shown or clearAds runs; a null value is what lets
   * preloadInterstitialAd load.
   */
  private InterstitialAd interstitialAd;
  private AppOpenAd appOpenAd;
  private AdLoader nativeAdLoader;
  /**
   * Static and null until onCreate; every static helper here that reads a setting goes through it.
   */
  private static Prefs configStore;
  public MutableLiveData<Boolean> nativeAdsLoaded;
  public ExecutorService executor;
  protected MutableLiveData<Boolean> adsEnabledState;
  public BillingManager dialogHelper;

  public AdsApplication() {
    super();
    executor = Executors.newFixedThreadPool(4);
    initialized = false;
    nativeAds = new ArrayList<>();
    nativeAdsLoaded = new MutableLiveData<>();
    adsEnabledState = new MutableLiveData<>(Boolean.FALSE);
  }

  /**
   * While false, loadBannerAd and loadInterstitialAd hand a retry to runWhenInitialized instead of
   * loading.
   */
  protected boolean initialized;

  public abstract void runWhenInitialized(Runnable runnable);

  /**
   * Reads the launch counter, stores it plus one, and sets the flags from the value read before
   * the increment. The period is startAdFrequency plus 2: with startAdFrequency 1 the period is 3,
   * counts 0, 3, 6 set showAdOnEvenLaunch, counts 1, 4, 7 set showAdOnOddLaunch, and 2, 5, 8 set
   * neither.
   */
  public static void updateAdFrequencyCounter() {
    int  launchCount = AdsApplication.configStore.getInt("adFrequency_boot_counter");
    AdsApplication.configStore.putInt("adFrequency_boot_counter", launchCount + 1);
    int period = AdsApplication.configStore.getInt("startAdFrequency");
    period += 2;
    boolean adsRemoved = areAdsRemoved();
    AdsApplication.showAdOnEvenLaunch = !adsRemoved && launchCount % period == 0;
    AdsApplication.showAdOnOddLaunch = !adsRemoved && launchCount % period == 1;
  }

 

  /**
   * Stores now plus 86,400,000 ms, which is 24 hours; a second call restarts the 24 hours from the
   * new time.
   */
  public static void disableAdsForDay() {
    long next_day = System.currentTimeMillis() + 86400000;
    configStore.putLong("ads_removed_until", next_day);
  }

  public void onCreate() {
    super.onCreate();
    try {
      instance = this;
      configStore = Prefs.getInstance();
      this.hasTelephony = (getPackageManager()).hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
      if (!this.hasTelephony)
        configStore.putBoolean("backup_activity_visited", Boolean.TRUE);

      // Kick off Emoji compatibility

      androidx.core.provider.FontRequest request = new androidx.core.provider.FontRequest(
        "com.google.android.gms.fonts",
        "com.google.android.gms",
        "Noto Color Emoji Compat",
        R.array.com_google_android_gms_fonts_certs);

      // The font request asks the Google Play services font provider for the emoji font, with the
      // certificate array used to verify that provider; setReplaceAll(true) makes EmojiCompat
      // render every emoji it can, not only those the system font lacks.
      androidx.emoji2.text.EmojiCompat.Config config = new androidx.emoji2.text.FontRequestEmojiCompatConfig(this, request);
      config.setReplaceAll(true);

      androidx.emoji2.text.EmojiCompat.init(config);
      applyDarkModeSetting();
    } catch (Throwable error) {}
  }

  /**
   * Attached twice per ad: on load with a null callback, then again by showInterstitialAd with the
   * caller's, which replaces the first, so both handlers test callback for null.
   */
  private void registerInterstitialCallbacks(InterstitialAd intAd, AdCallback callback) {
    intAd.setFullScreenContentCallback(new FullScreenContentCallback() {
      public void onAdDismissedFullScreenContent() {
        // preloadInterstitialAd only loads when interstitialAd is null. The field is cleared in
        // onAdShowedFullScreenContent(), so the reload starts only if that has already run.
        AdsApplication.this.preloadInterstitialAd();
        if (callback != null)
          callback.onAdClosed();
      }

      public void onAdShowedFullScreenContent() {
        // Clearing the field as soon as the ad appears makes isInterstitialLoaded false and lets
        // the dismissal handler's preload fetch the next ad.
        AdsApplication.this.interstitialAd = null;
        if (callback != null)
          callback.onAdShown();
      }
    });
  }

  public static boolean canScheduleExactAlarms() {
    // The exact-alarm check exists from API 31 (S); older versions report true without asking.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
      return instance.getSystemService(AlarmManager.class).canScheduleExactAlarms();
      }
    return true;
  }

  public static void applyDarkModeSetting() {
    int nightMode = AdsApplication.configStore.getBoolean("dark_mode_enabled")
      ? AppCompatDelegate.MODE_NIGHT_YES
      : AppCompatDelegate.MODE_NIGHT_NO;
    AppCompatDelegate.setDefaultNightMode(nightMode);
  }

  public static AdsApplication getInstance() {
    return instance;
  }

  public static boolean areAdsRemoved() {
    // True while the one-day removal from disableAdsForDay has not expired, or when the lasting
    // ads_removed flag is set; a stored time in the past falls through to that flag.
    long current_time = System.currentTimeMillis();
    long remove_until = configStore.getLong("ads_removed_until");
    return (remove_until > current_time || configStore.getBoolean("ads_removed"));
  }

  /**
   * These wrappers are what runWhenInitialized receives; they call the public loaders again, so
   * the removal and initialized checks run afresh when the deferred call fires.
   */
  private void loadBannerAdDeferred(LinearLayout containerLayout, Display display) {
    loadBannerAd(containerLayout, display);
  }

  private void loadInterstitialDeferred(AdCallback callback) {
    loadInterstitialAd(callback);
  }

  public void observeAdsRemoved(LifecycleOwner lifecycle, androidx.lifecycle.Observer<Boolean> observer) {
    this.adsEnabledState.observe(lifecycle, observer);
  }

  /**
   * nativeAdsLoaded turns TRUE only once the loader reports it has stopped loading, so observers
   * hear of the batch after loading ends rather than after each ad.
   */
  private void onNativeAdLoaded(NativeAd nativeAd) {
    this.nativeAds.add(nativeAd);
    if (!this.nativeAdLoader.isLoading())
      this.nativeAdsLoaded.setValue(Boolean.TRUE);
  }

  /**
   * Does nothing when no app-open ad is held; because the ad is cleared as soon as it shows, each
   * one shows at most once and loadAppOpenAd must run before the next show.
   */
  public void showAppOpenAd(androidx.fragment.app.FragmentActivity ctx) {
    if (this.appOpenAd == null)
      return;
    this.appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
      public void onAdShowedFullScreenContent() {
        AdsApplication.this.appOpenAd = null;
      }
    });
    
    this.appOpenAd.show(ctx);
  }

  public void showInterstitialAd(androidx.appcompat.app.AppCompatActivity ctx, AdCallback callback) {
    if (this.interstitialAd == null) {
      // With no ad ready the caller is told the ad closed at once, so its flow goes on; callback
      // must be non-null here.
      callback.onAdClosed();
      return;
    }
    registerInterstitialCallbacks(this.interstitialAd, callback);
    this.interstitialAd.show(ctx);
  }

  /**
   * Drops only the interstitial and app-open ads; banner views and the native list stay as they
   * are.
   */
  public void clearAds() {
    this.interstitialAd = null;
    this.appOpenAd = null;
  }

  public Intent getDefaultSmsRoleIntent() {
    return getDefaultSmsAppIntent(getPackageName());
  }

  public Intent getDefaultSmsAppIntent(String packageName) {
    Intent roleRequestIntent;
    // From API 29 the RoleManager request covers the calling app and packageName is not used;
    // requireNonNull throws if the service is missing. Older versions send the package as an extra
    // on the change-default action.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
      RoleManager roleManager =
        Objects.requireNonNull(getSystemService(RoleManager.class));
      roleRequestIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
    } else {
      roleRequestIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
      roleRequestIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
    }

    return roleRequestIntent;
  }

  public List<Object> getNativeAds() {
    return this.nativeAds;
  }

  public boolean hasCamera(boolean front) {
    String feature =
      (front ? PackageManager.FEATURE_CAMERA_FRONT : PackageManager.FEATURE_CAMERA);

    return getPackageManager().hasSystemFeature(feature);
  }

  public boolean isInterstitialLoaded() {
    return (this.interstitialAd != null);
  }

  public boolean isNativeAdLoading() {
    // Also true before the first loadNativeAd, when no loader exists yet, so callers see that
    // state as still loading.
    return (this.nativeAdLoader == null || this.nativeAdLoader.isLoading());
  }

  public boolean isTelephonyAvailable() {
    return this.hasTelephony;
  }

  /**
   * Unlike the other loaders this one checks neither the removal settings nor initialized;
   * callback must be non-null because both outcomes call it.
   */
  public void loadAppOpenAd(AdCallback callback) {
    AppOpenAd.load(
      this,
      getString(R.string.app_open_ad_unit_id),
      new AdRequest.Builder().build(),
      new AppOpenAd.AppOpenAdLoadCallback() {
        public void onAdFailedToLoad(LoadAdError error) {
          callback.onAdFailedToLoad();
        }

        public void onAdLoaded(AppOpenAd ad) {
          AdsApplication.this.appOpenAd = ad;
          callback.onAdLoaded();
        }
      });
  }

  public void loadBannerAd(LinearLayout container, Display display) {
    // displayAdBanner counts as true when unset, so a banner loads unless it is stored false.
    if (AdsApplication.areAdsRemoved() ||
      !configStore.getBooleanOr("displayAdBanner", true))
      return;
    if (!this.initialized) {
      runWhenInitialized(() -> loadBannerAdDeferred(container, display));
      return;
    }
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);
    Context ctx = AdsApplication.getInstance().getApplicationContext();
    float widthPixels = outMetrics.widthPixels;
    float density = outMetrics.density;
    // The width is in dp, truncated: 1080 px at density 2.625 gives 411.4, so 411; the adaptive
    // size is then picked for that width in the current orientation.
    int adWidth = (int) (widthPixels / density);
    AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ctx, adWidth);

    BaseAdView adView = new AdView(ctx);
    adView.setAdSize(adSize);
    adView.setAdUnitId(ctx.getString(R.string.banner_ad_unit_id));
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);

    // Clearing the container first makes a repeated call replace the banner instead of stacking a
    // second one.
    container.removeAllViews();
    container.addView(adView);
  }

  public void preloadInterstitialAd() {
    // Loads with no callback, and only while none is held, so it never replaces an ad already
    // loaded.
    if (this.interstitialAd == null)
      loadInterstitialAd(null);
  }

  public void loadInterstitialAd(AdCallback callback) {
    if (areAdsRemoved())
      return;
    if (!this.initialized) {
      runWhenInitialized(() -> loadInterstitialDeferred(callback));
      return;
    }
    InterstitialAdLoadCallback adListener =
      new InterstitialAdLoadCallback() {
        public void onAdFailedToLoad(LoadAdError error) {
          if (callback != null)
            callback.onAdFailedToLoad();
        }

        public void onAdLoaded(InterstitialAd ad) {
          AdsApplication.this.interstitialAd = ad;
          // Default handlers with no caller callback are attached now; showInterstitialAd swaps in
          // the caller's before showing.
          AdsApplication.this.registerInterstitialCallbacks(ad, null);
          if (callback != null)
            callback.onAdLoaded();
        }
      };
    String adUnitId = getString(R.string.interstitial_ad_unit_id);
    AdRequest adRequest = new AdRequest.Builder().build();
    InterstitialAd.load(
      this,
      adUnitId,
      adRequest,
      adListener);
  }

  /**
   * Drops the previous ads, builds a fresh loader and asks for two ads, each of which reaches
   * onNativeAdLoaded. It does not wait for initialized.
   */
  public void loadNativeAd() {
    if (areAdsRemoved())
      return;
    if (!nativeAds.isEmpty()) {
      nativeAds.clear();
    }

    AdLoader.Builder builder =
      (new AdLoader.Builder(this, getString(R.string.native_ad_unit_id)))
        .forNativeAd(nativeAd -> AdsApplication.this.onNativeAdLoaded(nativeAd));
    nativeAdLoader = builder.build();
    nativeAdLoader.loadAds(new AdRequest.Builder().build(), 2);
  }
}

/*
 * Routes the app launch to the PIN screen, the main screen or setup, after a chain of startup
 * steps. onCreate records the current default SMS package, then checkForAppUpdate may fetch remote
 * ad and app settings. When that is done, proceedAfterUpdate asks for ad consent unless ads are
 * removed, ConsentCheckTask reports back, and an app open ad may be loaded before navigation.
 * Navigation happens only when adsReady is set and the activity is not paused, and onResume
 * retries it after a pause. The static helpers let ConsentCheckTask and the callbacks re-enter the
 * chain.
 */
package com.evtavia.schedule.android.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.text.format.DateUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.AdsApplication;

import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.models.ExternalApp;
import com.evtavia.schedule.android.models.NamedFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import ads.AdCallback;

import network.ApiCallback;
import network.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.camera.SmsProvider;

import tasks.AppSyncTask;

import app.messaging.sms.Prefs;

public final class SplashActivity extends AppCompatActivity {

    /**
     * Set between onPause and onResume; navigateNext does nothing while it is true.
     */
    private boolean paused;
    /**
     * Becomes true once the ad and consent steps are done and stays true, so a navigation blocked
     * by a pause can be retried.
     */
    private boolean adsReady;

    private final void initAndCheckConsent() {
        // The launch counter is updated on every launch, whether ads are removed or not.
        AdsApplication.updateAdFrequencyCounter();

        if (AdsApplication.areAdsRemoved()) {
            markReadyAndNavigate();
        } else {
            AdsApplication ads = AdsApplication.getInstance();
            // ConsentCheckTask gets the same consent manager so it can query the result once the
            // request completes.
            ads.consentManager.requestConsent(this, new ConsentCheckTask(ads.consentManager, this));
        }
    }

    private final void showInterstitialOrContinue() {
        // When AdsApplication.showAdOnOddLaunch is set, an app open ad is loaded and navigation
        // waits for it; a load and a failure both continue the same way.
        if (AdsApplication.showAdOnOddLaunch) {
            AdsApplication.getInstance().loadAppOpenAd(new AdCallback() {
                @Override
                public void onAdLoaded() {
                    proceedToNext(SplashActivity.this);
                }

                @Override
                public void onAdFailedToLoad() {
                    proceedToNext(SplashActivity.this);
                }
            });
        } else {
            markReadyAndNavigate();
        }
    }

    // Refreshes the remote app config at most once a day unless an update is forced
    private final void checkForAppUpdate() {
        long dayDiff = DateUtils.DAY_IN_MILLIS;
        long lastAppUpdate = Prefs.getInstance().getLong("last_app_update");
        // A missing flag counts as true, so a fetch is forced until the flag is cleared.
        boolean forceUpdate = Prefs.getInstance().getBooleanOr("force_app_update", true);
        long diff = System.currentTimeMillis() - lastAppUpdate;

        // Fetches when online and the update is forced, never recorded, or older than one day. For
        // example, a last update 25 hours ago gives a diff above DAY_IN_MILLIS (86,400,000 ms) and
        // fetches, while one 2 hours ago does not unless forced. Offline, startup goes on with the
        // stored values.
        if (ApiClient.isNetworkAvailable() && (forceUpdate || lastAppUpdate == 0L || diff > dayDiff)) {
            ApiClient.post("app-data", new JSONObject(), new ApiCallback() {

                @Override
                public void onResponse(String status, String message, JSONObject data) {
                    Prefs preferences = Prefs.getInstance();

                    // Each field has its own try, so a missing or mistyped field is skipped
                    // without losing the others.
                    try {
                        int adFrequency = data.getInt("adFrequency");
                        preferences.putInt("adFrequency", adFrequency);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        int startAdFrequency = data.getInt("startAdFrequency");
                        preferences.putInt("startAdFrequency", startAdFrequency);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        int adNaturalFrequency = data.getInt("adNaturalFrequency");
                        preferences.putInt("adNaturalFrequency", adNaturalFrequency);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        boolean displayIntAd = data.getBoolean("displayInterstitialAd");
                        preferences.putBoolean("displayInterstitialAd", displayIntAd);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The custom banner fields are optional: they are written only when present
                    // and otherwise kept from earlier runs.
                    try {
                        if (data.has("customAdBanner")) {
                            String customAdBannerImage = data.getString("customAdBanner");
                            preferences.putString("customAdBannerImage", customAdBannerImage);
                        }
                    } catch (JSONException e) {
                    }

                    try {
                        if (data.has("customAdBannerUrl")) {
                            String customAdBannerUrl = data.getString("customAdBannerUrl");
                            preferences.putString("customAdBannerUrl", customAdBannerUrl);
                        }
                    } catch (JSONException e) {
                    }

                    try {
                        boolean displayBannerAd = data.getBoolean("displayAdBanner");
                        preferences.putBoolean("displayAdBanner", displayBannerAd);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        boolean showVideoCall = data.getBoolean("show_video_call");
                        preferences.putBoolean("show_video_call", showVideoCall);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        boolean preferHuaweiAds = data.getBoolean("prefer_huawei_ads");
                        preferences.putBoolean("prefer_huawei_ads", preferHuaweiAds);
                    } catch (JSONException e) {
                    }

                    try {
                        // The app list arrives as a JSON string rather than a nested array, so it
                        // is parsed a second time.
                        final JSONArray externalAppsJson = new JSONArray(data.getString("external_apps"));

                        final ArrayList<ExternalApp> apps = new ArrayList<>();
                        for (int i = 0, size = externalAppsJson.length(); i < size; ++i) {
                            final ExternalApp externalApp = ExternalApp.fromJson(externalAppsJson.getJSONObject(i));
                            final File filesDir = getFilesDir();
                            final File imageFile = new File(filesDir, externalApp.getImage());
                            final File iconFile = new File(filesDir, externalApp.getIcon());
                            // Canonical containment check: an entry whose image or icon name
                            // resolves outside the files directory is left out of the list.
                            if (!isInsideDir(filesDir, imageFile) || !isInsideDir(filesDir, iconFile)) {
                                continue;
                            }
                            externalApp.addFile(new NamedFile(externalApp.getImageUrl(), imageFile));
                            externalApp.addFile(new NamedFile(externalApp.getIconUrl(), iconFile));

                            apps.add(externalApp);
                        }

                        // Store the list only when every app is ready
                        new AppSyncTask(apps, value -> {
                            // Runs when AppSyncTask reports back, and counts the apps that ended
                            // up enabled.
                            JSONArray json = new JSONArray();
                            int count = 0;

                            for (ExternalApp app : apps) {
                                if (app.isEnabled()) {
                                    ++count;
                                    json.put(app.toJson());
                                }
                            }

                            // With, for example, 3 apps of which 2 are enabled, nothing is stored
                            // and force_app_update stays as it was, so a forced fetch repeats on
                            // the next launch. An empty list counts as complete and stores an
                            // empty array.
                            if (count == apps.size()) {
                                Prefs.getInstance().putJsonArray("external_apps", json);
                                Prefs.getInstance().putBoolean("force_app_update", false);
                            }
                        }).execute();
                    } catch (JSONException e) {
                    }

                    // The time is recorded for every response, even when the app list was missing
                    // or not stored.
                    Prefs.getInstance().putLong("last_app_update", System.currentTimeMillis());
                }

                @Override
                public void onFinish() {
                    // Startup continues from here, so consent and navigation wait for the request.
                    proceedAfterUpdate(SplashActivity.this);
                }
            });
        } else {
            proceedAfterUpdate(this);
        }
    }

    /**
     * True only when file lies strictly below dir once "..", links and the like are resolved. The
     * trailing separator keeps a sibling such as files2/a from matching files, dir itself gives
     * false, and an I/O error also gives false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private final void markReadyAndNavigate() {
        adsReady = true;
        navigateNext();
    }

    private final void navigateNext() {
        if (!paused && adsReady) {
            boolean isDefaultSms = SmsProvider.isDefaultSmsApp(this);
            boolean acceptedPrivacy = Prefs.getInstance().getBoolean("privacy_accepted");
            Intent intent;
            // A stored password always sends the user to PIN entry first, before the default SMS
            // and privacy checks are considered.
            if (Prefs.getInstance().getString("password").length() > 0) {
                intent = new Intent(this, PinActivity.class);
                intent.putExtra("current_state", 2);
            } else if (isDefaultSms && acceptedPrivacy) {
                intent = new Intent(this, FlavourMainActivity.class);
            } else {
                intent = new Intent(this, SetupAppActivity.class);
            }

            startActivity(intent);
            // Finishing keeps the splash screen out of the back stack.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        AdsApplication ads = AdsApplication.getInstance();

        // The current default SMS package is stored only once, on the first launch where telephony
        // is available and a default is set.
        if (ads.isTelephonyAvailable() && Prefs.getInstance()
                .getString("default_sms_app").length() == 0) {
            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
            if (defaultSmsPackage != null) {
                Prefs.getInstance().putString("default_sms_app", defaultSmsPackage);
            }
        }

        checkForAppUpdate();
    }

    public static final void proceedAfterUpdate(SplashActivity activity) {
        activity.initAndCheckConsent();
    }

    public static final void showAdOrContinue(SplashActivity activity) {
        activity.showInterstitialOrContinue();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Navigation is skipped while paused, so retry it after returning
        if (paused) {
            // Resetting the flag first lets navigateNext proceed when the delayed call runs 250 ms
            // later; if nothing is ready yet, that call does nothing and the chain navigates
            // later.
            paused = false;
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> onResumeDelayed(this), 250);
        }

    }

    private static final void onResumeDelayed(SplashActivity activity) {
        activity.navigateNext();
    }

    public static final void proceedToNext(SplashActivity activity) {
        activity.markReadyAndNavigate();
    }

}

/*
 * Runs the main screen: a navigation drawer, a view pager whose first page is an SMS list
 * fragment, an ad banner and a remove-ads dialog. onCreate builds the views, schedules alarms and
 * handles any share intent. Unless ads are already removed, it then runs the consent flow before
 * observing the ads-removed state. Drawer taps pass through onDrawerItemSelected, which either
 * runs a side flow (a permission check, an interstitial or a dialog) or sets one intent that it
 * starts at the end. Text or an image shared from another app is held in sharedText or
 * sharedStream and forwarded into a new message once the contacts permission is granted and a
 * contact is picked.
 */
package com.evtavia.schedule.android.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.core.app.ShareCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.receivers.AlarmReceiver;

import app.AdsApplication;
import app.databinding.MainBinding;
import ads.AdCallback;
import app.messaging.sms.ConsentManager;
import app.messaging.sms.PermissionDialogs;
import app.messaging.sms.Prefs;
import app.messaging.sms.ViewUtils;
import app.camera.SmsProvider;
import app.screens.RemoveAdsDialog;
import app.screens.SmsListFragment;
import app.ui.lists.MainPagerAdapter;
import drawer.DrawerMenuBuilder;
import kotlin.Unit;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Base for the main screen: navigation drawer, message pager, ads and shared content.
 */

public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Read by checkRemoveAdsPurchase, where any value above zero turns ads off for a day; being
     * static, it outlives this activity instance.
     */
    public static int removedAdsCount = 0;

    /* data */

    private MainBinding binding;
    /**
     * Only decides whether onAdsStateChanged shows the lifetime toast before removing ads.
     */
    protected boolean purchasedLifetime;
    private AdsApplication adManager;
    private Prefs prefs;

    private androidx.appcompat.app.ActionBar actionBar;

    /**
     * Set by handleSharedIntent and forwarded by onContactPicked; neither field is cleared here,
     * so a later contact pick carries the same shared content again.
     */
    private CharSequence sharedText;
    private Uri sharedStream;
    protected boolean pendingAction;

    private MainPagerAdapter pagerAdapter;
    /**
     * Null until onCreateOptionsMenu runs; removeAds passes it to ViewUtils.updateVideoCallMenu as
     * it stands.
     */
    private MenuItem videoCallItem;

    /**
     * Looks the dialog up by the same tag both show calls use, so it finds a dialog opened from
     * any path; returns null when none is attached or the tag holds another fragment type.
     */
    private RemoveAdsDialog findRemoveAdsDialog() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog_remove_ads");
        if (fragment instanceof RemoveAdsDialog) {
            return (RemoveAdsDialog) fragment;
        }
        return null;
    }

    /**
     * Used for delayed posts: by the time the handler fires the activity may be paused, and
     * showing a DialogFragment after the state is saved throws, so the dialog is skipped unless
     * the activity is resumed.
     */
    private void showRemoveAdsDialogIfResumed() {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            new RemoveAdsDialog().show(getSupportFragmentManager(), "dialog_remove_ads");
        }
    }

    /**
     * A cancelled pick or a result without data does nothing; a result with no contact URI shows a
     * toast instead of opening a message.
     */
    private void onContactPicked(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            // open a new message to the chosen contact
            Intent data = result.getData();
            Uri contactUri = data.getData();
            if (contactUri == null) {
                Toast.makeText(this, "Contact could not be found.", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, SmsActivity.class);
                intent.putExtra("uri", contactUri.toString());
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                intent.putExtra(Intent.EXTRA_STREAM, sharedStream);
                startActivity(intent);
            }
        }
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches CREATED.
     */
    private final androidx.activity.result.ActivityResultLauncher<Intent> pickContactLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onContactPicked);

    /**
     * On grant, opens the phone-contact picker; the resolveActivity check keeps launch from
     * failing when no app handles ACTION_PICK. A denial is ignored without feedback.
     */
    private final PermissionListener contactsPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted(PermissionGrantedResponse response) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            if (intent.resolveActivity(getPackageManager()) == null) {
                Toast.makeText(BaseActivity.this, "Not available on this device.", Toast.LENGTH_SHORT).show();
            } else {
                pickContactLauncher.launch(intent);
            }
        }

        @Override
        public void onPermissionDenied(PermissionDeniedResponse response) {
        }

        @Override
        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
            PermissionDialogs.showPermissionRationale(BaseActivity.this, token, 3);
        }
    };

    /**
     * Shared entry point for drawer item 0 and for shared content; the contact picker opens only
     * through the listener's grant callback.
     */
    public void requestContactsPermission() {
        Dexter.withContext(this)
                .withPermission(Manifest.permission.READ_CONTACTS)
                .withListener(contactsPermissionListener).check();
    }

    /**
     * Runs 300 ms after the drawer starts closing (drawer item 4), so the interstitial and theme
     * change come after the drawer is dismissed.
     */
    private void toggleDarkMode() {
        adManager.showInterstitialAd(this, new AdCallback() {
            @Override
            public void onAdClosed() {
                // The preference is flipped only in onAdClosed, so the theme changes after the ad
                // flow, then the setting is applied.
                prefs.putBoolean("dark_mode_enabled", !prefs.getBoolean("dark_mode_enabled"));

                AdsApplication.applyDarkModeSetting();
            }
        });
    }

    /**
     * On grant, flips the street-mode preference and rebuilds the drawer so its item shows the new
     * state; this relies on menuBuilder having been built in onCreate.
     */
    private final PermissionListener cameraPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted(PermissionGrantedResponse response) {
            prefs.putBoolean("street_mode_enabled", !prefs.getBoolean("street_mode_enabled"));
            menuBuilder.refresh();
        }

        @Override
        public void onPermissionDenied(PermissionDeniedResponse response) {
        }

        @Override
        public void onPermissionRationaleShouldBeShown(
                PermissionRequest permission,
                PermissionToken token) {
            PermissionDialogs.showPermissionRationale(BaseActivity.this, token, 0);
        }
    };

    /**
     * Unlike showRemoveAdsDialogIfResumed, this does no lifecycle check; it runs 300 ms after the
     * drawer starts closing.
     */
    private void showRemoveAdsDialog() {
        new RemoveAdsDialog().show(getSupportFragmentManager(), "dialog_remove_ads");
    }

    /**
     * Cases that set intent are started once at the end; cases 7 and 11 start a store intent
     * themselves and return, falling back to the web URL through the shared start when no app
     * handles the market scheme. For example, id 1 starts ScheduledSmsActivity, while id 0 only
     * runs the permission flow and starts nothing here; ids outside 0 to 11 start nothing.
     */
    private void onDrawerItemSelected(int id) {
        // Selection mode on the list is cleared for every drawer item, so a contextual action
        // state never persists behind a newly opened screen.
        pagerAdapter.getFirstPage().exitSelectionMode();

        Intent intent = null;
        switch (id) {
            case 0:
                // Creating a message, backup and statistics all require this app to be the default
                // SMS app; otherwise only a toast is shown and intent stays null.
                if (SmsProvider.isDefaultSmsApp(BaseActivity.this)) {
                    requestContactsPermission();
                } else {
                    Toast.makeText(BaseActivity.this, 
                            "Set Messages as default SMS app to create new message.",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                intent = new Intent(this, ScheduledSmsActivity.class);
                break;
            case 2:
                if (SmsProvider.isDefaultSmsApp(BaseActivity.this)) {
                    intent = new Intent(this, BackupActivity.class);
                } else {
                    Toast.makeText(BaseActivity.this,
                            "Set Messages as default SMS app to use Backup & Restore.",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                if (SmsProvider.isDefaultSmsApp(BaseActivity.this)) {
                    intent = new Intent(this, StatisticsActivity.class);
                } else {
                    Toast.makeText(BaseActivity.this,
                            "Set Messages as default SMS app to show statistics.",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 4:
                binding.drawerLayout.closeDrawer(Gravity.START);
                // The theme toggle waits 300 ms after the close begins rather than running while
                // the drawer is still open.
                new Handler(Looper.getMainLooper()).postDelayed(this::toggleDarkMode, 300);
                break;
            case 5:
                // The camera permission is asked only after the interstitial's onAdClosed. Street mode
                // flips only if the permission is granted.
                adManager.showInterstitialAd(this, new AdCallback() {
                    @Override
                    public void onAdClosed() {
                        Dexter.withContext(BaseActivity.this)
                                .withPermission(Manifest.permission.CAMERA)
                                .withListener(cameraPermissionListener).check();
                    }
                });
                break;
            case 6:
                binding.drawerLayout.closeDrawer(Gravity.START);
                new Handler(Looper.getMainLooper()).postDelayed(this::showRemoveAdsDialog, 300);
                break;
            case 7: {
                // Promoted apps from the remote config open in MoreAppsActivity.
                if (prefs.getJsonArray("external_apps").length() > 0) {
                    intent = new Intent(this, MoreAppsActivity.class);
                    break;
                }
                // startActivity here throws ActivityNotFoundException when no app handles the
                // market scheme; the catch then sets the web URL, which the shared start at the
                // end opens.
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "market://dev?id=YOUR_DEVELOPER_ID"));
                    startActivity(intent);
                    return;
                } catch (ActivityNotFoundException e1) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"));
                }

                break;
            }
            case 8:
                intent = new Intent(this, SettingsActivity.class);
                break;
            case 9:
                intent = new Intent(this, SettingsLockAppActivity.class);
                break;
            case 10:
                // Builds a chooser for sharing the invite text as plain text.
                intent = new ShareCompat.IntentBuilder(this)
                        .setChooserTitle(getText(R.string.invite_title))
                        .setType("text/plain")
                        .setText(getText(R.string.invite_desc))
                        .createChooserIntent();
                break;
            case 11: {
                try {
                    // Opens this app's own store page, using the package name at runtime.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "market://details?id=" + getPackageName()));
                    startActivity(intent);
                    return;
                } catch (ActivityNotFoundException e1) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            getString(R.string.play_store_url)));
                }

                break;
            }
        }
        // Intent is null for flows that started nothing themselves here, such as permission
        // requests, delayed dialogs, ads or toasts.
        if (intent != null) {
            startActivity(intent);
        }
    }

    /* drawer menu */

    private DrawerMenuBuilder menuBuilder;
    /**
     * Routes every drawer tap to onDrawerItemSelected.
     */
    private final DrawerMenuBuilder.ItemListener menuListener = BaseActivity.this::onDrawerItemSelected;

    /**
     * Called by the ads-removed observer; the argument is unused, and the current state is read
     * from AdsApplication. On an even launch, the remove-ads dialog is offered after 1 s if the
     * activity is resumed; on an odd launch, an app-open ad is shown instead.
     */
    private void onAdsStateChanged(Boolean isPurchased) {
        if (AdsApplication.areAdsRemoved()) {
            if (purchasedLifetime) {
                Toast.makeText(this, R.string.ads_removed_lifetime, Toast.LENGTH_LONG).show();
            }
            removeAds();
        }

        if (AdsApplication.showAdOnEvenLaunch) {
            new Handler(Looper.getMainLooper())
                .postDelayed(this::showRemoveAdsDialogIfResumed, 1000);
        } else if (AdsApplication.showAdOnOddLaunch) {
            AdsApplication.getInstance().showAppOpenAd(this);
        }

        AdsApplication.getInstance().loadBannerAd(
                binding.adViewContainer, getWindowManager().getDefaultDisplay());

        // Clearing both flags means later observer callbacks load the banner again but repeat
        // neither the dialog nor the app-open ad.
        AdsApplication.showAdOnEvenLaunch = AdsApplication.showAdOnOddLaunch = false;
    }

    private static void doNothing() {

    }

    /**
     * Returns Unit.INSTANCE to satisfy the callback's return type. When consent is required, a
     * no-op is queued until ads finish initializing; ads are loaded in either case.
     */
    private Unit onConsentChecked(ConsentManager consentManager) {
        if (consentManager.isConsentRequired()) {
            AdsApplication.getInstance().runWhenInitialized(BaseActivity::doNothing);
        }
        loadAds();
        return Unit.INSTANCE;
    }

    private void loadAds() {
        // Registers onAdsStateChanged with this activity passed as the observer's owner.
        AdsApplication.getInstance().observeAdsRemoved(this, this::onAdsStateChanged);
    }

    public void handleRemoveAdsAlarm() {
        // The extra is removed after it is read, so a later call on the same intent does not show
        // the dialog a second time; the 500 ms post still checks that the activity is resumed.
        if (getIntent().getBooleanExtra("remove_ads_alarm_set", false)) {
            getIntent().removeExtra("remove_ads_alarm_set");
            new Handler().postDelayed(this::showRemoveAdsDialogIfResumed, 500);
        }
    }

    /* handle text and images shared from other apps */

    public boolean handleSharedIntent(Intent intent) {
        // Reads only ACTION_SEND with text/plain or image types. It returns true only when this
        // app is the default SMS app and the contact request was started; onCreate then skips
        // consent and ad setup. Because the fields are never cleared, content kept from an earlier
        // share also triggers this path.
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.equals("text/plain")) {
                sharedText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            } else if (type.startsWith("image/")) {
                sharedStream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
        }

        if (sharedText != null || sharedStream != null) {
            if (SmsProvider.isDefaultSmsApp(BaseActivity.this)) {
                requestContactsPermission();
                return true;
            } else {
                Toast.makeText(this, getString(R.string.default_app_text),
                        Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    /**
     * Clears ad state and the banner views, then refreshes the list's promo and default-app state,
     * the drawer and the video-call item. It needs onCreate to have run, since it reads binding,
     * pagerAdapter and menuBuilder.
     */
    public void removeAds() {
        AdsApplication.getInstance().clearAds();
        binding.adViewContainer.removeAllViews();
        pagerAdapter.getFirstPage().hidePromo();
        pagerAdapter.getFirstPage().refreshDefaultAppState();
        menuBuilder.refresh();
        ViewUtils.updateVideoCallMenu(videoCallItem, getPackageManager());
    }

    public void checkRemoveAdsPurchase() {
        // A positive count disables ads for a day; otherwise any open remove-ads dialog has its
        // button reset.
        if (removedAdsCount > 0) {
            Toast.makeText(this, R.string.ads_removed_24, Toast.LENGTH_LONG).show();
            AdsApplication.disableAdsForDay();
            removeAds();
        } else {
            RemoveAdsDialog dialog = findRemoveAdsDialog();
            if (dialog != null) {
                dialog.resetRemoveAdsButton();
            }
        }
    }

    public void refreshRemoveAdsDialog() {
        // Does nothing when no remove-ads dialog is attached.
        RemoveAdsDialog dialog = findRemoveAdsDialog();
        if (dialog != null) {
            dialog.showError();
        }
    }

    public void closeRemoveAdsDialog() {
        androidx.fragment.app.DialogFragment dialog = findRemoveAdsDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        // showRewardedAd runs even when no dialog was found.
        showRewardedAd();
    }

    /**
     * Subclasses decide how the rewarded ad is shown; closeRemoveAdsDialog calls this every time.
     */
    public abstract void showRewardedAd();

    public void setActionBarTitle(String title) {
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in this order: close the drawer, leave selection mode on the list,
        // return to the first page; only then does the default back behaviour run.
        if (binding.drawerLayout.isDrawerOpen(Gravity.START)) {
            binding.drawerLayout.closeDrawer(Gravity.START);
        } else if (pagerAdapter != null && pagerAdapter.getFirstPage() != null
                    && pagerAdapter.getFirstPage().isSelectionMode()) {
            pagerAdapter.getFirstPage().exitSelectionMode();
        } else if (binding.viewPager.getCurrentItem() > 0) {
            binding.viewPager.setCurrentItem(0, true);
        } else {
            super.onBackPressed();
        }
    }

    /* action bar & action mode button handling */

    public void setAdBannerVisibility(int visibility) {
        // Closing the drawer sets the container VISIBLE again, whatever value was set here
        // earlier.
        binding.adViewContainer.setVisibility(visibility);
    }

    public void onClickDelete(View view) {
        // Both click handlers delegate to the list fragment on the first page and need
        // pagerAdapter to be set.
        pagerAdapter.getFirstPage().onDeleteRequested();
    }

    public void onClickMute(View view) {
        pagerAdapter.getFirstPage().toggleMuteSelected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding must be in place before anything below touches the drawer, pager or ad
        // container.
        binding = MainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        adManager = AdsApplication.getInstance();
        prefs = Prefs.getInstance();

        // Both alarms are scheduled on every creation of this activity, not only on first start.
        AlarmReceiver.scheduleRemoveAdsAlarm(this);
        AlarmReceiver.scheduleDailyAlarms(this);

        // The first-start flag is cleared on the first run and left untouched afterwards.
        if (prefs.getBooleanOr("first_app_start", true)) {
            prefs.putBoolean("first_app_start", false);
        }

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        androidx.appcompat.app.ActionBarDrawerToggle drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this,
                binding.drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu);
        binding.drawerLayout.addDrawerListener(drawerToggle);

        // Syncing after the toggle is added as a listener makes the indicator match the drawer's
        // current open state.
        drawerToggle.syncState();

        // Built before any permission callback can run, because cameraPermissionListener and
        // removeAds call menuBuilder.refresh.
        menuBuilder = new DrawerMenuBuilder(this)
            .setItemListener(menuListener)
            .build();

        // hide ad banner while drawer is open
        binding.drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                binding.adViewContainer.setVisibility(View.GONE);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Restores the banner on every close, paired with hiding it on open.
                binding.adViewContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }
        });

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        // The first page is set before the adapter is attached; the back handling, drawer and
        // click handlers all reach the list through getFirstPage.
        pagerAdapter.setFirstPage(new SmsListFragment());

        binding.viewPager.setAdapter(pagerAdapter);
        binding.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Returning to the first page always drops any selection left on the list.
                if (position == 0) {
                    pagerAdapter.getFirstPage().exitSelectionMode();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // A handled share intent returns early, so consent and ad loading are skipped for this
        // creation.
        if (handleSharedIntent(getIntent())) {
            return;
        }

        if (AdsApplication.areAdsRemoved()) {
            return;
        }

        ConsentManager consentManager = AdsApplication.getInstance().consentManager;
        // When a consent form can be shown, ads load only from its callback; otherwise they load
        // at once.
        if (consentManager.canShowConsentForm()) {
            consentManager.showConsentForm(this, () -> onConsentChecked(consentManager));
        } else {
            loadAds();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // Kept so that removeAds can refresh the item later.
        videoCallItem = menu.findItem(R.id.video_call);
        ViewUtils.updateVideoCallMenu(videoCallItem, getPackageManager());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home button toggles the drawer instead of navigating up.
        if (itemId == android.R.id.home) {
            if (binding.drawerLayout.isDrawerOpen(Gravity.START)) {
                binding.drawerLayout.closeDrawer(Gravity.START);
            } else {
                binding.drawerLayout.openDrawer(Gravity.START);
            }
            return true;
        } else if (itemId == R.id.video_call) {
            // A null launch intent means the package is not installed, so its store page is opened
            // instead, in a browser when no store app is there; NEW_TASK is added in both cases.
            Intent intent = getPackageManager()
                    .getLaunchIntentForPackage("com.recommended.videocall");
            // A null launch intent means the package is not installed, so its store page is opened
            // instead, in a browser when no store app is there. NEW_TASK is added in both cases.
            if (intent == null) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(
                        "market://details?id=com.recommended.videocall"));
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=com.recommended.videocall")));
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

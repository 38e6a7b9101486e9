/*
 * Dialog offering two ways to remove ads: a lifetime purchase or watching a rewarded ad. Each
 * button goes through a static handler to the host activity, held by a weak reference. The
 * lifetime button dismisses the dialog and asks the activity to show ads consent. The watch button
 * disables itself, shows a loading label and asks the activity to load a rewarded ad. The activity
 * then reports back through showError or resetRemoveAdsButton. binding is set in onCreateView, so
 * those methods need the view to exist.
 */
package app.screens;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import app.databinding.RemoveAdsDialogBinding;

import com.evtavia.schedule.android.activities.FlavourMainActivity;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RemoveAdsDialog extends DialogFragment {

    @NotNull
    private RemoveAdsDialogBinding binding;

    @Nullable
    private WeakReference<FlavourMainActivity> activityRef;

    private static final void onLifetimeClicked(@NotNull RemoveAdsDialog dialog, View view) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        dialog.dismiss();
        FlavourMainActivity activity = dialog.activityRef.get();
        if (activity != null) {
            activity.showAdsConsent();
        }

    }

    private static final void onWatchAdClicked(@NotNull RemoveAdsDialog dialog, View view) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        // Disabled while the ad loads, so repeated taps do not request several ads. showError
        // enables the button again.
        dialog.binding.buttonWatchAd.setEnabled(false);
        dialog.binding.buttonWatchAd.setText(com.evtavia.schedule.android.R.string.loading_ad);
        FlavourMainActivity activity = dialog.activityRef.get();
        if (activity != null) {
            activity.loadRewardedAd();
        }

    }

    /**
     * Changes only the label and leaves the button's enabled state as it is.
     */
    public final void resetRemoveAdsButton() {
        this.binding.buttonWatchAd.setText(com.evtavia.schedule.android.R.string.remove_ads_24);
    }

    public void onAttach(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        if (!(context instanceof FlavourMainActivity)) {
            throw new IllegalStateException("Context must be an instance of " + FlavourMainActivity.class.getCanonicalName());
        } else {
            // Only a FlavourMainActivity can host the dialog, because the handlers call its ad
            // methods.
            this.activityRef = new WeakReference(context);
        }
    }

    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        RemoveAdsDialogBinding inflated = RemoveAdsDialogBinding.inflate(inflater, container, false);
        Intrinsics.checkNotNullExpressionValue(inflated, "inflate(inflater, container, false)");
        this.binding = inflated;
        LinearLayout root = this.binding.getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "binding.root");
        return root;
    }

    public void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // The window exists by onStart.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        this.binding.buttonBuy.setText(this.getString(com.evtavia.schedule.android.R.string.remove_ads_lifetime));
        this.binding.buttonBuy.setOnClickListener((v) -> {
            onLifetimeClicked(this, v);
        });
        this.binding.buttonWatchAd.setOnClickListener((v) -> {
            onWatchAdClicked(this, v);
        });
    }

    @NotNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Intrinsics.checkNotNullExpressionValue(dialog, "super.onCreateDialog(savedInstanceState)");
        Window window = dialog.getWindow();
        if (window != null) {
            // The feature must be requested before content is set, which is why it happens here.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    /**
     * Enables the watch button again and restores its label, so another ad can be requested. It
     * also makes the error view visible.
     */
    public final void showError() {
        this.binding.buttonWatchAd.setEnabled(true);
        this.binding.buttonWatchAd.setText(com.evtavia.schedule.android.R.string.remove_ads_24);
        View error = this.binding.error;
        Intrinsics.checkNotNullExpressionValue(error, "binding.error");
        error.setVisibility(View.VISIBLE);
    }
}

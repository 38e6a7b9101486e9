/*
 * Binds the views of the remove-ads dialog layout. inflate expands it and passes its root to bind.
 * bind finds the two buttons, the error text, the icon and the phone number text in order. The
 * binding is built only when all five are present; the first absent one stops the search and is
 * named in a NullPointerException.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBindings;

import com.evtavia.schedule.android.R;

/**
 * All view fields are final and set only by the private constructor from bind, so they stay fixed
 * for the life of the binding.
 */
public final class RemoveAdsDialogBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton buttonBuy;

  @NonNull
  public final AppCompatButton buttonWatchAd;

  @NonNull
  public final TextView error;

  @NonNull
  public final AppCompatImageView icon;

  @NonNull
  public final TextView phoneNumber;

  private RemoveAdsDialogBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton buttonBuy, @NonNull AppCompatButton buttonWatchAd,
      @NonNull TextView error, @NonNull AppCompatImageView icon, @NonNull TextView phoneNumber) {
    this.rootView = rootView;
    this.buttonBuy = buttonBuy;
    this.buttonWatchAd = buttonWatchAd;
    this.error = error;
    this.icon = icon;
    this.phoneNumber = phoneNumber;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RemoveAdsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters; attaching happens below on request, and then
    // parent must be non-null.
    View root = inflater.inflate(R.layout.dialog_remove_ads, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RemoveAdsDialogBinding bind(@NonNull View rootView) {
    // Records the ID being looked up so the exception below can name a missing view.
    int id;
    missingId: {
      // Updating id before each lookup keeps the error in step with the search. For example, if
      // error is absent, both buttons were found, the message names error, and icon and
      // phone_number go unchecked.
      id = R.id.button_buy;
      AppCompatButton buttonBuy = ViewBindings.findChildViewById(rootView, R.id.button_buy);
      if (buttonBuy == null) {
        break missingId;
      }

      id = R.id.button_watch_ad;
      AppCompatButton buttonWatchAd = ViewBindings.findChildViewById(rootView, R.id.button_watch_ad);
      if (buttonWatchAd == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, R.id.error);
      if (error == null) {
        break missingId;
      }

      id = com.applovin.sdk.R.id.icon;
      AppCompatImageView icon = ViewBindings.findChildViewById(rootView, com.applovin.sdk.R.id.icon);
      if (icon == null) {
        break missingId;
      }

      id = R.id.phone_number;
      TextView phoneNumber = ViewBindings.findChildViewById(rootView, R.id.phone_number);
      if (phoneNumber == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root, otherwise ClassCastException.
      return new RemoveAdsDialogBinding((LinearLayout) rootView, buttonBuy, buttonWatchAd, error,
          icon, phoneNumber);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

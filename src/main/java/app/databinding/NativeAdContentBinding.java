/*
 * Binds the nine views inside a native ad's content area. NativeAdBinding.bind calls it with the
 * view found under the content ID. bind looks up each child in a fixed order and builds the
 * binding only when all are found. The first absent view is reported by resource name in a
 * NullPointerException, and the rest are not searched.
 */
package app.databinding;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.ads.nativead.AdChoicesView;
import com.evtavia.schedule.android.R;

/**
 * Has no inflate or getRoot; the root is kept private, and instances come only from bind on an
 * existing view.
 */
public final class NativeAdContentBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView adBody;

  @NonNull
  public final AppCompatButton adButton;

  @NonNull
  public final AdChoicesView adChoices;

  @NonNull
  public final TextView adHeadline;

  @NonNull
  public final AppCompatImageView adIcon;

  @NonNull
  public final AppCompatImageView adImage;

  @NonNull
  public final RatingBar adRatingBar;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final View delimiter;

  private NativeAdContentBinding(@NonNull ConstraintLayout rootView, @NonNull TextView adBody,
      @NonNull AppCompatButton adButton, @NonNull AdChoicesView adChoices,
      @NonNull TextView adHeadline, @NonNull AppCompatImageView adIcon,
      @NonNull AppCompatImageView adImage, @NonNull RatingBar adRatingBar,
      @NonNull CardView cardView, @NonNull View delimiter) {
    this.rootView = rootView;
    this.adBody = adBody;
    this.adButton = adButton;
    this.adChoices = adChoices;
    this.adHeadline = adHeadline;
    this.adIcon = adIcon;
    this.adImage = adImage;
    this.adRatingBar = adRatingBar;
    this.cardView = cardView;
    this.delimiter = delimiter;
  }

  /**
   * rootView must be the content container itself, since its children are searched and it is cast
   * to ConstraintLayout for the root field.
   */
  @NonNull
  public static NativeAdContentBinding bind(@NonNull View rootView) {
    // Records the ID being looked up so the exception below can name a missing view.
    int id;
    // A break leaves id on the failing step. For example, if ad_rating_bar is absent, the first
    // six views have been found, card_view and delimiter are skipped, and the message names
    // ad_rating_bar.
    missingId: {
      id = R.id.ad_body;
      TextView adBody = ViewBindings.findChildViewById(rootView, R.id.ad_body);
      if (adBody == null) {
        break missingId;
      }

      id = R.id.ad_button;
      AppCompatButton adButton = ViewBindings.findChildViewById(rootView, R.id.ad_button);
      if (adButton == null) {
        break missingId;
      }

      id = R.id.ad_choices;
      AdChoicesView adChoices = ViewBindings.findChildViewById(rootView, R.id.ad_choices);
      if (adChoices == null) {
        break missingId;
      }

      id = R.id.ad_headline;
      TextView adHeadline = ViewBindings.findChildViewById(rootView, R.id.ad_headline);
      if (adHeadline == null) {
        break missingId;
      }

      id = R.id.ad_icon;
      AppCompatImageView adIcon = ViewBindings.findChildViewById(rootView, R.id.ad_icon);
      if (adIcon == null) {
        break missingId;
      }

      id = R.id.ad_image;
      AppCompatImageView adImage = ViewBindings.findChildViewById(rootView, R.id.ad_image);
      if (adImage == null) {
        break missingId;
      }

      id = R.id.ad_rating_bar;
      RatingBar adRatingBar = ViewBindings.findChildViewById(rootView, R.id.ad_rating_bar);
      if (adRatingBar == null) {
        break missingId;
      }

      id = R.id.card_view;
      CardView cardView = ViewBindings.findChildViewById(rootView, R.id.card_view);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.delimiter;
      // delimiter is kept as a plain View, so a view of any type with this ID satisfies the
      // lookup.
      View delimiter = ViewBindings.findChildViewById(rootView, R.id.delimiter);
      if (delimiter == null) {
        break missingId;
      }

      // The cast needs the content view to be a ConstraintLayout; otherwise ClassCastException is
      // thrown after all children were found.
      return new NativeAdContentBinding((ConstraintLayout) rootView, adBody, adButton, adChoices,
          adHeadline, adIcon, adImage, adRatingBar, cardView, delimiter);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the views of an SMS thread list item. inflate expands the layout and passes its root to
 * bind. bind finds eight required children in order and reuses the root itself as the content
 * container. The first child not found stops the search and its resource name goes into a
 * NullPointerException, so no binding is built in that case.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.evtavia.schedule.android.R;

public final class ItemSmsThreadBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView attachment;

  @NonNull
  public final TextView body;

  @NonNull
  public final TextView date;

  @NonNull
  public final AppCompatImageView image;

  /**
   * Same object as rootView, reachable through both getRoot and this field; bind sets it from the
   * cast root, not from a child lookup.
   */
  @NonNull
  public final ConstraintLayout contentContainer;

  @NonNull
  public final AppCompatImageView mute;

  @NonNull
  public final TextView name;

  @NonNull
  public final AppCompatImageView selection;

  @NonNull
  public final AppCompatImageView type;

  private ItemSmsThreadBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView attachment, @NonNull TextView body, @NonNull TextView date,
      @NonNull AppCompatImageView image, @NonNull ConstraintLayout contentContainer,
      @NonNull AppCompatImageView mute, @NonNull TextView name,
      @NonNull AppCompatImageView selection, @NonNull AppCompatImageView type) {
    this.rootView = rootView;
    this.attachment = attachment;
    this.body = body;
    this.date = date;
    this.image = image;
    this.contentContainer = contentContainer;
    this.mute = mute;
    this.name = name;
    this.selection = selection;
    this.type = type;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSmsThreadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent provides layout parameters only; the view is added to it below when
    // attachToParent is true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.item_sms_thread, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSmsThreadBinding bind(@NonNull View rootView) {
    // Records the ID being looked up so the exception below can name a missing view.
    int id;
    missingId: {
      // Lookups run in a fixed order with id updated before each, so a break reports the first
      // absent view. For example, if date is absent, attachment and body were found and the
      // message names date.
      id = R.id.attachment;
      AppCompatImageView attachment = ViewBindings.findChildViewById(rootView, R.id.attachment);
      if (attachment == null) {
        break missingId;
      }

      id = R.id.body;
      TextView body = ViewBindings.findChildViewById(rootView, R.id.body);
      if (body == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, R.id.date);
      if (date == null) {
        break missingId;
      }

      id = com.applovin.sdk.R.id.image;
      AppCompatImageView image = ViewBindings.findChildViewById(rootView, com.applovin.sdk.R.id.image);
      if (image == null) {
        break missingId;
      }

      // The root is cast rather than searched for, so this step updates no id and cannot break; it
      // throws ClassCastException if the root is not a ConstraintLayout.
      ConstraintLayout contentContainer = (ConstraintLayout) rootView;

      id = R.id.mute;
      AppCompatImageView mute = ViewBindings.findChildViewById(rootView, R.id.mute);
      if (mute == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, R.id.name);
      if (name == null) {
        break missingId;
      }

      id = R.id.selection;
      AppCompatImageView selection = ViewBindings.findChildViewById(rootView, R.id.selection);
      if (selection == null) {
        break missingId;
      }

      id = R.id.type;
      AppCompatImageView type = ViewBindings.findChildViewById(rootView, R.id.type);
      if (type == null) {
        break missingId;
      }

      // contentContainer is passed both as the root and as the container field, so both fields
      // hold one object.
      return new ItemSmsThreadBinding(contentContainer, attachment, body, date, image,
          contentContainer, mute, name, selection, type);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

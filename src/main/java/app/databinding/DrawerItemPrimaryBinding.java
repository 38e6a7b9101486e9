/*
 * Binds the views of a primary drawer row. inflate expands the layout, optionally adds it to the
 * parent, then calls bind. bind finds five required children in a fixed order and builds the
 * binding only when every one is present. The first lookup that returns null ends the search and
 * is reported by resource name in a NullPointerException.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBindings;

import com.evtavia.schedule.android.R;

public final class DrawerItemPrimaryBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView additionalIcon;

  @NonNull
  public final LinearLayout background;

  @NonNull
  public final AppCompatImageView icon;

  @NonNull
  public final SwitchCompat itemSwitch;

  @NonNull
  public final TextView text;

  private DrawerItemPrimaryBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView additionalIcon, @NonNull LinearLayout background,
      @NonNull AppCompatImageView icon, @NonNull SwitchCompat itemSwitch, @NonNull TextView text) {
    this.rootView = rootView;
    this.additionalIcon = additionalIcon;
    this.background = background;
    this.icon = icon;
    this.itemSwitch = itemSwitch;
    this.text = text;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerItemPrimaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and adding the view by hand keeps parent-derived layout
    // parameters while letting the caller decide on attachment; attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.drawer_item_primary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerItemPrimaryBinding bind(@NonNull View rootView) {
    // Records the ID being looked up so the exception below can name a missing view.
    int id;
    // Each step sets id before its lookup, so a break leaves id on the view that failed. For
    // example, if item_switch is absent, additional_icon, background and icon are already found,
    // text is never searched, and the message names item_switch.
    missingId: {
      id = R.id.additional_icon;
      AppCompatImageView additionalIcon = ViewBindings.findChildViewById(rootView, R.id.additional_icon);
      if (additionalIcon == null) {
        break missingId;
      }

      id = R.id.background;
      LinearLayout background = ViewBindings.findChildViewById(rootView, R.id.background);
      if (background == null) {
        break missingId;
      }

      // The same constant is assigned to id and used for the lookup, keeping the error message in
      // step with the search.
      id = com.applovin.sdk.R.id.icon;
      AppCompatImageView icon = ViewBindings.findChildViewById(rootView, com.applovin.sdk.R.id.icon);
      if (icon == null) {
        break missingId;
      }

      id = R.id.item_switch;
      SwitchCompat itemSwitch = ViewBindings.findChildViewById(rootView, R.id.item_switch);
      if (itemSwitch == null) {
        break missingId;
      }

      id = com.applovin.sdk.R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, com.applovin.sdk.R.id.text);
      if (text == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout, otherwise ClassCastException.
      return new DrawerItemPrimaryBinding((LinearLayout) rootView, additionalIcon, background, icon,
          itemSwitch, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

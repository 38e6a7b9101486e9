/*
 * Inflates the drawer divider layout and binds its single divider child. bind throws a
 * NullPointerException naming the divider resource when that child cannot be found under the root.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.evtavia.schedule.android.R;

public final class DrawerItemDividerBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View divider;

  private DrawerItemDividerBinding(@NonNull LinearLayout rootView, @NonNull View divider) {
    this.rootView = rootView;
    this.divider = divider;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerItemDividerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attaching happens below and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.drawer_item_divider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerItemDividerBinding bind(@NonNull View rootView) {
    View divider = ViewBindings.findChildViewById(rootView, R.id.divider);
    if (divider == null) {
      String missingId =
          rootView.getResources().getResourceName(R.id.divider);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast requires the root to be a LinearLayout, otherwise ClassCastException.
    return new DrawerItemDividerBinding((LinearLayout) rootView, divider);
  }
}

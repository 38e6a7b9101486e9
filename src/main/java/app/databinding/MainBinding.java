/*
 * Binds the main screen's views. inflate expands the layout and passes its root to bind. bind
 * finds the ad container, navigation view, recycler view and view pager as children and takes the
 * drawer layout from the root itself. The binding is built only when all four lookups succeed;
 * otherwise the first one that fails is named in a NullPointerException.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.applovin.sdk.R;
import com.google.android.material.navigation.NavigationView;

public final class MainBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final LinearLayout adViewContainer;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final NavigationView navigationView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ViewPager viewPager;

  private MainBinding(@NonNull DrawerLayout rootView, @NonNull LinearLayout adViewContainer,
      @NonNull DrawerLayout drawerLayout, @NonNull NavigationView navigationView,
      @NonNull RecyclerView recyclerView, @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.adViewContainer = adViewContainer;
    this.drawerLayout = drawerLayout;
    this.navigationView = navigationView;
    this.recyclerView = recyclerView;
    this.viewPager = viewPager;
  }

  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root has no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent only supplies layout parameters; attaching happens below when requested, and then
    // parent must be non-null.
    View root = inflater.inflate(com.evtavia.schedule.android.R.layout.activity_main, parent,
        false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    // Records the ID being looked up so the exception below can name a missing view.
    int id;
    missingId: {
      id = R.id.ad_view_container;
      LinearLayout adViewContainer = ViewBindings.findChildViewById(rootView, R.id.ad_view_container);
      if (adViewContainer == null) {
        break missingId;
      }

      // The drawer layout is the cast root, not a looked-up child, so id is not updated here. A
      // root of another type throws ClassCastException before the navigation view is searched.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      // id is set before each lookup so that a break names that view. For example, a layout
      // without recycler_view fails after navigation_view is found, and view_pager is never
      // checked.
      id = com.evtavia.schedule.android.R.id.navigation_view;
      NavigationView navigationView = ViewBindings.findChildViewById(rootView,
          com.evtavia.schedule.android.R.id.navigation_view);
      if (navigationView == null) {
        break missingId;
      }

      id = com.evtavia.schedule.android.R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView,
          com.evtavia.schedule.android.R.id.recycler_view);
      if (recyclerView == null) {
        break missingId;
      }

      id = com.evtavia.schedule.android.R.id.view_pager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView,
          com.evtavia.schedule.android.R.id.view_pager);
      if (viewPager == null) {
        break missingId;
      }

      // rootView and drawerLayout refer to the same object, reached through getRoot and through
      // the public field.
      return new MainBinding((DrawerLayout) rootView, adViewContainer, drawerLayout, navigationView,
          recyclerView, viewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

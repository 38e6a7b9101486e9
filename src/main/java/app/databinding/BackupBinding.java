/*
 * Binds the views of the backup layout into typed fields. inflate expands the layout and hands its
 * root to bind. bind looks up each required child by ID and builds the binding only when every one
 * is found. When a lookup fails, bind stops there and throws a NullPointerException naming that
 * view's resource.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.applovin.sdk.R;

/**
 * All four view fields and the root are final and set once by the private constructor, so
 * instances come only from bind.
 */
public final class BackupBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout adViewContainer;

  @NonNull
  public final Button backupNow;

  @NonNull
  public final TextView lastBackup;

  @NonNull
  public final LinearLayout restoreBackup;

  private BackupBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout adViewContainer,
      @NonNull Button backupNow, @NonNull TextView lastBackup,
      @NonNull LinearLayout restoreBackup) {
    this.rootView = rootView;
    this.adViewContainer = adViewContainer;
    this.backupNow = backupNow;
    this.lastBackup = lastBackup;
    this.restoreBackup = restoreBackup;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BackupBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout parameters from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BackupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout parameters that suit
    // parent without adding the view; the add happens below only on request, and then parent must
    // be non-null.
    View root = inflater.inflate(com.evtavia.schedule.android.R.layout.activity_backup, parent,
        false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BackupBinding bind(@NonNull View rootView) {
    // Records the ID being looked up so the exception below can name a missing view.
    int id;
    missingId: {
      id = R.id.ad_view_container;
      LinearLayout adViewContainer = ViewBindings.findChildViewById(rootView, R.id.ad_view_container);
      if (adViewContainer == null) {
        break missingId;
      }

      id = com.evtavia.schedule.android.R.id.backup_now;
      Button backupNow = ViewBindings.findChildViewById(rootView,
          com.evtavia.schedule.android.R.id.backup_now);
      if (backupNow == null) {
        break missingId;
      }

      id = com.evtavia.schedule.android.R.id.last_backup;
      TextView lastBackup = ViewBindings.findChildViewById(rootView,
          com.evtavia.schedule.android.R.id.last_backup);
      if (lastBackup == null) {
        break missingId;
      }

      id = com.evtavia.schedule.android.R.id.restore_backup;
      LinearLayout restoreBackup = ViewBindings.findChildViewById(rootView,
          com.evtavia.schedule.android.R.id.restore_backup);
      if (restoreBackup == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; a root of another type throws
      // ClassCastException here.
      return new BackupBinding((LinearLayout) rootView, adViewContainer, backupNow, lastBackup,
          restoreBackup);
    }
    // Reached only through a break, with id still holding the first lookup that returned null. For
    // example, if backup_now is absent, the message names that resource and last_backup is never
    // checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

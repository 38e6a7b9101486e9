/*
 * Binds the native ad layout. The root is used as the NativeAdView itself, and its content child
 * is bound by NativeAdContentBinding.bind, which checks that child's own views. An absent content
 * child throws here; an absent view inside it throws from the nested bind.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.applovin.sdk.R;
import com.google.android.gms.ads.nativead.NativeAdView;

public final class NativeAdBinding {
  @NonNull
  private final NativeAdView rootView;

  @NonNull
  public final NativeAdView nativeAdView;

  @NonNull
  public final NativeAdContentBinding content;

  private NativeAdBinding(@NonNull NativeAdView rootView, @NonNull NativeAdView nativeAdView,
      @NonNull NativeAdContentBinding content) {
    this.rootView = rootView;
    this.nativeAdView = nativeAdView;
    this.content = content;
  }

  @NonNull
  public NativeAdView getRoot() {
    return rootView;
  }

  @NonNull
  public static NativeAdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(com.evtavia.schedule.android.R.layout.native_ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NativeAdBinding bind(@NonNull View rootView) {
    // The cast comes before any lookup, so a root of another type fails with ClassCastException
    // before content is searched.
    NativeAdView nativeAdView = (NativeAdView) rootView;

    View content = ViewBindings.findChildViewById(rootView, R.id.content);
    if (content == null) {
      String missingId =
          rootView.getResources().getResourceName(R.id.content);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    NativeAdContentBinding binding_content = NativeAdContentBinding.bind(content);

    // The same view is passed for both rootView and nativeAdView.
    return new NativeAdBinding(nativeAdView, nativeAdView, binding_content);
  }
}

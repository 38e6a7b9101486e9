// Stand-in for com.google.android.gms.ads.rewarded.RewardedAd of the Google Mobile Ads SDK (not served):
// showing it grants a reward of 1 before it is dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdStandIn;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedAd extends FullScreenAd {
  public static void load(Context context, String adUnitId, AdRequest request,
      RewardedAdLoadCallback callback) {
    AdStandIn.answer(callback, new RewardedAd() {});
  }

  public void show(Activity activity, OnUserEarnedRewardListener listener) {
    // Always grants 1 of type "reward" on the next main-loop turn, just before dismissal.
    present(() -> listener.onUserEarnedReward(new RewardItem() {
      public int getAmount() { return 1; }

      public String getType() { return "reward"; }
    }));
  }
}

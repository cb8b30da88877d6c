// Stand-in for AdMob's ad serving (its servers and its full-screen ad activity), not an AdMob class:
// a run or a test gives it the ad units it serves, each with its mediation group name and reward.
// A load of a served unit answers with an ad of that unit, any other unit finds no fill (code 3).
// A shown ad is a full-screen dialog over the activity showing its unit: a click on it is a click on
// the ad, closing the dialog dismisses the ad, and an ad shows only once.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class StandInAds {
    private static final Map<String, StandInAds> _servedUnits = new HashMap<>();

    private final String _mediationGroupName;
    private final String _rewardType;
    private final int _rewardAmount;

    private StandInAds(String mediationGroupName, String rewardType, int rewardAmount) {
        _mediationGroupName = mediationGroupName;
        _rewardType = rewardType;
        _rewardAmount = rewardAmount;
    }

    /**
     * Serves the ad unit from now on; the reward is what a rewarded ad of the unit gives.
     */
    public static void serveAdUnit(String adUnitId, String mediationGroupName, String rewardType, int rewardAmount) {
        _servedUnits.put(adUnitId, new StandInAds(mediationGroupName, rewardType, rewardAmount));
    }

    /**
     * Answers later on the main thread, as AdMob does.
     */
    public static <T extends Ad> void load(String adUnitId, AdLoadCallback<T> callback, Function<String, T> newAd) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (_servedUnits.containsKey(adUnitId)) {
                callback.onAdLoaded(newAd.apply(adUnitId));
            } else {
                callback.onAdFailedToLoad(new LoadAdError(3, "No fill for ad unit " + adUnitId + ".", "com.google.android.gms.ads"));
            }
        });
    }

    public abstract static class Ad {
        private final String _adUnitId;
        private final StandInAds _unit;
        private final ResponseInfo _responseInfo;
        private FullScreenContentCallback _callback = new FullScreenContentCallback() { };
        private boolean _shown = false;

        protected Ad(String adUnitId) {
            _adUnitId = adUnitId;
            _unit = _servedUnits.get(adUnitId);
            Bundle extras = new Bundle();
            extras.putString("mediation_group_name", _unit._mediationGroupName);
            _responseInfo = new ResponseInfo(extras);
        }

        public ResponseInfo getResponseInfo() {
            return _responseInfo;
        }

        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            _callback = callback;
        }

        protected void showOn(Activity activity, OnUserEarnedRewardListener rewardListener) {
            if (_shown) {
                _callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
                return;
            }
            _shown = true;
            TextView content = new TextView(activity);
            content.setText(_adUnitId);
            content.setOnClickListener(v -> _callback.onAdClicked());
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(content);
            dialog.setOnDismissListener(d -> _callback.onAdDismissedFullScreenContent());
            dialog.show();
            _callback.onAdShowedFullScreenContent();
            _callback.onAdImpression();
            if (rewardListener != null) {
                rewardListener.onUserEarnedReward(new RewardItem() {
                    public int getAmount() {
                        return _unit._rewardAmount;
                    }

                    public String getType() {
                        return _unit._rewardType;
                    }
                });
            }
        }
    }
}

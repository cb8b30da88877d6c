/*
 * Created by AdMob._initializeFromJNI from the native cbRef and cbDataRef, so every event raised
 * by the dispatchers and listener implementations reaches native code through the matching static
 * BradeRoSdkLib method.
 */
package com.bradero.ghsdk.reflection.admob;

import com.bradero.ghsdk.BradeRoSdkLib;
import com.bradero.ghsdk.Types;

/**
 * Forwards every listener event to BradeRoSdkLib. The callback and callback data references
 * received at initialization are passed back unchanged on each call.
 */
public class AdMobListenerJNI implements IAdMobListener {

    private final long _callback;
    private final long _callbackData;

    public AdMobListenerJNI(long callback, long callbackData) {
        _callback = callback;
        _callbackData = callbackData;
    }

    @Override
    public void onAdClicked(long adUnitHash, long adUnitGroupHash) {
        BradeRoSdkLib.AdMobOnAdClicked(_callback, _callbackData, adUnitHash, adUnitGroupHash);
    }

    @Override
    public void onAdDismissedFSContent(long adUnitHash, long adUnitGroupHash) {
        BradeRoSdkLib.AdMobOnAdDismissedFSContent(_callback, _callbackData, adUnitHash, adUnitGroupHash);
    }

    @Override
    public void onAdFailedToLoad(long adUnitHash, Types.ResultCode resultCode, String error) {
        // The only event that converts its data: the ResultCode enum crosses as
        // resultCode.toInt(), while the error text is passed as received.
        BradeRoSdkLib.AdMobOnAdFailedToLoad(_callback, _callbackData, adUnitHash, resultCode.toInt(), error);
    }

    @Override
    public void onAdFailedToShowFSContent(long adUnitHash, long adUnitGroupHash) {
        BradeRoSdkLib.AdMobOnAdFailedToShowFSContent(_callback, _callbackData, adUnitHash, adUnitGroupHash);
    }

    @Override
    public void onAdImpression(long adUnitHash, long adUnitGroupHash) {
        BradeRoSdkLib.AdMobOnAdImpression(_callback, _callbackData, adUnitHash, adUnitGroupHash);
    }

    @Override
    public void onAdLoaded(long adUnitHash) {
        // Carries no group hash, because that value is supplied only when an ad is shown, after it
        // has loaded.
        BradeRoSdkLib.AdMobOnAdLoaded(_callback, _callbackData, adUnitHash);
    }

    @Override
    public void onAdShowedFSContent(long adUnitHash, long adUnitGroupHash) {
        BradeRoSdkLib.AdMobOnAdShowedFSContent(_callback, _callbackData, adUnitHash, adUnitGroupHash);
    }

    @Override
    public void onInitialized(String error) {
        BradeRoSdkLib.AdMobOnInitialized(_callback, _callbackData, error);
    }

    /**
     * Raised through the reward listener proxy that showRewardedAd builds, with the hashes given
     * to that show.
     */
    @Override
    public void onUserEarnedReward(long adUnitHash, long adUnitGroupHash) {
        BradeRoSdkLib.AdMobOnUserEarnedReward(_callback, _callbackData, adUnitHash, adUnitGroupHash);
    }
}

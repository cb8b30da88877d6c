/*
 * Ad units appear only as hash values. Load events carry the unit hash alone, full-screen and
 * reward events also carry a group hash, and onInitialized gets an error text.
 */
package com.bradero.ghsdk.reflection.admob;

import com.bradero.ghsdk.Types;

/**
 * Receives the AdMob events of initialization, loads and full-screen content.
 */
public interface IAdMobListener {

    void onAdClicked(long adUnitHash, long adUnitGroupHash);

    void onAdDismissedFSContent(long adUnitHash, long adUnitGroupHash);

    void onAdFailedToLoad(long adUnitHash, Types.ResultCode resultCode, String error);

    void onAdFailedToShowFSContent(long adUnitHash, long adUnitGroupHash);

    void onAdImpression(long adUnitHash, long adUnitGroupHash);

    void onAdLoaded(long adUnitHash);

    void onAdShowedFSContent(long adUnitHash, long adUnitGroupHash);

    void onInitialized(String error);

    void onUserEarnedReward(long adUnitHash, long adUnitGroupHash);
}

// Stand-in for AdMob's OnInitializationCompleteListener (the AdMob SDK is not served).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}

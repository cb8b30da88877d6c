// Stand-in for AdMob's InitializationStatus (the AdMob SDK is not served); no member is called.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}

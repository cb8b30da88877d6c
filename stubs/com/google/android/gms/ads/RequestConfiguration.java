// Stand-in for AdMob's RequestConfiguration (the AdMob SDK is not served): keeps the test device ids.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only test device ids and no getter; AdMob's class also holds content ratings.
 */
public class RequestConfiguration {
    final List<String> _testDeviceIds;

    RequestConfiguration(List<String> testDeviceIds) {
        _testDeviceIds = testDeviceIds;
    }

    public static class Builder {
        private final List<String> _testDeviceIds = new ArrayList<>();

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            _testDeviceIds.clear();
            if (testDeviceIds != null) {
                _testDeviceIds.addAll(testDeviceIds);
            }
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(new ArrayList<>(_testDeviceIds));
        }
    }
}

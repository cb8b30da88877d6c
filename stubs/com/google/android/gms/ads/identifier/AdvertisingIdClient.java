// Stand-in for Play services' advertising id client (Google Play can't run here): an id made once
// per app and kept in its SharedPreferences; like the service, it refuses the main thread.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.appset.AppSetIdClient;

import java.io.IOException;

public class AdvertisingIdClient {
    public static class Info {
        private final String _id;

        Info(String id) {
            _id = id;
        }

        public String getId() {
            return _id;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        return new Info(AppSetIdClient.keptId(context, "ad_id"));
    }
}

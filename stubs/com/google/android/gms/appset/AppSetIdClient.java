// Stand-in for Play services' AppSet client (Google Play can't run here): answers a task of the
// real play-services-tasks with a developer-scope id made once per app and kept in its
// SharedPreferences.
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class AppSetIdClient {
    private final Context _context;

    AppSetIdClient(Context context) {
        _context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<AppSetIdInfo> getAppSetIdInfo() {
        return Tasks.forResult(new AppSetIdInfo(keptId(_context, "appset_id"), AppSetIdInfo.SCOPE_DEVELOPER));
    }

    /** The id stored under key in the app's stand-in preferences, made on first use. */
    public static synchronized String keptId(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("gms_stand_in", Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }
}

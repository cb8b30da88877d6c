// Stand-in for Firebase Crashlytics (only talks to Firebase, which can't run here): keeps the
// lines given to log() in memory, in order.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics _instance = new FirebaseCrashlytics();
    private final List<String> _lines = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return _instance;
    }

    public synchronized void log(String message) {
        _lines.add(message);
    }

    /** The lines logged so far (a copy). */
    public synchronized List<String> getLines() {
        return new ArrayList<>(_lines);
    }
}

/*
 * Exposes a small key-to-JSON-string store to other callers through the Android content provider
 * interface, and also performs SDK startup when the OS creates the provider. onCreate checks the
 * app through Util, loads the native library through BradeRoSdkLib.initialize, initializes
 * Platform and registers activity lifecycle callbacks. insert writes one key's string through
 * SharedStorage, and query reads one key back as a one-column cursor. Every data call first passes
 * checkRequest, which needs Util.isGHApp to be true, the native library to be loaded and the URI
 * to match; any failure is logged and null is returned. delete and update do nothing and return 0.
 */
package com.bradero.ghsdk;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * The main SDK class, a content provider that is instantiated automatically by the Android OS.
 */
public class BradeRoSDKProvider extends ContentProvider {

    /**
     * A URI matches only when its authority is exactly this string and its path is exactly
     * SHARED_STORAGE_PATH; any other path, including sub-paths, is rejected.
     */
    public static final String AUTHORITY = "com.bradero.gca.provider.GHSDK_PROVIDER";
    public static final String SHARED_STORAGE_PATH = "sharedStorage";
    private static final String _tag = "bradero-sdk-provider";
    private static final int SHARED_STORAGE_CODE = 1;
    private static final UriMatcher _uriMatcher;

    static {
        // NO_MATCH is the root code, so any unregistered URI makes match() return -1, which
        // checkRequest treats as a wrong URI.
        _uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        _uriMatcher.addURI(AUTHORITY, SHARED_STORAGE_PATH, SHARED_STORAGE_CODE);
    }

    @Override
    public void attachInfo(@NonNull Context context, @NonNull ProviderInfo info) {
        super.attachInfo(context, info);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        EarlyLogger.debug(_tag, "delete: not supported");
        return 0;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        EarlyLogger.debug(_tag, "getType: called");

        try {
            checkRequest("getType", uri);
            // The same fixed MIME type is returned for every URI that passes checkRequest.
            return "application/json";
        } catch (Exception eOrException) {
            EarlyLogger.error(_tag, "getType: exception caught");
            EarlyLogger.error(_tag, eOrException);
            // Failures are reported as a null type instead of an exception thrown to the caller.
            return null;
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        EarlyLogger.debug(_tag, "insert: called");

        try {
            checkRequest("insert", uri);

            if (values == null) {
                throw new Exception("content values cannot be null");
            }

            // Exactly one pair per call is allowed, so a batch of two keys is rejected as a whole
            // and nothing is stored.
            if (values.size() != 1) {
                throw new Exception("content values must include only one key-value pair");
            }

            String key = values.keySet().iterator().next();

            if (key == null) {
                throw new Exception("content values' key cannot be null");
            }

            if (key.isEmpty()) {
                throw new Exception("content values' key cannot be an empty string");
            }

            EarlyLogger.debug(_tag, "insert: key = " + key);

            // getAsString gives the string form of a non-string value, or null if the value itself
            // is null; the result goes to storage without JSON validation here.
            String jsonStr = values.getAsString(key);

            EarlyLogger.debug(_tag, "insert: jsonStr = " + jsonStr);

            SharedStorage.instance().setJSONObject(key, jsonStr);

            // The request URI is returned unchanged on success; null is the only failure signal.
            return uri;
        } catch (Exception eOrException) {
            EarlyLogger.error(_tag, "insert: exception caught");
            EarlyLogger.error(_tag, eOrException);
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        EarlyLogger.debug(_tag, "onCreate: called");

        // Falls back to the provider's own context when there is no application context.
        Context context = getContext().getApplicationContext();

        if (context == null) {
            context = getContext();
        }

        Application application = null;

        // Lifecycle callbacks can be registered only on an Application, so they are skipped when
        // the context is not one.
        if (context instanceof Application) {
            application = (Application)context;
        }

        Util.checkIsGHApp(context);
        BradeRoSdkLib.initialize(context);
        Platform.initialize(context);

        if (application != null) {
            application.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks());
        }

        // The provider reports a failed create when Util.isGHApp() is false, and checkRequest
        // reads the same flag later.
        return Util.isGHApp();
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        EarlyLogger.debug(_tag, "query: called");

        try {
            checkRequest("query", uri);

            if (projection == null) {
                throw new Exception("query projection cannot be null");
            }

            if (projection.length != 1) {
                throw new Exception("query projection must include only one column");
            }

            String column = projection[0];

            if (column == null) {
                throw new Exception("query projection's column cannot be null");
            }

            if (column.isEmpty()) {
                throw new Exception("query projection's column cannot be an empty string");
            }

            // The requested column name doubles as the storage key and as the cursor's only column
            // name.
            String key = projection[0];

            MatrixCursor cursor = new MatrixCursor(new String[] {key});

            String jsonStr = SharedStorage.instance().getJSONObject(key);

            // A missing key gives an empty cursor with zero rows; null is returned only when a
            // check fails.
            if (jsonStr != null) {
                EarlyLogger.debug(_tag, "query: jsonStr = " + jsonStr);
                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                rowBuilder.add(jsonStr);
            }
            else {
                EarlyLogger.debug(_tag, "query: jsonStr is null");
            }

            return cursor;
        } catch (Exception eOrException) {
            EarlyLogger.error(_tag, "query: exception caught");
            EarlyLogger.error(_tag, eOrException);
            return null;
        }
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        EarlyLogger.debug(_tag, "update: not supported");
        return 0;
    }

    /**
     * Checks run in this order and the first failure throws with the caller's name as a prefix,
     * for example "query: wrong URI".
     */
    private void checkRequest(String caller, Uri uri) throws Exception {
        if (!Util.isGHApp()) {
            throw new Exception(caller + ": not supported");
        }

        if (!BradeRoSdkLib.isNativeLibLoaded()) {
            throw new Exception(caller + ": native lib not loaded");
        }

        if (_uriMatcher.match(uri) != SHARED_STORAGE_CODE) {
            throw new Exception(caller + ": wrong URI");
        }
    }
}

/*
 * Stores and fetches JSON strings by key through one of two backends, picked once when the
 * singleton is built. If Util.isGHApp() is true, calls go straight to native BradeRoSdkLib
 * functions. Otherwise they go through a content provider that is addressed by the GH app id. The
 * public methods and the static JNI bridges all reach that single instance. Util.checkIsGHApp must
 * run before the first instance() call, since the choice is never revisited, and the provider
 * backend also needs Util's main activity set.
 */
package com.bradero.ghsdk;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class SharedStorage {
    private interface Impl
    {
        String getJSONObject(String key);
        void setJSONObject(String key, String data);
    }

    /**
     * Backend used inside the GH app itself: both calls pass straight through to native functions
     * with no error handling here.
     */
    private static class GHAppImpl implements Impl
    {
        private final static String _tag = "shared-storage-gh-app-impl-java";

        @Override
        public String getJSONObject(String key) {
            Logger.debug(_tag, "getJSONObject: called");
            return BradeRoSdkLib.SharedStorageGetJSONObject(key);
        }

        @Override
        public void setJSONObject(String key, String data) {
            Logger.debug(_tag, "setJSONObject: called");
            BradeRoSdkLib.SharedStorageSetJSONObject(key, data);
        }
    }

    /**
     * Backend used by any other app: it talks to the GH app's content provider, so results depend
     * on that app being installed and exporting the provider.
     */
    private static class GameImpl implements Impl
    {
        private final static String _tag = "shared-storage-game-impl-java";

        private Uri _getURI() {
            return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(Util.GH_APP_ID + ".provider." + "GHSDK_PROVIDER")
                .appendPath("sharedStorage")
                .build();
        }

        @Override
        public String getJSONObject(String key) {
            Logger.debug(_tag, "getJSONObject: called");

            try {
                // The key is sent as the only projection column, with no selection or sort order,
                // so the provider decides which row comes back.
                Cursor c = Util.getMainActivity().getContentResolver().query(
                    _getURI(),
                        new String[]{key},
                        null,
                        null,
                        null);

                String result;
                // Closes the cursor on any failure, attaches a failure of close itself as a
                // suppressed exception, then rethrows, as try-with-resources would.
                try {
                    if (c == null) {
                        // A null cursor is turned into an exception so that it ends in the catch
                        // below and yields null; close is skipped because c is null.
                        throw new Exception("content provider response is null");
                    }

                    if (c.moveToNext()) {
                        // Only the first row is read; if that row has no column named after the
                        // key, getColumnIndexOrThrow throws and the method returns null.
                        result = c.getString(c.getColumnIndexOrThrow(key));
                    }else {
                        Logger.error(_tag, "getJSONObject: content provider returned no data for '" + key + "' key");
                        result = null;
                    }
                } catch (Throwable e) {
                    if (c != null) {
                        try {
                            c.close();
                        } catch (Throwable suppressed) {
                            e.addSuppressed(suppressed);
                        }
                    }
                    // An Exception rethrown here is caught below and turned into null, but an
                    // Error escapes the method.
                    throw e;
                }
                c.close();
                return result;
            } catch (Exception e) {
                Logger.error(_tag, "getJSONObject: exception caught");
                Logger.error(_tag, e);
                return null;
            }
        }

        @Override
        public void setJSONObject(String key, String data) {
            Logger.debug(_tag, "setJSONObject: called");

            try {
                ContentValues values = new ContentValues();
                values.put(key, data);
                // Failures are only logged; the caller gets no signal that the value was not
                // stored.
                Util.getMainActivity().getContentResolver().insert(_getURI(), values);
            } catch (Exception e) {
                Logger.error(_tag, "setJSONObject: exception caught");
                Logger.error(_tag, e);
            }
        }
    }

    // ----------------------------------------------
    // STATIC ATTRIBUTES
    // ----------------------------------------------

    private static SharedStorage _instance = null;

    // ----------------------------------------------
    // CONSTANTS
    // ----------------------------------------------

    private final static String _tag = "shared-storage-java";

    // ----------------------------------------------
    // ATTRIBUTES
    // ----------------------------------------------

    private final Impl _impl;

    // ----------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------

    public SharedStorage() {
        // Picked once per instance; with checkIsGHApp not yet run, the flag is still false and the
        // provider backend is used.
        _impl = Util.isGHApp() ? new GHAppImpl() : new GameImpl();
    }

    // ----------------------------------------------
    // JNI FUNCTION BRIDGES
    // ----------------------------------------------

    private static String _getJSONObjectFromJNI(String key) {
        Logger.debug(_tag, "_getJSONObjectFromJNI: called");
        return instance().getJSONObject(key);
    }

    private static void _setJSONObjectFromJNI(String key, String data) {
        Logger.debug(_tag, "_setJSONObjectFromJNI: called");
        instance().setJSONObject(key, data);
    }

    // ----------------------------------------------
    // METHODS
    // ----------------------------------------------

    public static SharedStorage instance() {
        if (_instance == null) _instance = new SharedStorage();
        return _instance;
    }

    public String getJSONObject(String key) {
        Logger.debug(_tag, "getJSONObject: called");
        return _impl.getJSONObject(key);
    }

    public void setJSONObject(String key, String data) {
        Logger.debug(_tag, "setJSONObject: called");
        _impl.setJSONObject(key, data);
    }
}

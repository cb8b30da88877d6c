// Stand-in for Play services' AppSet id info (Google Play can't run here): an id and its scope.
package com.google.android.gms.appset;

public class AppSetIdInfo {
    public static final int SCOPE_APP = 1;
    public static final int SCOPE_DEVELOPER = 2;

    private final String _id;
    private final int _scope;

    public AppSetIdInfo(String id, int scope) {
        _id = id;
        _scope = scope;
    }

    public String getId() {
        return _id;
    }

    public int getScope() {
        return _scope;
    }
}

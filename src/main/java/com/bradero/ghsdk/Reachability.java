/*
 * Polls Android connectivity once per second and sends each change of network status to native
 * code through BradeRoSdkLib.ReachabilityUpdateStatus. A lazily created singleton keeps the last
 * status sent. initialize starts the polling, whether it is called directly or through
 * _initializeFromJNI. Each check reads Util.getMainActivity, so a non-null activity must be set
 * first.
 */
package com.bradero.ghsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Timer;
import java.util.TimerTask;

class Reachability {
    private interface ReachabilityObtainer {
        Types.NetworkStatus get(Context context);
    }

    private static Reachability _instance = null;

    private boolean _inited;

    protected Types.NetworkStatus _lastNetworkStatus;

    Reachability() {
        _inited = false;
        // Starting at kNotReachable means a first check that finds no network sends nothing; only
        // a later change is reported.
        _lastNetworkStatus = Types.NetworkStatus.kNotReachable;
    }

    public static Reachability instance() {
        if (_instance == null) _instance = new Reachability();
        return _instance;
    }

    // ----------------------------------------------
    // JNI FUNCTION BRIDGES
    // ----------------------------------------------

    private static boolean _initializeFromJNI() {
        return instance().initialize();
    }

    // ----------------------------------------------
    // METHODS
    // ----------------------------------------------

    protected void _updateReachabilityStatus() {
        Types.NetworkStatus networkStatus = currentReachabilityStatus();
        if (networkStatus != _lastNetworkStatus) {
            _lastNetworkStatus = networkStatus;
            BradeRoSdkLib.ReachabilityUpdateStatus(networkStatus.toInt());
        }
    }

    public Types.NetworkStatus currentReachabilityStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Util.getMainActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as reachable, and any active type other than
        // Wi-Fi, such as mobile or Ethernet, is reported as WWAN.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ? Types.NetworkStatus.kReachableViaWiFi : Types.NetworkStatus.kReachableViaWWAN;
        } else {
            return Types.NetworkStatus.kNotReachable;
        }
    }

    public boolean initialize() {
        if (!_inited) {
            _inited = true;
            _updateReachabilityStatus();
            // Delay 0 and period 1000 ms, so the first timed check follows the direct one at once
            // and runs on the Timer's own thread; the Timer is not stored, so nothing here can
            // cancel it.
            new Timer().scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    _updateReachabilityStatus();
                }
            }, 0L, 1000L);
        }

        // Always true after the first call, and later calls start no second Timer.
        return _inited;
    }
}

/*
 * Stand-in for the phone's mobile data connections: a Robolectric shadow of ConnectivityManager
 * that answers the legacy feature and route calls, which Robolectric itself refuses.
 */
package com.android.bip.stubs;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.android.internal.telephony.PhoneConstants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Implements(ConnectivityManager.class)
public class ShadowLegacyConnectivityManager extends ShadowConnectivityManager {
    private static final Map<String, Integer> FEATURE_TYPES = Map.of(
            "enableFOTA", ConnectivityManager.TYPE_MOBILE_FOTA,
            "enableMMS", ConnectivityManager.TYPE_MOBILE_MMS,
            "enableDUN", ConnectivityManager.TYPE_MOBILE_DUN);

    /**
     * When set, the network refuses every feature request.
     */
    public static boolean refused = false;
    private static final Set<String> started = new HashSet<String>();

    @Implementation
    protected int startUsingNetworkFeature(int networkType, String feature) {
        if (refused) {
            return PhoneConstants.APN_REQUEST_FAILED;
        }
        if (!started.add(feature)) {
            return PhoneConstants.APN_ALREADY_ACTIVE;
        }
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, FEATURE_TYPES.get(feature), 0, true,
                NetworkInfo.State.CONNECTED));
        // The connection comes up after the request has been answered.
        new Handler(Looper.getMainLooper()).post(
                () -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
        return PhoneConstants.APN_REQUEST_STARTED;
    }

    @Implementation
    protected int stopUsingNetworkFeature(int networkType, String feature) {
        started.remove(feature);
        return 1;
    }

    /**
     * The host address is ignored. Any host gets a route as soon as a started feature maps to this
     * type, whereas ConnectivityManager asks for a route to that one host.
     */
    @Implementation
    protected boolean requestRouteToHost(int networkType, int hostAddress) {
        return isTypeStarted(networkType);
    }

    @Implementation
    protected boolean requestRouteToHostAddress(int networkType, InetAddress hostAddress) {
        return isTypeStarted(networkType);
    }

    private static boolean isTypeStarted(int networkType) {
        for (String feature : started) {
            if (FEATURE_TYPES.get(feature) == networkType) {
                return true;
            }
        }
        return false;
    }

    @Resetter
    public static void reset() {
        ShadowConnectivityManager.reset();
        refused = false;
        started.clear();
    }
}

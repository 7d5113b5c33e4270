package com.android.bip.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Hears CONNECTIVITY_ACTION broadcasts, keeps the network info of the latest one and messages
 * every registered handler with the message id it registered.
 */
public class NetworkConnectivityListener {
    private final Map<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();
    private Context mContext;
    private boolean mListening = false;
    private NetworkInfo mNetworkInfo;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            for (Map.Entry<Handler, Integer> e : mHandlers.entrySet()) {
                e.getKey().sendEmptyMessage(e.getValue());
            }
        }
    };

    public void registerHandler(Handler target, int what) {
        mHandlers.put(target, what);
    }

    public void unregisterHandler(Handler target) {
        mHandlers.remove(target);
    }

    /**
     * Registers for CONNECTIVITY_ACTION, once however often it is called.
     */
    public void startListening(Context context) {
        if (!mListening) {
            mContext = context;
            context.registerReceiver(mReceiver,
                                     new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mListening = true;
        }
    }

    /**
     * Stops hearing broadcasts, if it was, and forgets the last network info.
     */
    public void stopListening() {
        if (mListening) {
            mContext.unregisterReceiver(mReceiver);
            mContext = null;
            mListening = false;
        }
        mNetworkInfo = null;
    }

    public NetworkInfo getNetworkInfo() {
        return mNetworkInfo;
    }
}

// Stand-in for the TNS (Mediascope) TV audience counter SDK, which no registry serves. Only the
// members the app's ag.counters.TNSCounter calls: the hits are logged, nothing is sent.
package ru.tns.counter;

import android.content.Context;
import android.util.Log;

public class TnsCounter {
    private static final String TAG = "TnsCounter";
    private final String application;

    public TnsCounter(Context context, String application) {
        this.application = application;
    }

    public void hit(String channel, long positionSeconds, boolean heartbeat) {
        Log.i(TAG, application + " hit channel:" + channel + " position:" + positionSeconds + " heartbeat:" + heartbeat);
    }
}

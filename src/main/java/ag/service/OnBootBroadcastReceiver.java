/*
 * Logs the data and action of every broadcast it receives and does nothing else. Its tag is the
 * BroadcastReceiver class name.
 */
package ag.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnBootBroadcastReceiver extends BroadcastReceiver{
    private static final String TAG = BroadcastReceiver.class.getCanonicalName();
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG,"onReceive data:"+intent.getData());
        Log.i(TAG,"onReceive action:"+intent.getAction());
    }

}

// Stand-in for the Valvoro ad player SDK (ru.welsavia.channelone.tv1player), which no registry
// serves. Only the member the app calls: init is logged, no ad service is set up.
package ru.welsavia.channelone.tv1player;

import android.content.Context;
import android.util.Log;

public final class ValvoroSDK {
    private ValvoroSDK() {
    }

    public static void init(Context context) {
        Log.i("ValvoroSDK", "init " + context.getPackageName());
    }
}

// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls: the analytics service interface. A binder that is not a local service gets a proxy that
// sends nothing (the service's remote protocol is not part of this build).
package ru.evlatix.services.analytics;

import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

public interface IAnalyticsService extends IInterface {

    void sendMetrics(String name, String value);

    final class Stub {
        private static final String TAG = "IAnalyticsService";
        private static final String DESCRIPTOR = "ru.evlatix.services.analytics.IAnalyticsService";

        private Stub() {
        }

        public static IAnalyticsService asInterface(IBinder binder) {
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAnalyticsService)
                return (IAnalyticsService) local;
            return new IAnalyticsService() {
                @Override
                public void sendMetrics(String name, String value) {
                    Log.i(TAG, "sendMetrics not sent: " + name);
                }

                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}

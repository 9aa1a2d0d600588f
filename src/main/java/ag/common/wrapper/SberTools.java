/*
 * Reports through a callback whether the device info service answers. A listener, a catch for
 * missing library classes and a delayed main-thread task race to complete one future. Only the
 * first result reaches the callback, and it always arrives on the main thread.
 */
package ag.common.wrapper;

import ag.common.tools.WinTools;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import ru.evlatix.common.binderhelper.BinderHelperFactory2Impl;
import ru.evlatix.common.coroutines.CoroutineDispatchers;
import ru.evlatix.services.published.deviceinfo.PublicDeviceInfoFactory;

/**
 * Checks whether the device is plugged into the Sber services: the device info service answers
 * with the device id. Unlike SberWrapper.checkDevice it also answers false, when no answer comes
 * within TIMEOUT seconds.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class SberTools {
    private static final String TAG = SberTools.class.getSimpleName();
    private static final long TIMEOUT = 3;

    public void plugStatus(SberWrapper.CheckDeviceCallback callback) {
        // Only the first complete call takes effect. For example, an answer at 1 s gives true, and
        // the timeout at 3 s changes nothing.
        CompletableFuture<Boolean> status = new CompletableFuture<>();
        try {
            PublicDeviceInfoFactory.create(
                    WinTools.getContext(),
                    CoroutineDispatchers.INSTANCE.getDefault(),
                    new BinderHelperFactory2Impl())
                    .registerDeviceInfoListener(info -> {
                        Log.i(TAG, "plugStatus deviceId: " + info.getDeviceId());
                        status.complete(true);
                    });
        } catch (NoSuchMethodError | NoSuchFieldError | NoClassDefFoundError e) {
            e.printStackTrace();
            // When the device's library lacks these classes or members, the answer is false at
            // once instead of after the timeout.
            status.complete(false);
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> status.complete(false), TimeUnit.SECONDS.toMillis(TIMEOUT));
        // thenAccept runs on whichever thread completed the future, so the callback is posted to
        // the main thread.
        status
                .thenAccept(plugged -> handler.post(() -> {
                    Log.i(TAG, "plugStatus: " + plugged);
                    callback.onCheck(plugged);
                }));
    }
}

package ag.counters;

import ag.a24h.R;
import ag.a24h.a24hApplication;

import android.util.Log;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

/**
 * Starts Yandex AppMetrica with the build's API key (string yandex_metrica_key) and tracks the
 * activities of the application. A build without a key sends nothing.
 */
public class YandexWrapper {
    private static final String TAG = YandexWrapper.class.getSimpleName();

    public static void initYandex(a24hApplication application) {
        String key = application.getString(R.string.yandex_metrica_key);
        if (key.isEmpty()) {
            Log.i(TAG, "initYandex: no key");
            return;
        }
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(key)
                .withAppVersion(String.valueOf(application.getResources().getInteger(R.integer.ver)))
                .build();
        YandexMetrica.activate(application, config);
        YandexMetrica.enableActivityAutoTracking(application);
        Log.i(TAG, "initYandex");
    }
}

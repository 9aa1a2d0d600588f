package ag.tv.a24h.host;

import android.provider.Settings;

/**
 * The manifest's Application as the TV starts it (set for every Robolectric run in robolectric.properties): the
 * device has its ANDROID_ID before the app reads it (Robolectric leaves it unset).
 */
public class TvApplication extends ag.tv.a24h.a24hApplication {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, Remote.ANDROID_ID);
        super.onCreate();
    }
}

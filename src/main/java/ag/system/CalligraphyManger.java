package ag.system;

import android.content.Context;
import android.util.Log;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

/**
 * Sets the default font of inflated text views through ViewPump with the Calligraphy interceptor.
 * Activities pick it up when they wrap their base context with ViewPumpContextWrapper.
 */
public class CalligraphyManger {
    private static final String TAG = CalligraphyManger.class.getSimpleName();

    /**
     * Asset path of the default font.
     */
    public static final String DEFAULT_FONT = "fonts/opensans_regular.ttf";

    public static void init(Context context) {
        Log.i(TAG, "init: " + context.getPackageName() + " font:" + DEFAULT_FONT);
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath(DEFAULT_FONT)
                                .build()))
                .build());
    }
}

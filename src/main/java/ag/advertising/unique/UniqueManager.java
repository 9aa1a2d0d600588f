package ag.advertising.unique;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Makes each ad request unique: fills the VAST macros of an ad tag URL, [CACHEBUSTING] with a
 * fresh random 8-digit number and [TIMESTAMP] with the current time (ISO 8601, URL-encoded), so
 * no cache on the way answers the request.
 */
public class UniqueManager {
    private static final String TAG = UniqueManager.class.getSimpleName();

    private static final Random random = new Random();

    public static String updateUrl(String url) {
        if (url == null)
            return null;
        String res = url;
        if (res.contains("[CACHEBUSTING]"))
            res = res.replace("[CACHEBUSTING]", String.valueOf(10000000 + random.nextInt(90000000)));
        if (res.contains("[TIMESTAMP]"))
            res = res.replace("[TIMESTAMP]", Uri.encode(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date())));
        return res;
    }
}

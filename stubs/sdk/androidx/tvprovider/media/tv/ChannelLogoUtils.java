// Stand-in for the AndroidX TV provider library (androidx.tvprovider:tvprovider), which no
// registry here serves. Writes the logo as PNG to the channel's logo uri.
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public final class ChannelLogoUtils {
    private static final String TAG = "ChannelLogoUtils";

    private ChannelLogoUtils() {
    }

    public static boolean storeChannelLogo(Context context, long channelId, Bitmap logo) {
        try (OutputStream out = context.getContentResolver().openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            return out != null && logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            Log.i(TAG, "storeChannelLogo: " + e.getMessage());
            return false;
        }
    }
}

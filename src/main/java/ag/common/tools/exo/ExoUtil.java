package ag.common.tools.exo;

import ag.common.system.UserAgent;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.UUID;

/**
 * ExoPlayer data sources and DRM sessions for the players, with the application's user agent on
 * every HTTP request (streams and licence requests alike).
 */
public class ExoUtil {
    public static final String TAG = ExoUtil.class.getSimpleName();

    private static DefaultHttpDataSource.Factory httpDataSourceFactory() {
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(UserAgent.getUserAgent())
                .setAllowCrossProtocolRedirects(true);
    }

    /**
     * Data sources for media: http(s) over DefaultHttpDataSource, local files, assets and content
     * uris through DefaultDataSource.
     */
    public static DataSource.Factory getDataSourceFactory(Context context) {
        return new DefaultDataSource.Factory(context, httpDataSourceFactory());
    }

    /**
     * A DRM session manager for the scheme (Widevine, PlayReady) whose licences are requested from
     * licenseUrl. Throws UnsupportedDrmException when the device does not support the scheme, so
     * the caller can try another one.
     */
    public static DefaultDrmSessionManager buildDrmSessionManagerV18(UUID uuid, String licenseUrl) throws UnsupportedDrmException {
        Log.i(TAG, "drm:" + uuid + " license:" + licenseUrl);
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseUrl, httpDataSourceFactory());
        FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(uuid);
        return new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(uuid, new ExoMediaDrm.AppManagedProvider(mediaDrm))
                .build(drmCallback);
    }
}

/*
 * Holds content-provider constants: the authority, the video and program path segments, and a
 * directory MIME type for video entries.
 */
package ag.tv.a24h;

import android.content.ContentResolver;
import android.provider.BaseColumns;

final class VideoContract {


    private static final String CONTENT_AUTHORITY = "ag.a24h.xiaomi";




    final static String PATH_VIDEO = "video";
    final static String PATH_PROGRAM = "program";

    final static class VideoEntry implements BaseColumns {
        static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "." + PATH_VIDEO;
    }


}

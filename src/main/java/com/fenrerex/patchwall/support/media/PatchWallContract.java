/*
 * Collects the string constants that name the media provider's authority, its table paths, a
 * permission and an action, and, in nested interfaces, the column names of each of its four
 * tables. Each column interface extends BasePatchWallColumns, so each carries package_name along
 * with the _id and _count names from BaseColumns. Records such as LocalHistoryVideo static-import
 * these constants as ContentValues keys and SQL column names, so changing a value here changes the
 * keys and schema they use.
 */
package com.fenrerex.patchwall.support.media;

import android.provider.BaseColumns;

public class PatchWallContract {

    /**
     * Joined with a table path to form content URIs such as LocalHistoryVideo.CONTENT_URI.
     */
    public static final String AUTHORITY = "com.fenrerex.patchwall.media";

    public static final String PATH_HISTORY_VIDEO = "history_video";

    /**
     * Each _ID path is its table path followed by /#, where # stands for a number, as in
     * history_video/7 for a single row.
     */
    public static final String PATH_HISTORY_VIDEO_ID = "history_video/#";

    public static final String PATH_SUBSCRIPTION = "subscription";

    public static final String PATH_SUBSCRIPTION_ID = "subscription/#";

    public static final String PATH_TRANSACTIONAL_VIDEO = "transactional_video";

    public static final String PATH_TRANSACTIONAL_VIDEO_ID = "transactional_video/#";

    /**
     * LocalHistoryVideo takes its table name from this value, so it is both the SQL table name and
     * the URI path segment.
     */
    public static final String PATH_LOCAL_HISTORY_VIDEO = "local_history_video";

    public static final String PATH_LOCAL_HISTORY_VIDEO_ID = "local_history_video/#";

    public static final String MANAGE_MEDIA_PERMISSION = "com.fenrerex.patchwall.permission.MANAGE_MEDIA";

    /**
     * Action for initializing the provider's media data.
     */
    public static final String ACTION_INITIALIZE_MEDIA_DATA = "com.fenrerex.patchwall.media.action.INITIALIZE_MEDIA_DATA";

    /**
     * Because this extends BaseColumns, every table interface inherits _ID, whose value _id is the
     * primary key column LocalHistoryVideo.SQL_CREATE_TABLE writes.
     */
    public interface BasePatchWallColumns extends BaseColumns {
        public static final String COLUMN_PACKAGE_NAME = "package_name";
    }

    /**
     * Names such as title, position, duration and modified_time have equal values here and in
     * LocalHistoryVideoColumns, but each is a separate constant, so changing one leaves the other
     * as it was.
     */
    public interface HistoryVideoColumns extends BasePatchWallColumns {
        public static final String COLUMN_MEDIA_ID = "media_id";

        public static final String COLUMN_EPISODE_ID = "episode_id";

        public static final String COLUMN_TITLE = "title";

        public static final String COLUMN_POSTER_HOR = "poster_hor";

        public static final String COLUMN_POSTER_VER = "poster_ver";

        public static final String COLUMN_POSITION = "position";

        public static final String COLUMN_DURATION = "duration";

        public static final String COLUMN_PERCENT = "percent";

        public static final String COLUMN_SOURCE = "source";

        public static final String COLUMN_URI = "uri";

        public static final String COLUMN_AGE = "age";

        public static final String COLUMN_MODIFIED_TIME = "modified_time";
    }

    public interface SubscriptionColumns extends BasePatchWallColumns {
        public static final String COLUMN_MEDIA_ID = "media_id";

        public static final String COLUMN_TITLE = "title";

        public static final String COLUMN_DESCRIPTION = "description";

        public static final String COLUMN_POSTER_HOR = "poster_hor";

        public static final String COLUMN_POSTER_VER = "poster_ver";

        public static final String COLUMN_TYPE = "type";

        public static final String COLUMN_URI = "uri";

        public static final String COLUMN_EXTRA = "extra";
    }

    public interface TransactionalVideoColumns extends BasePatchWallColumns {
        public static final String COLUMN_MEDIA_ID = "media_id";

        public static final String COLUMN_TITLE = "title";

        public static final String COLUMN_DESCRIPTION = "description";

        public static final String COLUMN_POSTER_HOR = "poster_hor";

        public static final String COLUMN_POSTER_VER = "poster_ver";

        public static final String COLUMN_TYPE = "type";

        public static final String COLUMN_URI = "uri";

        public static final String COLUMN_EXTRA = "extra";

        public static final String COLUMN_AGE = "age";

        public static final String COLUMN_PRICE = "price";

        public static final String COLUMN_DUE_TIME = "due_time";

        public static final String COLUMN_BEGIN_TIME = "begin_time";

        public static final String COLUMN_PAY_TIME = "pay_time";
    }

    /**
     * LocalHistoryVideo static-imports every constant here, and each becomes a column in its
     * CREATE TABLE statement and a key in its map.
     */
    public interface LocalHistoryVideoColumns extends BasePatchWallColumns {
        public static final String COLUMN_PATH = "path";

        public static final String COLUMN_TITLE = "title";

        public static final String COLUMN_POSTER = "poster";

        public static final String COLUMN_POSITION = "position";

        public static final String COLUMN_DURATION = "duration";

        /**
         * Part of the table but left out of LocalHistoryVideo.PROJECTION; the record fills it with
         * the current time instead of reading it.
         */
        public static final String COLUMN_MODIFIED_TIME = "modified_time";
    }
}

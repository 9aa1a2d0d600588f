/*
 * Models a watch-history row as a ContentValues map filled through a Builder: either fromCursor
 * copies every PROJECTION column of a query row into a new Builder, or the caller sets columns one
 * by one, and build hands the Builder's map to the new record. CONTENT_URI names the table under
 * the provider's authority for ContentResolver calls, and toContentValues gives a copy for insert
 * or update. The record shares its map with the Builder that built it, so columns set on that
 * Builder after build also show in the record.
 */
package com.fenrerex.patchwall.support.media;

import static com.fenrerex.patchwall.support.media.PatchWallContract.HistoryVideoColumns.COLUMN_AGE;
import static com.fenrerex.patchwall.support.media.PatchWallContract.HistoryVideoColumns.COLUMN_DURATION;
import static com.fenrerex.patchwall.support.media.PatchWallContract.HistoryVideoColumns.COLUMN_EPISODE_ID;
import static com.fenrerex.patchwall.support.media.PatchWallContract.HistoryVideoColumns.COLUMN_MEDIA_ID;
import static com.fenrerex.patchwall.support.media.PatchWallContract.HistoryVideoColumns.COLUMN_MODIFIED_TIME;
import static com.fenrerex.patchwall.support.media.PatchWallContract.HistoryVideoColumns.COLUMN_PACKAGE_NAME;
import static com.fenrerex.patchwall.support.media.PatchWallContract.HistoryVideoColumns.COLUMN_PERCENT;
import static com.fenrerex.patchwall.support.media.PatchWallContract.HistoryVideoColumns.COLUMN_POSITION;
import static com.fenrerex.patchwall.support.media.PatchWallContract.HistoryVideoColumns.COLUMN_POSTER_HOR;
import static com.fenrerex.patchwall.support.media.PatchWallContract.HistoryVideoColumns.COLUMN_POSTER_VER;
import static com.fenrerex.patchwall.support.media.PatchWallContract.HistoryVideoColumns.COLUMN_SOURCE;
import static com.fenrerex.patchwall.support.media.PatchWallContract.HistoryVideoColumns.COLUMN_TITLE;
import static com.fenrerex.patchwall.support.media.PatchWallContract.HistoryVideoColumns.COLUMN_URI;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * One row of the history_video table: a video the user watched in the app, with the position
 * reached, keyed by media_id.
 */
public class HistoryVideo extends BaseRecord {

    /**
     * The table name is also the last path segment of CONTENT_URI.
     */
    public static final String TABLE_NAME = PatchWallContract.PATH_HISTORY_VIDEO;

    public static final Uri CONTENT_URI = Uri.parse(
            ContentResolver.SCHEME_CONTENT + "://" + PatchWallContract.AUTHORITY + "/" + TABLE_NAME);

    /**
     * These are the columns fromCursor reads; a query with a narrower projection makes
     * getColumnIndex return -1 for a missing column, which the cursor getters cannot read.
     */
    public static final String[] PROJECTION = new String[]{
            COLUMN_PACKAGE_NAME,
            COLUMN_MEDIA_ID,
            COLUMN_EPISODE_ID,
            COLUMN_TITLE,
            COLUMN_POSTER_HOR,
            COLUMN_POSTER_VER,
            COLUMN_POSITION,
            COLUMN_DURATION,
            COLUMN_PERCENT,
            COLUMN_SOURCE,
            COLUMN_URI,
            COLUMN_AGE,
            COLUMN_MODIFIED_TIME
    };

    /**
     * build() is the only caller of this private constructor, so every record comes from a Builder
     * whose map it adopts.
     */
    private HistoryVideo(Builder builder) {
        mValues = builder.mValues;
    }

    public String getMediaId() {
        return mValues.getAsString(COLUMN_MEDIA_ID);
    }

    /**
     * Edits the record's own map directly; the Builder that built it sees the change too, while
     * copies taken earlier through toContentValues do not.
     */
    public void setPackageName(String packageName) {
        mValues.put(COLUMN_PACKAGE_NAME, packageName);
    }

    /**
     * Reads the row the cursor is on; the cursor must hold the PROJECTION columns.
     */
    public static HistoryVideo fromCursor(Cursor cursor) {
        Builder builder = new Builder();
        builder.setPackageName(cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE_NAME)));
        builder.setMediaId(cursor.getString(cursor.getColumnIndex(COLUMN_MEDIA_ID)));
        builder.setEpisodeId(cursor.getString(cursor.getColumnIndex(COLUMN_EPISODE_ID)));
        builder.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
        builder.setHorizontalPoster(cursor.getString(cursor.getColumnIndex(COLUMN_POSTER_HOR)));
        builder.setVerticalPoster(cursor.getString(cursor.getColumnIndex(COLUMN_POSTER_VER)));
        builder.setPosition(cursor.getLong(cursor.getColumnIndex(COLUMN_POSITION)));
        builder.setDuration(cursor.getLong(cursor.getColumnIndex(COLUMN_DURATION)));
        // Percent is stored as an Integer, and position, duration and modified time as Long,
        // matching the types the Builder setters put.
        builder.setPercent(cursor.getInt(cursor.getColumnIndex(COLUMN_PERCENT)));
        builder.setSource(cursor.getString(cursor.getColumnIndex(COLUMN_SOURCE)));
        builder.setAppLinkIntentUri(cursor.getString(cursor.getColumnIndex(COLUMN_URI)));
        builder.setAge(cursor.getString(cursor.getColumnIndex(COLUMN_AGE)));
        builder.setModifiedTime(cursor.getLong(cursor.getColumnIndex(COLUMN_MODIFIED_TIME)));
        // The record holds exactly the thirteen PROJECTION columns, one key per setter called
        // above.
        return builder.build();
    }

    @Override
    public String toString() {
        // Position is read back as a string, so a stored Long of 5000 prints as "position:5000"; a
        // key that was never set prints as "null".
        return super.toString() + "\n" + "media-id:" + getMediaId() + "\n"
                + "title:" + mValues.getAsString(COLUMN_TITLE) + "\n"
                + "position:" + mValues.getAsString(COLUMN_POSITION) + "\n";
    }

    public static final class Builder extends BaseBuilder {

        public Builder() {
            mValues = new ContentValues();
        }

        /**
         * Copies the source's map, so editing this Builder leaves the source record unchanged and
         * lets a changed record be built from an existing one.
         */
        public Builder(HistoryVideo source) {
            mValues = new ContentValues(source.mValues);
        }

        public Builder setMediaId(String mediaId) {
            mValues.put(COLUMN_MEDIA_ID, mediaId);
            return this;
        }

        public Builder setEpisodeId(String episodeId) {
            mValues.put(COLUMN_EPISODE_ID, episodeId);
            return this;
        }

        public Builder setTitle(String title) {
            mValues.put(COLUMN_TITLE, title);
            return this;
        }

        public Builder setHorizontalPoster(String poster) {
            mValues.put(COLUMN_POSTER_HOR, poster);
            return this;
        }

        public Builder setVerticalPoster(String poster) {
            mValues.put(COLUMN_POSTER_VER, poster);
            return this;
        }

        public Builder setPosition(long position) {
            mValues.put(COLUMN_POSITION, position);
            return this;
        }

        public Builder setDuration(long duration) {
            mValues.put(COLUMN_DURATION, duration);
            return this;
        }

        public Builder setPercent(int percent) {
            mValues.put(COLUMN_PERCENT, percent);
            return this;
        }

        public Builder setSource(String source) {
            mValues.put(COLUMN_SOURCE, source);
            return this;
        }

        public Builder setAppLinkIntentUri(String uri) {
            mValues.put(COLUMN_URI, uri);
            return this;
        }

        public Builder setAge(String age) {
            mValues.put(COLUMN_AGE, age);
            return this;
        }

        /**
         * Wall-clock milliseconds of the last change; the provider sorts the history by it.
         */
        public Builder setModifiedTime(long time) {
            mValues.put(COLUMN_MODIFIED_TIME, time);
            return this;
        }

        /**
         * Each call returns a new record over the same map, so two records built from one Builder
         * change together.
         */
        public HistoryVideo build() {
            return new HistoryVideo(this);
        }
    }
}

/*
 * Wraps one row of the local history video table in a ContentValues map, mValues, that the record
 * and its Builder share: Builder setters fill the map, build hands that same map to the record,
 * and the getters read keys from it. fromCursor turns a cursor row into a record by passing each
 * column through the Builder. The static constants give the table's name, its content URI, its
 * CREATE TABLE statement and the columns to query, all named by
 * PatchWallContract.LocalHistoryVideoColumns plus the _id key.
 */
package com.fenrerex.patchwall.support.media;

import static com.fenrerex.patchwall.support.media.PatchWallContract.LocalHistoryVideoColumns.COLUMN_DURATION;
import static com.fenrerex.patchwall.support.media.PatchWallContract.LocalHistoryVideoColumns.COLUMN_MODIFIED_TIME;
import static com.fenrerex.patchwall.support.media.PatchWallContract.LocalHistoryVideoColumns.COLUMN_PACKAGE_NAME;
import static com.fenrerex.patchwall.support.media.PatchWallContract.LocalHistoryVideoColumns.COLUMN_PATH;
import static com.fenrerex.patchwall.support.media.PatchWallContract.LocalHistoryVideoColumns.COLUMN_POSITION;
import static com.fenrerex.patchwall.support.media.PatchWallContract.LocalHistoryVideoColumns.COLUMN_POSTER;
import static com.fenrerex.patchwall.support.media.PatchWallContract.LocalHistoryVideoColumns.COLUMN_TITLE;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class LocalHistoryVideo extends BaseRecord {

    public static final String TABLE_NAME = PatchWallContract.PATH_LOCAL_HISTORY_VIDEO;

    public static final Uri CONTENT_URI = Uri.parse(
        ContentResolver.SCHEME_CONTENT + "://" + PatchWallContract.AUTHORITY + "/" + TABLE_NAME);

    /**
     * Holds six columns and leaves out _id and modified_time; a cursor queried with it has every
     * column fromCursor reads.
     */
    public static final String[] PROJECTION = getProjection();

    /**
     * Each column is named by the same LocalHistoryVideoColumns constant the getters and Builder
     * use as a map key, so renaming a constant changes both; the _id literal equals
     * BaseColumns._ID, the key getId reads.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + "_id" +
        " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_PACKAGE_NAME + " TEXT, " + COLUMN_PATH +
        " TEXT, " + COLUMN_TITLE + " TEXT, " + COLUMN_POSTER + " TEXT, " + COLUMN_POSITION +
        " LONG, " + COLUMN_DURATION + " LONG, " + COLUMN_MODIFIED_TIME + " LONG);";

    private LocalHistoryVideo(Builder builder) {
        // Takes the builder's map itself, not a copy, so calling a setter on the same Builder
        // after build also changes this record.
        mValues = builder.mValues;
    }

    public String getId() {
        // fromCursor reads no _id column, so a record built from a cursor has no value here unless
        // one is put later, and getAsString then returns null.
        return mValues.getAsString("_id");
    }

    public void setPackageName(String packageName) {
        mValues.put(COLUMN_PACKAGE_NAME, packageName);
    }

    public String getPackageName() {
        return mValues.getAsString(COLUMN_PACKAGE_NAME);
    }

    public String getPath() {
        return mValues.getAsString(COLUMN_PATH);
    }

    public String getTitle() {
        return mValues.getAsString(COLUMN_TITLE);
    }

    public String getPoster() {
        return mValues.getAsString(COLUMN_POSTER);
    }

    /**
     * getAsLong yields null for an absent key, so this getter and the next two throw
     * NullPointerException unless the value was set. toString reads these values without them.
     */
    public long getPosition() {
        return mValues.getAsLong(COLUMN_POSITION);
    }

    public long getDuration() {
        return mValues.getAsLong(COLUMN_DURATION);
    }

    public long getModifiedTime() {
        return mValues.getAsLong(COLUMN_MODIFIED_TIME);
    }

    /**
     * The cursor must sit on a row and hold all six PROJECTION columns, since getColumnIndex gives
     * -1 for a missing one; the modified time is not read but set from System.currentTimeMillis,
     * so reading the same row twice gives two different times.
     */
    public static LocalHistoryVideo fromCursor(Cursor cursor) {
        LocalHistoryVideo.Builder builder = new LocalHistoryVideo.Builder();

        builder.setPackageName(cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE_NAME)));
        builder.setPath(cursor.getString(cursor.getColumnIndex(COLUMN_PATH)));
        builder.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
        builder.setPoster(cursor.getString(cursor.getColumnIndex(COLUMN_POSTER)));
        builder.setPosition(cursor.getLong(cursor.getColumnIndex(COLUMN_POSITION)));
        builder.setDuration(cursor.getLong(cursor.getColumnIndex(COLUMN_DURATION)));
        builder.setModifiedTime();

        return builder.build();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        // Position, duration and modified time come straight from the map, so an unset one appends
        // as the text null.
        sb.append(super.toString()).append("\n")
            .append("path:").append(getPath()).append("\n")
            .append("title:").append(getTitle()).append("\n")
            .append("poster:").append(getPoster()).append("\n")
            .append("position:").append(mValues.getAsLong(COLUMN_POSITION)).append("\n")
            .append("duration:").append(mValues.getAsLong(COLUMN_DURATION)).append("\n")
            .append("modify_time: ").append(mValues.getAsLong(COLUMN_MODIFIED_TIME)).append("\n");

        return sb.toString();
    }

    private static String[] getProjection() {
        return new String[] {
            COLUMN_PACKAGE_NAME,
            COLUMN_PATH,
            COLUMN_TITLE,
            COLUMN_POSTER,
            COLUMN_POSITION,
            COLUMN_DURATION
        };
    }

    public static final class Builder extends BaseRecord.BaseBuilder {

        public Builder() {
            mValues = new ContentValues();
        }

        /**
         * Copies the record's map into a new ContentValues, so changes made through this Builder
         * leave the given record as it was.
         */
        public Builder(LocalHistoryVideo video) {
            mValues = new ContentValues(video.mValues);
        }

        public LocalHistoryVideo.Builder setPath(String path) {
            mValues.put(COLUMN_PATH, path);
            return this;
        }

        public LocalHistoryVideo.Builder setTitle(String title) {
            mValues.put(COLUMN_TITLE, title);
            return this;
        }

        public LocalHistoryVideo.Builder setPoster(String poster) {
            mValues.put(COLUMN_POSTER, poster);
            return this;
        }

        public LocalHistoryVideo.Builder setPosition(long position) {
            mValues.put(COLUMN_POSITION, position);
            return this;
        }

        public LocalHistoryVideo.Builder setDuration(long duration) {
            mValues.put(COLUMN_DURATION, duration);
            return this;
        }

        /**
         * Takes no argument: each call stamps the current time in milliseconds since the epoch and
         * overwrites any earlier stamp.
         */
        public LocalHistoryVideo.Builder setModifiedTime() {
            mValues.put(COLUMN_MODIFIED_TIME, System.currentTimeMillis());
            return this;
        }

        /**
         * Each call wraps the same map, so two records built from one Builder share their values.
         */
        public LocalHistoryVideo build() {
            return new LocalHistoryVideo(this);
        }
    }
}

/*
 * Holds one transactional-video row as a ContentValues map whose keys are the column names of the
 * table declared here. Values enter through the Builder, started empty or copied from another
 * record, or through fromCursor reading a provider row; the getters read the same keys back.
 * PatchWallUtils queries CONTENT_URI with PROJECTION and turns each row into a record with
 * fromCursor. Column names are repeated in the SQL, PROJECTION, fromCursor, the getters and the
 * setters, so all of them must change together.
 */
package com.fenrerex.patchwall.support.media;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class TransactionalVideo extends BaseRecord {

    public static final String TABLE_NAME = "transactional_video";

    /**
     * Every column here except _id also appears in PROJECTION.
     */
    public static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "package_name TEXT, "
                    + "title TEXT, "
                    + "media_id TEXT, "
                    + "type INTEGER, "
                    + "poster_ver TEXT, "
                    + "poster_hor TEXT, "
                    + "description TEXT, "
                    + "uri TEXT, "
                    + "price REAL, "
                    + "extra TEXT, "
                    + "pay_time INTEGER, "
                    + "begin_time INTEGER, "
                    + "due_time INTEGER, "
                    + "age TEXT);";

    public static final Uri CONTENT_URI = Uri.parse("content://com.fenrerex.patchwall.media/" + TABLE_NAME);

    /**
     * Takes the builder's map by reference, not as a copy, so later builder setters still change
     * this record.
     */
    private TransactionalVideo(Builder builder) {
        mValues = builder.mValues;
    }

    /**
     * PROJECTION omits _id and fromCursor never sets it, so this is null for records loaded
     * through PatchWallUtils.
     */
    public String getId() {
        return mValues.getAsString("_id");
    }

    public String getTitle() {
        return mValues.getAsString("title");
    }


    public String getTransactionId() {
        return mValues.getAsString("media_id");
    }

    public void setPackageName(String packageName) {
        mValues.put("package_name", packageName);
    }

    public String getPackageName() {
        return mValues.getAsString("package_name");
    }

    public int getType() {
        // getAsInteger returns null for a missing key, and unboxing that null to int throws
        // NullPointerException. The long and float getters below behave the same way.
        return mValues.getAsInteger("type");
    }

    public String getVerticalPoster() {
        return mValues.getAsString("poster_ver");
    }

    public String getHorizontalPoster() {
        return mValues.getAsString("poster_hor");
    }

    public String getDescription() {
        return mValues.getAsString("description");
    }

    public String getAppLinkIntentUri() {
        return mValues.getAsString("uri");
    }

    public String getExtra() {
        return mValues.getAsString("extra");
    }

    public long getPayTime() {
        return mValues.getAsLong("pay_time");
    }

    public long getBeginTime() {
        return mValues.getAsLong("begin_time");
    }

    public long getDueTime() {
        return mValues.getAsLong("due_time");
    }

    public float getPrice() {
        return mValues.getAsFloat("price");
    }

    /**
     * This is the value queryTransactionalVideos compares with its age restriction list.
     */
    public String getAge() {
        return mValues.getAsString("age");
    }

    /**
     * Reads the cursor's current row by column name, so the cursor must contain every column read
     * here, as PROJECTION does. The order of PROJECTION does not matter.
     */
    public static TransactionalVideo fromCursor(Cursor cursor) {
        Builder builder = new Builder();
        builder.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
        builder.setType(cursor.getInt(cursor.getColumnIndex("type")));
        builder.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        builder.setTransactionId(cursor.getString(cursor.getColumnIndex("media_id")));
        builder.setHorizontalPoster(cursor.getString(cursor.getColumnIndex("poster_hor")));
        builder.setVerticalPoster(cursor.getString(cursor.getColumnIndex("poster_ver")));
        builder.setAppLinkIntentUri(cursor.getString(cursor.getColumnIndex("uri")));
        builder.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
        builder.setPayTime(cursor.getLong(cursor.getColumnIndex("pay_time")));
        builder.setBeginTime(cursor.getLong(cursor.getColumnIndex("begin_time")));
        builder.setDueTime(cursor.getLong(cursor.getColumnIndex("due_time")));
        builder.setPrice(cursor.getFloat(cursor.getColumnIndex("price")));
        builder.setAge(cursor.getString(cursor.getColumnIndex("age")));
        TransactionalVideo video = builder.build();
        // description goes straight into the built record's values rather than through a Builder
        // setter. Because build shares the builder's map, the result is the same.
        video.mValues.put("description", cursor.getString(cursor.getColumnIndex("description")));
        return video;
    }

    /**
     * Built once when the class loads: 14 columns, the table's columns minus _id.
     */
    public static final String[] PROJECTION = getProjection();

    private static String[] getProjection() {
        List<String> projection = new ArrayList<>();
        projection.add("package_name");
        projection.add("type");
        projection.add("title");
        projection.add("media_id");
        projection.add("pay_time");
        projection.add("begin_time");
        projection.add("due_time");
        projection.add("poster_hor");
        projection.add("poster_ver");
        projection.add("description");
        projection.add("price");
        projection.add("uri");
        projection.add("extra");
        projection.add("age");
        return projection.toArray(new String[projection.size()]);
    }

    @Override
    public String toString() {
        // Leaves out price, the posters and extra. Printing a record built without type or a time
        // value throws when the getter unboxes null.
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString()).append("\n");
        sb.append("type:").append(getType()).append("\n");
        sb.append("title:").append(getTitle()).append("\n");
        sb.append("transaction-id:").append(getTransactionId()).append("\n");
        sb.append("description:").append(getDescription()).append("\n");
        sb.append("package-name:").append(getPackageName()).append("\n");
        sb.append("pay-time:").append(getPayTime()).append("\n");
        sb.append("begin-time:").append(getBeginTime()).append("\n");
        sb.append("due-time:").append(getDueTime()).append("\n");
        sb.append("intent-uri:").append(getAppLinkIntentUri()).append("\n");
        sb.append("age:").append(getAge()).append("\n");
        return sb.toString();
    }

    /**
     * Each setter overwrites its key in the shared map and returns the builder for chaining.
     */
    public static final class Builder extends BaseBuilder {

        public Builder() {
            mValues = new ContentValues();
        }

        public Builder(TransactionalVideo source) {
            // The ContentValues copy constructor gives a new map, so changes made through this
            // builder leave the source record untouched.
            mValues = new ContentValues(source.mValues);
        }

        public Builder setType(int type) {
            mValues.put("type", type);
            return this;
        }

        public Builder setTitle(String title) {
            mValues.put("title", title);
            return this;
        }

        public Builder setTransactionId(String id) {
            mValues.put("media_id", id);
            return this;
        }

        public Builder setPayTime(long payTime) {
            mValues.put("pay_time", payTime);
            return this;
        }

        public Builder setBeginTime(long beginTime) {
            mValues.put("begin_time", beginTime);
            return this;
        }

        public Builder setDueTime(long dueTime) {
            mValues.put("due_time", dueTime);
            return this;
        }

        public Builder setHorizontalPoster(String horizontalPoster) {
            mValues.put("poster_hor", horizontalPoster);
            return this;
        }

        public Builder setVerticalPoster(String verticalPoster) {
            mValues.put("poster_ver", verticalPoster);
            return this;
        }

        public Builder setAppLinkIntentUri(String appLinkIntentUri) {
            mValues.put("uri", appLinkIntentUri);
            return this;
        }

        public Builder setExtra(String extra) {
            mValues.put("extra", extra);
            return this;
        }

        /**
         * Stored as a float to match the REAL price column, and read back with getAsFloat.
         */
        public Builder setPrice(float price) {
            mValues.put("price", price);
            return this;
        }

        public Builder setAge(String age) {
            mValues.put("age", age);
            return this;
        }
        /**
         * Every call returns a record that shares this builder's map, so two records built from
         * one builder see each other's later changes.
         */
        public TransactionalVideo build() {
            return new TransactionalVideo(this);
        }
    }
}

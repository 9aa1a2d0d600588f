/*
 * Wraps one subscription row as ContentValues keyed by the contract's subscription columns, for
 * use with the content provider at CONTENT_URI. A Builder fills the inherited mValues map through
 * chained setters, and build() hands that same map to the new Subscription. fromCursor looks up
 * each PROJECTION column of the cursor's current row by name and feeds it to a Builder. Because
 * the map is not copied on build(), the record and its builder share state: a setter called on
 * either afterwards is seen by both.
 */
package com.fenrerex.patchwall.support.media;

import static com.fenrerex.patchwall.support.media.PatchWallContract.SubscriptionColumns.COLUMN_DESCRIPTION;
import static com.fenrerex.patchwall.support.media.PatchWallContract.SubscriptionColumns.COLUMN_EXTRA;
import static com.fenrerex.patchwall.support.media.PatchWallContract.SubscriptionColumns.COLUMN_MEDIA_ID;
import static com.fenrerex.patchwall.support.media.PatchWallContract.SubscriptionColumns.COLUMN_PACKAGE_NAME;
import static com.fenrerex.patchwall.support.media.PatchWallContract.SubscriptionColumns.COLUMN_POSTER_HOR;
import static com.fenrerex.patchwall.support.media.PatchWallContract.SubscriptionColumns.COLUMN_POSTER_VER;
import static com.fenrerex.patchwall.support.media.PatchWallContract.SubscriptionColumns.COLUMN_TITLE;
import static com.fenrerex.patchwall.support.media.PatchWallContract.SubscriptionColumns.COLUMN_TYPE;
import static com.fenrerex.patchwall.support.media.PatchWallContract.SubscriptionColumns.COLUMN_URI;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * One row of the subscription table: a subscription the user holds in the app. media_id carries
 * the subscription id.
 */
public class Subscription extends BaseRecord {

    public static final String TABLE_NAME = PatchWallContract.PATH_SUBSCRIPTION;

    public static final Uri CONTENT_URI = Uri.parse(
            ContentResolver.SCHEME_CONTENT + "://" + PatchWallContract.AUTHORITY + "/" + TABLE_NAME);

    /**
     * fromCursor looks every one of these names up with getColumnIndex, so a cursor must carry all
     * of them, though their order does not matter.
     */
    public static final String[] PROJECTION = new String[]{
            COLUMN_PACKAGE_NAME,
            COLUMN_MEDIA_ID,
            COLUMN_TITLE,
            COLUMN_DESCRIPTION,
            COLUMN_POSTER_HOR,
            COLUMN_POSTER_VER,
            COLUMN_TYPE,
            COLUMN_URI,
            COLUMN_EXTRA
    };

    /**
     * Takes over the builder's map as it is, without copying it.
     */
    private Subscription(Builder builder) {
        mValues = builder.mValues;
    }

    public String getSubscriptionId() {
        // Null when no id was ever put, since getAsString answers null for an absent key.
        return mValues.getAsString(COLUMN_MEDIA_ID);
    }

    public void setPackageName(String packageName) {
        // Mutates the built record in place; the builder that made it shares the map and sees the
        // change.
        mValues.put(COLUMN_PACKAGE_NAME, packageName);
    }

    /**
     * Reads the row the cursor is on; the cursor must hold the PROJECTION columns.
     */
    public static Subscription fromCursor(Cursor cursor) {
        Builder builder = new Builder();
        // setPackageName is not declared in Builder, so this call goes to the one it inherits from
        // BaseBuilder.
        builder.setPackageName(cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE_NAME)));
        builder.setSubscriptionId(cursor.getString(cursor.getColumnIndex(COLUMN_MEDIA_ID)));
        builder.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
        builder.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION)));
        builder.setHorizontalPoster(cursor.getString(cursor.getColumnIndex(COLUMN_POSTER_HOR)));
        builder.setVerticalPoster(cursor.getString(cursor.getColumnIndex(COLUMN_POSTER_VER)));
        // The type column is read with getInt and stored as an Integer, unlike the other columns,
        // which are all strings.
        builder.setType(cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE)));
        builder.setAppLinkIntentUri(cursor.getString(cursor.getColumnIndex(COLUMN_URI)));
        builder.setExtra(cursor.getString(cursor.getColumnIndex(COLUMN_EXTRA)));
        return builder.build();
    }

    @Override
    public String toString() {
        // A missing id or title prints as "null" through string concatenation.
        return super.toString() + "\n" + "subscription-id:" + getSubscriptionId() + "\n"
                + "title:" + mValues.getAsString(COLUMN_TITLE) + "\n";
    }

    public static final class Builder extends BaseBuilder {

        public Builder() {
            // Starts from an empty map; any column never set is simply absent, not null.
            mValues = new ContentValues();
        }

        public Builder(Subscription source) {
            // ContentValues' copy constructor duplicates the source's values, so edits to this
            // builder leave the source record untouched.
            mValues = new ContentValues(source.mValues);
        }

        public Builder setSubscriptionId(String id) {
            // Each setter puts one column and returns this for chaining; a null argument stores a
            // null value under that key rather than removing it.
            mValues.put(COLUMN_MEDIA_ID, id);
            return this;
        }

        public Builder setTitle(String title) {
            mValues.put(COLUMN_TITLE, title);
            return this;
        }

        public Builder setDescription(String description) {
            mValues.put(COLUMN_DESCRIPTION, description);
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

        public Builder setType(int type) {
            mValues.put(COLUMN_TYPE, type);
            return this;
        }

        public Builder setAppLinkIntentUri(String uri) {
            mValues.put(COLUMN_URI, uri);
            return this;
        }

        public Builder setExtra(String extra) {
            mValues.put(COLUMN_EXTRA, extra);
            return this;
        }

        public Subscription build() {
            // May be called more than once, and every result shares this builder's map.
            return new Subscription(this);
        }
    }
}

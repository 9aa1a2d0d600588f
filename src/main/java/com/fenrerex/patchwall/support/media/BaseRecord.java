package com.fenrerex.patchwall.support.media;

import android.content.ContentValues;

/**
 * Base of the media records: a row held as ContentValues keyed by column name, as it goes to
 * and comes from the PatchWall media provider.
 */
public abstract class BaseRecord {

    protected ContentValues mValues;

    /**
     * The values to insert or update with; the record keeps its own copy.
     */
    public ContentValues toContentValues() {
        return new ContentValues(mValues);
    }

    @Override
    public String toString() {
        return "id:" + mValues.getAsString(PatchWallContract.BasePatchWallColumns._ID)
                + " package-name:" + mValues.getAsString(PatchWallContract.BasePatchWallColumns.COLUMN_PACKAGE_NAME);
    }

    /**
     * Base of the record builders; the subclasses add the setters of their columns.
     */
    public abstract static class BaseBuilder {

        protected ContentValues mValues;

        public BaseBuilder setPackageName(String packageName) {
            mValues.put(PatchWallContract.BasePatchWallColumns.COLUMN_PACKAGE_NAME, packageName);
            return this;
        }
    }
}

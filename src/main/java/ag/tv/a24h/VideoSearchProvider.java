/*
 * Content provider for the "ag.tv.a24h" authority that answers two kinds of query.
 * Search-suggestion URIs send the first selection argument to Api.searchDirectV3, parse the JSON
 * into content items and return them in SearchManager suggestion columns. The property_table URI
 * returns the device key, last profile id and access token as name/value rows, and an update on it
 * stores a new auth key. The static UriMatcher is rebuilt on every query and built lazily by
 * update, while getType only reads it, so getType returns "" until one of those has run.
 */
package ag.tv.a24h;

import ag.a24h.Managers.AuthManager;
import ag.a24h.api.Api;
import ag.a24h.api.RowSetsDetail;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

public class VideoSearchProvider extends ContentProvider {
    private static final String TAG = VideoSearchProvider.class.getSimpleName();

    /**
     * query serves only SEARCH_SUGGEST and DEVICE_PROPERTY; VIDEO, VIDEO_WITH_CATEGORY and
     * PROGRAM_WITH_ID only get a MIME type in getType.
     */
    private static final int VIDEO = 1;
    private static final int VIDEO_WITH_CATEGORY = 2;
    private static final int PROGRAM_WITH_ID = 6;
    private static final int SEARCH_SUGGEST = 3;
    private static final int REFRESH_SHORTCUT = 4;
    private static final int DEVICE_PROPERTY = 5;

    /**
     * Shared static matcher; null until query or update builds it, and also null when the build
     * fails.
     */
    private static UriMatcher sUriMatcher;

    /**
     * Returns null when the platform lacks a method or field used here; callers then serve
     * nothing.
     */
    private static UriMatcher buildUriMatcher() {
        try {
            UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
            matcher.addURI("ag.tv.a24h", "video", VIDEO); // это для вывода в таблицу данных по данному URL
            Log.i(TAG, "ag.tv.a24h>video");
            matcher.addURI("ag.tv.a24h", "video/*", VIDEO_WITH_CATEGORY);
            Log.i(TAG, "ag.tv.a24h>video/*");
            matcher.addURI("ag.tv.a24h", "program/*", PROGRAM_WITH_ID);
            Log.i(TAG, "ag.tv.a24h>program/*");
            matcher.addURI("ag.tv.a24h", "search/search_suggest_query", SEARCH_SUGGEST);
            matcher.addURI("ag.tv.a24h", "property_table", DEVICE_PROPERTY);
            Log.i(TAG, "ag.tv.a24h>search_suggest_query");
            // Suggestion URIs match with or without a trailing segment carrying the query text.
            matcher.addURI("ag.tv.a24h", "search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
            matcher.addURI("ag.tv.a24h", "search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "*", SEARCH_SUGGEST);
            Log.i(TAG, "ag.tv.a24h>" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*");
            return matcher;

        } catch (NoSuchMethodError | NoSuchFieldError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, @Nullable String[] selectionArgs, String sortOrder) {
        Log.i(TAG, uri + " SEARCH_SUGGEST:" + SEARCH_SUGGEST);

        // Rebuilt on every query, replacing any matcher left by update.
        sUriMatcher = buildUriMatcher();
        if (sUriMatcher == null)
            return null;

        Log.i(TAG, "sUriMatcher: " + sUriMatcher.match(uri));

        // The search text is the first selection argument; when there is none, an empty string is
        // searched.
        String search_line = "";
        if (selectionArgs != null && selectionArgs.length > 0)
            search_line = selectionArgs[0];

        if (selectionArgs != null)
            Log.i(TAG, "row:" + search_line + " args" + selectionArgs.length);

        Cursor c;

        switch (sUriMatcher.match(uri)) {
            case SEARCH_SUGGEST: {
                // Stores this provider's context in WinTools before the Api call.
                WinTools.setContext(getContext());
                // Blocking network call made on the thread that runs the query.
                String str = Api.searchDirectV3(search_line);
                RowSetsDetail.Row.RowContentVertical answer = new Gson().fromJson(str, RowSetsDetail.Row.RowContentVertical.class);
                // A null answer or null contents gives an empty array, so the caller gets a cursor
                // with no rows rather than null.
                RowSetsDetail.Row.ContentVertical[] r = answer == null || answer.contents == null ? new RowSetsDetail.Row.ContentVertical[0] : answer.contents;
                c = convertV3(r);
            }
            break;
            case DEVICE_PROPERTY: {
                c = authProperty();
            }
            break;
            default:
                // Any other URI, matched or not, is rejected.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, Bundle args) {
        int ret = 1;
        // Builds the matcher if update arrives before any query.
        if (sUriMatcher == null)
            sUriMatcher = buildUriMatcher();
        if (sUriMatcher == null)
            return super.update(uri, values, args);
        int mT = sUriMatcher.match(uri);
        switch (mT) {
            case DEVICE_PROPERTY: {
                if (values != null) {
                    String val = values.get("value").toString();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        AuthManager.setAuthKey(val);
                    // Logs only whether a value was given, never the value itself.
                    Log.i(TAG, "Value:" + (val.isEmpty() ? "" : "***"));
                }
            }
            return ret;
            default: {
                // The platform's default for this overload forwards to the selection-based update
                // below, so these cases report 0.
                return super.update(uri, values, args);
            }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Selection-based updates change nothing and report 0 rows.
        return 0;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        // No matcher yet means no type is known.
        if (sUriMatcher == null)
            return "";

        switch (sUriMatcher.match(uri)) {
            case VIDEO:
            case VIDEO_WITH_CATEGORY:
            case PROGRAM_WITH_ID:
                return "vnd.android.cursor.dir/ag.a24h.tv.video";
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case REFRESH_SHORTCUT:
                return SearchManager.SHORTCUT_MIME_TYPE;
            // DEVICE_PROPERTY has no case here, so it throws like an unknown URI.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores nothing and returns an empty Uri.
        return Uri.parse("");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection throws; any other selection still deletes nothing and returns 0.
        if (selection == null) {
            throw new UnsupportedOperationException("Cannot delete without selection specified.");
        }

        return 0;
    }


    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // The platform default calls insert for each value and returns the array length.
        return super.bulkInsert(uri, values);
    }

    /**
     * Three rows with ids 1 to 3, for device_id, profile_id and access_token; the token is masked
     * in the log, the profile id is not.
     */
    private static Cursor authProperty() {
        String[] columns = new String[]{
                "_id",
                "name",
                "value"
        };
        MatrixCursor matrixCursor = new MatrixCursor(columns);

        matrixCursor.addRow(new Object[]{1, "device_id", AuthManager.getAuthKey()});
        String profile_id = GlobalVar.GlobalVars().getPrefStr("last_profile");
        Log.i(TAG, "profile_id: " + profile_id);
        matrixCursor.addRow(new Object[]{2, "profile_id", profile_id});
        String access_token = AuthManager.getAuthToken();
        Log.i(TAG, "access_token: " + (access_token == null ? "null" : "***"));
        matrixCursor.addRow(new Object[]{3, "access_token", access_token});

        return matrixCursor;
    }

    /**
     * Turns each content item into one suggestion row: a fixed icon, name and short description as
     * text, the 16:9 cover as card image, a fixed 1920x1080 size, and the string id used both as
     * the shortcut id and, as e.g. "content/42" for id "42", as the intent data id.
     */
    private static Cursor convertV3(RowSetsDetail.Row.ContentVertical[] ret) {
        String[] columns = new String[]{
                "_id",
                SearchManager.SUGGEST_COLUMN_ICON_1,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                SearchManager.SUGGEST_COLUMN_VIDEO_WIDTH,
                SearchManager.SUGGEST_COLUMN_VIDEO_HEIGHT,
        };


        MatrixCursor matrixCursor = new MatrixCursor(columns);
        for (RowSetsDetail.Row.ContentVertical video : ret) {
            String line = "https://media.example/images/app/apple-touch-icon-76x76.png";
            String cover2x3 = video.getCover16x9().replace("http://", "https://");
            Log.i(TAG, "getCover2x3: " + cover2x3);
            matrixCursor.addRow(new Object[]{
                    video.getStringId(),
                    line,
                    video.name,
                    video.shortDescription,
                    cover2x3,
                    "content/" + video.getStringId(),
                    String.valueOf(video.getStringId()),
                    1920,
                    1080
            });
        }
        return matrixCursor;
    }
}

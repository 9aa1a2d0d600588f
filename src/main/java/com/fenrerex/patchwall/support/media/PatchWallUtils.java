/*
 * Static helpers that read and write four kinds of media record (transactional videos,
 * subscriptions, VOD history and local-file history) through the ContentResolver, each at its own
 * CONTENT_URI. Rows are matched by media_id, or by path for local history. Insert and update
 * methods stamp the calling context's package name onto the record, then catch and log any failure
 * instead of throwing; queries and deletes let exceptions reach the caller. A static map of
 * listener lists, keyed by a type string, works as an in-process publish/subscribe. VOD history
 * writes push the 30 newest history rows to VOD_HISTORY listeners, and local-history writes signal
 * LOCAL_HISTORY listeners with a null map.
 */
package com.fenrerex.patchwall.support.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PatchWallUtils {

    private static final String TAG = "PatchWallUtils";
    /**
     * Listener lists per change type. A list is created lazily by addOnDataChangeListener and is
     * never taken out of the map, even after its last listener is removed.
     */
    private static Map<String, List<OnChangeListener>> subscribeMap = new HashMap<>();
    /**
     * Serves both as a listener key and as the type argument of deleteHistoryVideo, which selects
     * the HistoryVideo table for it.
     */
    public static final String VOD_HISTORY = "vod_history";
    /**
     * As a type argument to deleteHistoryVideo it selects the LocalHistoryVideo table; as a
     * listener key it is signalled by insertLocalHistoryVideo.
     */
    public static final String LOCAL_HISTORY = "local_history";

    /**
     * Returns the provider's row Uri, or null if the insert throws. The record's package name is
     * overwritten with the caller's own package, which deleteMediaData later matches on.
     */
    public static Uri insertTransactionalVideo(Context context, TransactionalVideo video) {
        if (video != null) {
            video.setPackageName(context.getPackageName());
        }
        Uri uri = null;
        try {
            uri = context.getContentResolver().insert(TransactionalVideo.CONTENT_URI, video.toContentValues());
            Log.d(TAG, "support-media# insert tvod success, uri: " + uri.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "support-media# insert tvod failed: " + e.getMessage());
        }
        return uri;
    }

    /**
     * Writes all of the record's values over every row whose media_id equals its transaction id.
     * The affected-row count is only logged, so the caller cannot tell whether any row matched.
     */
    public static void updateTransactionalVideo(Context context, TransactionalVideo tvod) {
        if (tvod != null) {
            tvod.setPackageName(context.getPackageName());
        }

        int num = 0;
        try {
            // getTransactionId reads the record's own media_id value, so the record is matched
            // against the row that shares its id.
            num = context.getContentResolver().update(TransactionalVideo.CONTENT_URI, tvod.toContentValues(), "media_id = ?", new String[]{tvod.getTransactionId()});
            Log.d(TAG, "support-media# update tvod success, num: " + num);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "support-media# update tvod failed: " + e.getMessage());
        }
    }

    /**
     * Runs a full query and builds the record just to test whether it exists; a null or empty id
     * gives false without contacting the provider.
     */
    public static boolean existTransactionalVideo(Context context, String transactionId) {
        if (TextUtils.isEmpty(transactionId)) {
            return false;
        }
        return queryTransactionalVideo(context, transactionId) != null;
    }

    /**
     * Returns the first matching row, or null when the id is empty, the cursor is null or no row
     * matches. If several rows share a media_id, only the first in provider order is returned.
     */
    public static TransactionalVideo queryTransactionalVideo(Context context, String transactionId) {
        if (TextUtils.isEmpty(transactionId))
            return null;

        Cursor cursor = context.getContentResolver().query(TransactionalVideo.CONTENT_URI, TransactionalVideo.PROJECTION, "media_id = ?", new String[]{transactionId}, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    TransactionalVideo tvod = TransactionalVideo.fromCursor(cursor);
                    return tvod;
                }
            }

        } finally {
            // The finally block also runs on the early return inside the try, so the cursor is
            // closed on every path.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return null;
    }

    /**
     * Fetches every row and filters in memory rather than in the SQL selection. A null or empty
     * restriction list keeps everything; otherwise a row is kept only when its age string is in
     * the list. For example, with ["12","16"], a row aged "18" is dropped and one aged "12" is
     * kept.
     */
    public static List<TransactionalVideo> queryTransactionalVideos(Context context, List<String> ageRatingRestrictions) {
        List<TransactionalVideo> list = new ArrayList<TransactionalVideo>();
        Cursor cursor = context.getContentResolver().query(TransactionalVideo.CONTENT_URI, TransactionalVideo.PROJECTION, null, null, null);
        // A null cursor leaves the list empty, so this method always returns a list, never null.
        if (cursor != null) {

            try {
                if (cursor.moveToFirst()) {
                    do {
                        TransactionalVideo tvod = TransactionalVideo.fromCursor(cursor);
                        if(ageRatingRestrictions == null || ageRatingRestrictions.size() == 0 || ageRatingRestrictions.contains(tvod.getAge())) {
                            list.add(tvod);
                        }
                    } while (cursor.moveToNext());
                }

            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
        Log.d(TAG, "support-media# query tvod count: " + list.size());
        return list;
    }

    /**
     * Unlike the query methods, this passes the id to the provider without an emptiness check, and
     * returns the number of rows removed.
     */
    public static int deleteTransactionalVideo(Context context, String transactionId) {
        int num = context.getContentResolver().delete(TransactionalVideo.CONTENT_URI, "media_id = ?", new String[]{transactionId});
        Log.d(TAG, "support-media# delete tvod num: " + num);
        return num;
    }

    /**
     * Removes rows of every package, unlike deleteMediaData, which deletes only one package's
     * rows.
     */
    public static int deleteTransactionalVideos(Context context) {
        int num = context.getContentResolver().delete(TransactionalVideo.CONTENT_URI, null, null);
        Log.d(TAG, "support-media# delete tvods num: " + num);
        return num;
    }

    /**
     * Same pattern as insertTransactionalVideo, against the subscription Uri: stamps the package,
     * inserts, and returns null on failure.
     */
    public static Uri insertSubscription(Context context, Subscription subscription) {
        if (subscription != null) {
            subscription.setPackageName(context.getPackageName());
        }
        Uri uri = null;
        try {
            uri = context.getContentResolver().insert(Subscription.CONTENT_URI, subscription.toContentValues());
            Log.d(TAG, "support-media# insert subscription success, uri: " + uri.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "support-media# insert subscription failed: " + e.getMessage());
        }
        return uri;
    }

    public static void updateSubscription(Context context, Subscription subscription) {
        if (subscription != null) {
            subscription.setPackageName(context.getPackageName());
        }

        int num = 0;
        try {
            // The subscription id is compared with the subscription table's media_id column.
            num = context.getContentResolver().update(Subscription.CONTENT_URI, subscription.toContentValues(), "media_id = ?", new String[]{subscription.getSubscriptionId()});
            Log.d(TAG, "support-media# update subscription success, num: " + num);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "support-media# update subscription failed: " + e.getMessage());
        }
    }

    /**
     * Empty ids short-circuit to false; otherwise existence means querySubscription found a row.
     */
    public static boolean existSubscription(Context context, String subscriptionId) {
        if (TextUtils.isEmpty(subscriptionId))
            return false;

        return querySubscription(context, subscriptionId) != null;
    }

    /**
     * First row whose media_id matches, or null; the cursor is closed on every path by the finally
     * block.
     */
    public static Subscription querySubscription(Context context, String subscriptionId) {
        if (TextUtils.isEmpty(subscriptionId))
            return null;

        Cursor cursor = context.getContentResolver().query(Subscription.CONTENT_URI, Subscription.PROJECTION, "media_id = ?", new String[]{subscriptionId}, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    Subscription subscription = Subscription.fromCursor(cursor);
                    return subscription;
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return null;
    }

    /**
     * Unlike queryTransactionalVideos, this applies no age filter and returns every row in
     * provider order.
     */
    public static List<Subscription> querySubscriptions(Context context) {
        List<Subscription> list = new ArrayList<Subscription>();
        Cursor cursor = context.getContentResolver().query(Subscription.CONTENT_URI, Subscription.PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        Subscription subscription = Subscription.fromCursor(cursor);
                        list.add(subscription);
                    } while (cursor.moveToNext());
                }

            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
        Log.d(TAG, "support-media# query subscription count: " + list.size());
        return list;
    }

    /**
     * transactionId here is compared with the subscription table's media_id column.
     */
    public static int deleteSubscription(Context context, String transactionId) {
        int num = context.getContentResolver().delete(Subscription.CONTENT_URI, "media_id = ?", new String[]{transactionId});
        Log.d(TAG, "support-media# delete subscription num: " + num);
        return num;
    }

    public static int deleteSubscriptions(Context context) {
        int num = context.getContentResolver().delete(Subscription.CONTENT_URI, null, null);
        Log.d(TAG, "support-media# delete subscriptions num: " + num);
        return num;
    }

    /**
     * After the write, whether it succeeded or not, re-reads the newest history and pushes it to
     * VOD_HISTORY listeners. They run on the caller's thread before the Uri is returned.
     */
    public static Uri insertHistoryVideo(Context context, HistoryVideo history) {
        if (history != null) {
            history.setPackageName(context.getPackageName());
        }
        Uri uri = null;
        try {
            uri = context.getContentResolver().insert(HistoryVideo.CONTENT_URI, history.toContentValues());
            Log.d(TAG, "support-media# insert history-video success, uri: " + uri.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "support-media# insert history-video failed: " + e.getMessage());
        }
        // This sits outside the try, so listeners are notified even when the insert failed; each
        // write therefore costs a second provider query.
        notifyHistoryChange(queryHistoryVideosMap(context));
        return uri;
    }

    public static void updateHistoryVideo(Context context, HistoryVideo history) {
        if (history != null) {
            history.setPackageName(context.getPackageName());
        }
        int num = 0;
        try {
            // Matched by the record's media id, which is the key also used for the listener map.
            num = context.getContentResolver().update(HistoryVideo.CONTENT_URI, history.toContentValues(), "media_id = ?", new String[]{history.getMediaId()});
            Log.d(TAG, "support-media# update history-video success, num: " + num);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "support-media# update history-video failed: " + e.getMessage());
        }
        // As with insert, listeners get a fresh top-30 map after every update attempt.
        notifyHistoryChange(queryHistoryVideosMap(context));
    }

    /**
     * Empty ids short-circuit to false; otherwise existence means queryHistoryVideo found a row.
     */
    public static boolean existHistoryVideo(Context context, String mediaId) {
        if (TextUtils.isEmpty(mediaId)) {
            return false;
        }
        return queryHistoryVideo(context, mediaId) != null;
    }

    /**
     * First row whose media_id matches, or null when the id is empty or no row exists.
     */
    public static HistoryVideo queryHistoryVideo(Context context, String mediaId) {
        if (TextUtils.isEmpty(mediaId))
            return null;

        Cursor cursor = context.getContentResolver().query(HistoryVideo.CONTENT_URI, HistoryVideo.PROJECTION, "media_id = ?", new String[]{mediaId}, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    HistoryVideo historyVideo = HistoryVideo.fromCursor(cursor);
                    return historyVideo;
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return null;
    }

    /**
     * Returns every history row in provider default order, with no limit, unlike
     * queryHistoryVideosMap.
     */
    public static List<HistoryVideo> queryHistoryVideos(Context context) {
        List<HistoryVideo> list = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(HistoryVideo.CONTENT_URI, HistoryVideo.PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        HistoryVideo historyVideo = HistoryVideo.fromCursor(cursor);
                        list.add(historyVideo);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
        Log.d(TAG, "support-media# query history count: " + list.size());
        return list;
    }

    /**
     * At most 30 rows, newest modified_time first, keyed by media id, with iteration in that
     * order. If two rows share a media id, the older row's value replaces the newer one but keeps
     * the newer one's position.
     */
    public static LinkedHashMap<String, HistoryVideo> queryHistoryVideosMap(Context context) {
        LinkedHashMap<String, HistoryVideo> map = new LinkedHashMap<>();
        // LIMIT is carried inside the sort-order string, so the 30-row cap holds only when the
        // provider puts sortOrder unchanged at the end of its query.
        Cursor cursor = context.getContentResolver().query(HistoryVideo.CONTENT_URI, HistoryVideo.PROJECTION, null, null,
                "modified_time DESC LIMIT 30");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        HistoryVideo historyVideo = HistoryVideo.fromCursor(cursor);
                        map.put(historyVideo.getMediaId(), historyVideo);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
        return map;
    }

    /**
     * type picks the table: LOCAL_HISTORY deletes by file path and VOD_HISTORY by media id. Any
     * other type deletes nothing and returns 0. No listener is notified here.
     */
    public static int deleteHistoryVideo(Context context, String type, String id) {
        int numberLocal = 0;
        int numberVod = 0;
        int number = 0;

        if (LOCAL_HISTORY.equals(type)) {
            numberLocal = context.getContentResolver().delete(LocalHistoryVideo.CONTENT_URI, "path = ?", new String[]{id});
            number = numberLocal;
        } else if (VOD_HISTORY.equals(type)) {
            numberVod = context.getContentResolver().delete(HistoryVideo.CONTENT_URI, "media_id = ?", new String[]{id});
            number = numberVod;
        }

        Log.d(TAG, "support-media# delete history num: " + number);
        return number;
    }

    /**
     * Clears VOD and local history for all packages and returns the sum of both counts. For
     * example, 4 VOD rows and 2 local rows give 6. No listener is notified.
     */
    public static int deleteAllHistoryVideos(Context context) {
        int numberVod = context.getContentResolver().delete(HistoryVideo.CONTENT_URI, null, null);
        int numberLocal = context.getContentResolver().delete(LocalHistoryVideo.CONTENT_URI, null, null);
        return numberVod + numberLocal;
    }

    /**
     * 方法名: insertLocalHistoryVideo
     * 描  述: 插入或更新物理文件历史
     * 参  数: context,  local 物理文件历史
     * 返回值: uri
     */
    public static Uri insertLocalHistoryVideo(Context context, LocalHistoryVideo local) {
        // This is an upsert keyed on path: an existing row is overwritten and null is returned,
        // and only a fresh insert yields a Uri.
        Uri uri = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(LocalHistoryVideo.CONTENT_URI, LocalHistoryVideo.PROJECTION, "path= ?", new String[]{local.getPath()}, null);
            if (cursor != null && cursor.getCount() > 0) {
                // The update branch leaves the package name as the record holds it; only the
                // insert branch stamps the caller's package.
                context.getContentResolver().update(LocalHistoryVideo.CONTENT_URI, local.toContentValues(), "path= ?", new String[]{local.getPath()});
                Log.d(TAG, "support-media# update local-history success, modify time: " + local.getModifiedTime());
            } else {
                if (local != null) {
                    local.setPackageName(context.getPackageName());
                    uri = context.getContentResolver().insert(LocalHistoryVideo.CONTENT_URI, local.toContentValues());
                    Log.d(TAG, "support-media# insert local-history success, uri: " + uri.toString());
                }
            }
            // Listeners receive a null map and must re-query for data. If the query or the write
            // throws, this line is skipped.
            notifyDataChange(LOCAL_HISTORY, null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "support-media# insert local-history failed: " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return uri;
    }

    /**
     * 方法名: queryLocalHistoryVideos
     * 描  述: 查询物理文件列表
     * 参  数: context
     * 返回值: List<LocalHistoryVideo>
     */
    public static List<LocalHistoryVideo> queryLocalHistoryVideos(Context context) {
        List<LocalHistoryVideo> list = new ArrayList<>();
        // No ordering or limit; rows arrive in the provider's default order.
        Cursor cursor = context.getContentResolver().query(LocalHistoryVideo.CONTENT_URI, LocalHistoryVideo.PROJECTION, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        LocalHistoryVideo local = LocalHistoryVideo.fromCursor(cursor);
                        list.add(local);
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        Log.d(TAG, "support-media# query local-history count: " + list.size());
        return list;
    }

    /**
     * 方法名: deleteLocalHistoryVideos
     * 描  述: 删除物理文件列表
     * 参  数: context
     * 返回值: int
     */
    public static int deleteLocalHistoryVideos(Context context) {
        // Deletes local history of every package and notifies no listener.
        int numLocal = context.getContentResolver().delete(LocalHistoryVideo.CONTENT_URI, null, null);
        return numLocal;
    }

    /**
     * Removes one package's rows from all four tables by the package_name stamped at insert. A
     * null or empty name returns without deleting anything, and no listener is notified.
     */
    public static void deleteMediaData(Context context, String packageName) {
        if(TextUtils.isEmpty(packageName)) {
            return;
        }

        int numSubscription = context.getContentResolver().delete(Subscription.CONTENT_URI, "package_name = ?", new String[]{packageName});
        int numTvod = context.getContentResolver().delete(TransactionalVideo.CONTENT_URI, "package_name = ?", new String[]{packageName});
        int numHistory = context.getContentResolver().delete(HistoryVideo.CONTENT_URI, "package_name = ?", new String[]{packageName});
        int numLocalHistory = context.getContentResolver().delete(LocalHistoryVideo.CONTENT_URI, "package_name = ?", new String[]{packageName});
        Log.d(TAG, "support-media# delete subscription num: " + numSubscription + ", delete transactional-video num: " + numTvod + ", delete history-video num: "
                + numHistory + ", delete local-history-video num: " + numLocalHistory);
    }

    /**
     * Builds every subscription record just to count them.
     */
    public static boolean isSubscriptionsEmpty(Context context) {
        List<Subscription> subscriptions = querySubscriptions(context);
        return subscriptions == null || subscriptions.size() == 0;
    }

    /**
     * Emptiness is judged after the age filter, so a table whose rows are all outside the allowed
     * ratings counts as empty.
     */
    public static boolean isTransactionalVideosEmpty(Context context, List<String> ageRatingRestrictions) {
        List<TransactionalVideo> tvods = queryTransactionalVideos(context, ageRatingRestrictions);
        return tvods == null || tvods.size() == 0;
    }

    public static boolean isEmpty(Context context, List<String> ageRatingRestrictions) {
        // The && skips the transactional-video query whenever any subscription exists.
        return isSubscriptionsEmpty(context) && isTransactionalVideosEmpty(context, ageRatingRestrictions);
    }

    /**
     * Appends the listener to the type's list, creating the list on first use. Adding the same
     * listener twice stores it twice, so it is called twice per notification.
     */
    public static void addOnDataChangeListener(String type, OnChangeListener listener) {
        List<OnChangeListener> listeners = subscribeMap.get(type);
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
        // This put matters only for a newly created list; for an existing list it stores the same
        // reference again.
        subscribeMap.put(type, listeners);
    }

    public static void removeOnDataChangeListener(String type, OnChangeListener listener) {
        List<OnChangeListener> listeners = subscribeMap.get(type);
        if (listeners != null) {
            // ArrayList.remove drops only the first equal entry, so a listener added twice needs
            // two removals.
            listeners.remove(listener);
        }
    }

    /**
     * Calls each listener of the type in registration order, on the caller's thread. The raw list
     * is cast unchecked, so the map's value type is never checked against what the listener
     * expects.
     */
    public static <T> void notifyDataChange(String type, LinkedHashMap<String, T> linkedHashMap) {
        List<OnChangeListener> listeners = subscribeMap.get(type);
        if (listeners != null) {
            // size() is read on each pass, so a listener registered for this type during a
            // callback is called in the same round. A listener that removes itself makes the next
            // one be skipped.
            for (int i=0; i < listeners.size(); i++) {
                OnChangeListener<T> listener = listeners.get(i);
                listener.onChanged(linkedHashMap);
            }
        }
    }

    /**
     * For VOD_HISTORY the map runs from media id to HistoryVideo, newest first. For LOCAL_HISTORY
     * the argument is null.
     */
    public interface OnChangeListener<T> {
        void onChanged(LinkedHashMap<String, T> history);
    }

    public static <T> void addOnHistoryChangeListener(OnChangeListener<T> listener) {
        // Registers under VOD_HISTORY, the key that notifyHistoryChange reads.
        addOnDataChangeListener(VOD_HISTORY, listener);
    }

    public static <T> void removeOnHistoryChangeListener(OnChangeListener<T> listener) {
        removeOnDataChangeListener(VOD_HISTORY, listener);
    }

    /**
     * Same dispatch as notifyDataChange, fixed to VOD_HISTORY. insertHistoryVideo and
     * updateHistoryVideo call it with the 30-row map.
     */
    public static <T> void notifyHistoryChange(LinkedHashMap<String, T> linkedHashMap) {
        List<OnChangeListener> listeners = subscribeMap.get(VOD_HISTORY);
        if (listeners != null) {
            for (int i=0; i < listeners.size(); i++) {
                OnChangeListener<T> listener = listeners.get(i);
                listener.onChanged(linkedHashMap);
            }
        }
    }
}

package ag.tv.a24h.service;

import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.util.Log;

import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Contract of the channels provider of the Abox TV launcher on WildRed set-top boxes. Partner
 * apps register themselves there as a provider and list their channels, each with the intent
 * that opens it. Everything goes through a ContentResolver; on a device without the launcher's
 * provider the lists are empty and the inserts give null.
 */
public class AboxTvChannelsContract {
    private static final String TAG = AboxTvChannelsContract.class.getSimpleName();

    public static final String AUTHORITY = "com.abox.tv.channels";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    public static final String PATH_PROVIDERS = "providers";
    public static final String PATH_CHANNELS = "channels";

    public static final Uri PROVIDERS_URI = Uri.withAppendedPath(BASE_URI, PATH_PROVIDERS);
    public static final Uri CHANNELS_URI = Uri.withAppendedPath(BASE_URI, PATH_CHANNELS);

    /**
     * Columns of the providers table.
     */
    public interface ProviderColumns extends BaseColumns {
        String COLUMN_NAME = "name";
    }

    /**
     * Columns of the channels table.
     */
    public interface ChannelColumns extends BaseColumns {
        String COLUMN_PROVIDER_ID = "provider_id";
        String COLUMN_CHANNEL_ID = "channel_id";
        String COLUMN_NAME = "name";
        String COLUMN_INTENT = "intent";
    }

    public static Uri getProviderUri(long providerId) {
        return ContentUris.withAppendedId(PROVIDERS_URI, providerId);
    }

    public static Uri getChannelUri(long channelId) {
        return ContentUris.withAppendedId(CHANNELS_URI, channelId);
    }

    /**
     * True when the launcher's provider is installed on this device.
     */
    public static boolean isProviderInstalled(Context context) {
        return context.getPackageManager().resolveContentProvider(AUTHORITY, 0) != null;
    }

    /**
     * A client of the launcher's provider, or null when it is not installed. Close it with
     * closeClient.
     */
    public static ContentProviderClient acquireClient(Context context) {
        return context.getContentResolver().acquireContentProviderClient(AUTHORITY);
    }

    public static void closeClient(ContentProviderClient client) {
        if (client != null)
            client.close();
    }

    /**
     * All providers registered with the launcher; empty without the launcher.
     */
    public static ArrayList<Provider> getProviders(Context context) {
        return queryProviders(context, null, null);
    }

    /**
     * The provider registered under this name (the partner app's package name), or null.
     */
    public static Provider findProviderByName(Context context, String name) {
        ArrayList<Provider> list = queryProviders(context, ProviderColumns.COLUMN_NAME + " = ?", new String[]{name});
        return list.isEmpty() ? null : list.get(0);
    }

    private static ArrayList<Provider> queryProviders(Context context, String selection, String[] args) {
        ArrayList<Provider> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(PROVIDERS_URI,
                    new String[]{ProviderColumns._ID, ProviderColumns.COLUMN_NAME}, selection, args, null);
            if (cursor != null)
                while (cursor.moveToNext())
                    list.add(Provider.fromCursor(cursor));
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Registers the provider; returns the new row's uri (its id is the last segment), or null.
     */
    public static Uri insertProvider(ContentProviderClient client, Provider provider) {
        try {
            Uri uri = client.insert(PROVIDERS_URI, provider.toContentValues());
            if (uri != null)
                provider.id = ContentUris.parseId(uri);
            return uri;
        } catch (RemoteException e) {
            Log.i(TAG, "insertProvider: " + e.getMessage());
            return null;
        }
    }

    /**
     * The channels the given provider has listed; empty without the launcher.
     */
    public static ArrayList<Channel> getChannels(Context context, long providerId) {
        ArrayList<Channel> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CHANNELS_URI,
                    new String[]{ChannelColumns._ID, ChannelColumns.COLUMN_PROVIDER_ID, ChannelColumns.COLUMN_CHANNEL_ID,
                            ChannelColumns.COLUMN_NAME, ChannelColumns.COLUMN_INTENT},
                    ChannelColumns.COLUMN_PROVIDER_ID + " = ?", new String[]{String.valueOf(providerId)}, null);
            if (cursor != null)
                while (cursor.moveToNext())
                    list.add(Channel.fromCursor(cursor));
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Lists the channel; returns the new row's uri, or null.
     */
    public static Uri insertChannel(ContentProviderClient client, Channel channel) {
        try {
            Uri uri = client.insert(CHANNELS_URI, channel.toContentValues());
            if (uri != null)
                channel.id = ContentUris.parseId(uri);
            return uri;
        } catch (RemoteException e) {
            Log.i(TAG, "insertChannel: " + e.getMessage());
            return null;
        }
    }

    /**
     * Removes the channel row with this id; returns the number of rows removed.
     */
    public static int deleteChannel(ContentProviderClient client, long id) {
        try {
            return client.delete(getChannelUri(id), null, null);
        } catch (RemoteException e) {
            Log.i(TAG, "deleteChannel: " + e.getMessage());
            return 0;
        }
    }

    /**
     * A partner app registered with the launcher, named by its package name.
     */
    public static class Provider {
        private long id = -1;
        private final String name;

        public Provider(String name) {
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put(ProviderColumns.COLUMN_NAME, name);
            return values;
        }

        static Provider fromCursor(Cursor cursor) {
            Provider provider = new Provider(cursor.getString(cursor.getColumnIndexOrThrow(ProviderColumns.COLUMN_NAME)));
            provider.id = cursor.getLong(cursor.getColumnIndexOrThrow(ProviderColumns._ID));
            return provider;
        }
    }

    /**
     * A channel a provider lists: the app's own channel id, its name and the intent that opens
     * it in the app.
     */
    public static class Channel {
        private long id = -1;
        private final long providerId;
        private final String channelId;
        private final String name;
        private final Intent intent;

        public Channel(long providerId, String channelId, String name, Intent intent) {
            this.providerId = providerId;
            this.channelId = channelId;
            this.name = name;
            this.intent = intent;
        }

        /**
         * Row id in the launcher's table.
         */
        public long getId() {
            return id;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getName() {
            return name;
        }

        ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put(ChannelColumns.COLUMN_PROVIDER_ID, providerId);
            values.put(ChannelColumns.COLUMN_CHANNEL_ID, channelId);
            values.put(ChannelColumns.COLUMN_NAME, name);
            values.put(ChannelColumns.COLUMN_INTENT, intent == null ? null : intent.toUri(Intent.URI_INTENT_SCHEME));
            return values;
        }

        static Channel fromCursor(Cursor cursor) {
            Intent intent = null;
            String uri = cursor.getString(cursor.getColumnIndexOrThrow(ChannelColumns.COLUMN_INTENT));
            if (uri != null) {
                try {
                    intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                    Log.i(TAG, "intent: " + e.getMessage());
                }
            }
            Channel channel = new Channel(cursor.getLong(cursor.getColumnIndexOrThrow(ChannelColumns.COLUMN_PROVIDER_ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(ChannelColumns.COLUMN_CHANNEL_ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(ChannelColumns.COLUMN_NAME)), intent);
            channel.id = cursor.getLong(cursor.getColumnIndexOrThrow(ChannelColumns._ID));
            return channel;
        }
    }
}

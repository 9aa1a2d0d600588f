/*
 * Mirrors the app's channel list into an external channel provider. update acquires a client,
 * makes sure a provider row exists for this package, and reads the channels already stored under
 * it. updateChannels then deletes stored channels whose id is no longer among
 * ChannelList.getAllChannelList() and inserts the ones not yet stored. All of this state is kept
 * in static fields that update fills in before updateChannels reads them, so two overlapping
 * update calls would overwrite each other's data.
 */
package ag.tv.a24h.tools;

import ag.a24h.a24hApplication;
import ag.a24h.api.v3.ChannelList;
import ag.tv.a24h.service.AboxTvChannelsContract;

import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WildRedChannels {
    private static final String TAG = WildRedChannels.class.getSimpleName();

    private static String packageName;
    /**
     * Every current app channel, keyed by its id as a string, used to decide which stored channels
     * are still valid.
     */
    private static final HashMap<String, ChannelList> availableChannels = new HashMap<>();
    /**
     * Starts as a copy of availableChannels and is trimmed to only the channels the provider does
     * not hold yet.
     */
    private static final HashMap<String, ChannelList> newChannels = new HashMap<>();
    private static ContentProviderClient client;
    private static Uri provider_uri;
    private static long provider_id;
    private static ArrayList<AboxTvChannelsContract.Channel> list;

    public static void update(Context context) {
        client = AboxTvChannelsContract.acquireClient(context);
        if (!AboxTvChannelsContract.isProviderInstalled(context) || client == null) {
            return;
        }

        try {
            packageName = a24hApplication.getSelf().getPackageName();
            Log.i(TAG, "main packageName:" + packageName);
            createProvider(context);
            if (provider_uri != null) {
                // Channels already registered under this provider, which updateChannels compares
                // against the app's list.
                list = AboxTvChannelsContract.getChannels(context, provider_id);
                Log.i(TAG, "AboxTvChannelsContract.Channel count: " + list.size());

                // Both maps are static and keep entries from earlier calls, so they are cleared
                // first; otherwise a channel removed from the app would still count as available
                // and never be deleted.
                availableChannels.clear();
                newChannels.clear();
                for (ChannelList c : ChannelList.getAllChannelList()) {
                    availableChannels.put(String.valueOf(c.id), c);
                    newChannels.put(String.valueOf(c.id), c);
                }
                updateChannels();
            }
        } finally {
            AboxTvChannelsContract.closeClient(client);
        }
    }

    private static void createProvider(Context context) {
        AboxTvChannelsContract.Provider provider = AboxTvChannelsContract.findProviderByName(context, packageName);

        if (provider == null) {
            provider = new AboxTvChannelsContract.Provider(packageName);
            Uri newProviderUri = AboxTvChannelsContract.insertProvider(client, provider);
            Log.i(TAG, "insertProvider: " + newProviderUri);
        }
        // ContentUris.parseId reads the last path segment of the URI, so a provider URI ending in
        // /42 gives provider_id 42.
        provider_uri = AboxTvChannelsContract.getProviderUri(provider.getId());
        if (provider_uri != null) {
            provider_id = ContentUris.parseId(provider_uri);
        }
    }

    private static void updateChannels() {

        // delete old channels
        for (AboxTvChannelsContract.Channel channel : list) {
            String channel_id = channel.getChannelId();
            // Example: the provider holds ids "1" and "2", the app has "2" and "3"; "1" is
            // deleted, "2" is dropped from newChannels, and only "3" is inserted afterwards.
            if (availableChannels.get(channel_id) == null) {
                delete(channel);
            } else {
                newChannels.remove(channel_id);
            }
        }

        // add new channels
        for (Map.Entry<String, ChannelList> entry : newChannels.entrySet()) {
            ChannelList c = entry.getValue();
            addChannel(c);
        }
    }

    private static void delete(AboxTvChannelsContract.Channel channel) {
        try {
            Log.i(TAG, "delete:" + channel.getId() + " self: " + channel.getChannelId() + " channelName: " + channel.getName());
            // A RuntimeException is caught so that one failed delete does not stop the loop from
            // handling the remaining channels.
            AboxTvChannelsContract.deleteChannel(client, channel.getId());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static void addChannel(ChannelList c) {
        String id = String.valueOf(c.id);
        // The launch intent opens this package's TvLoginActivity with action CHANNEL and a data
        // URI ending in the channel id. FLAG_ACTIVITY_NEW_TASK lets it be started from outside an
        // existing task.
        String channelUrl = "content://ag.tv.a24h/channels/" + c.id;
        Intent browseIntent = new Intent();
        browseIntent.setAction("CHANNEL");
        String activity = packageName + ".TvLoginActivity";
        browseIntent.setData(Uri.parse(channelUrl));
        browseIntent.setClassName(packageName, activity);
        browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // insert channel with its launch intent to provider
        AboxTvChannelsContract.Channel channel = new AboxTvChannelsContract.Channel(provider_id, id, c.name, browseIntent);
        Uri newChannelUri = AboxTvChannelsContract.insertChannel(client, channel);
        Log.i(TAG, "Add: " + newChannelUri);
    }
}

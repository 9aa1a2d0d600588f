/*
 * Publishes the app on the Android TV home screen through the TV provider content resolver.
 * initTVChannels creates the preview channel once and keeps its row id in preferences.
 * initChannels needs that id and replaces the channel's programs with the favourites loaded
 * asynchronously, storing the inserted program ids so the next run can delete them. Notify keeps
 * one Watch Next row for the live channel or video now playing. Static fields throttle Notify, and
 * it updates or replaces the stored row. Each provider write catches IllegalArgumentException and
 * SecurityException and only logs them.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.ChannelList;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.WatchNextProgram;

/**
 * The app's rows on the Android TV home screen, written through the TV provider (API 26+): the
 * preview channel of the app with the user's favourite TV channels, and the "Watch Next" entry of
 * what is playing.
 */
public class AndroidTVWrapper {
    private static final String TAG = AndroidTVWrapper.class.getSimpleName();

    /**
     * Preference keys: the preview channel id (also the one push programs go into), the ids of
     * the channel programs published last time, and the Watch Next row of the current playback.
     */
    public static final String PREF_CHANNEL_ID = "AndroidChannelId";
    private static final String PREF_CHANNEL_PROGRAMS = "AndroidChannelPrograms";
    private static final String PREF_WATCH_NEXT = "AndroidWatchNextId";

    /**
     * Watch Next is rewritten at most this often while the same object plays.
     */
    private static final long NOTIFY_INTERVAL = 60000;
    /**
     * Kept only in memory, so after a restart notifyObject is 0 and the first Notify of a non-zero
     * id takes the delete-and-insert path.
     */
    private static long notifyTime = 0;
    private static long notifyObject = 0;

    /**
     * The TV provider classes need API 26; every public method returns early otherwise, and also
     * when no context is set yet.
     */
    private static boolean supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && WinTools.getContext() != null;
    }

    /**
     * Makes sure the app's preview channel exists: creates it on the first start (name, app link,
     * logo), asks the launcher to show it and keeps its id.
     */
    public static void initTVChannels() {
        if (!supported())
            return;
        // A stored id of 0 means no channel yet; any non-zero id returns at once, so the channel
        // is inserted only while the preference is empty.
        long channelId = GlobalVar.GlobalVars().getPrefLong(PREF_CHANNEL_ID, 0);
        if (channelId != 0)
            return;
        Context context = WinTools.getContext();
        String packageName = context.getPackageName();
        Intent appLink = new Intent();
        appLink.setClassName(packageName, packageName + ".TvLoginActivity");
        androidx.tvprovider.media.tv.Channel channel = new androidx.tvprovider.media.tv.Channel.Builder()
                .setType(TvContractCompat.Channels.TYPE_PREVIEW)
                .setDisplayName(context.getString(R.string.app_name))
                .setAppLinkIntent(appLink)
                .build();
        try {
            // The returned Uri ends in the new row id, e.g. a last segment "42" gives channelId
            // 42.
            Uri uri = context.getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI, channel.toContentValues());
            Log.i(TAG, "initTVChannels: " + uri);
            if (uri == null || uri.getLastPathSegment() == null)
                return;
            // A non-numeric segment makes parseLong throw NumberFormatException, an
            // IllegalArgumentException, so the catch below takes it.
            channelId = Long.parseLong(uri.getLastPathSegment());
            // Saved before the logo and browsable steps, so a failure there still leaves the
            // channel recorded and it is not inserted again.
            GlobalVar.GlobalVars().setPrefLong(PREF_CHANNEL_ID, channelId);
            // decodeResource returns null when the resource cannot be decoded as a bitmap; the
            // logo is then skipped.
            Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_round);
            if (logo != null)
                ChannelLogoUtils.storeChannelLogo(context, channelId, logo);
            TvContractCompat.requestChannelBrowsable(context, channelId);
        } catch (IllegalArgumentException | SecurityException e) {
            Log.i(TAG, "initTVChannels: " + e.getMessage());
        }
    }

    /**
     * Fills the preview channel with the user's favourite TV channels; the programs of the last
     * run are removed first. Needs a logged-in user.
     */
    public static void initChannels() {
        if (!supported() || !Auth.isAuth())
            return;
        // Runs first so that on a first start the channel id is stored before it is read; if
        // creation failed the id stays 0 and nothing is published.
        initTVChannels();
        final long channelId = GlobalVar.GlobalVars().getPrefLong(PREF_CHANNEL_ID, 0);
        if (channelId == 0)
            return;
        // The favourites arrive in a callback, so publishing happens later on whatever thread the
        // loader uses; channelId is captured as final for it.
        Channel.favorites(new Channel.Loader() {
            @Override
            public void onLoad(Channel[] channels) {
                publishChannels(channelId, channels);
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "initChannels error: " + code);
            }
        });
    }

    private static void publishChannels(long channelId, Channel[] channels) {
        Context context = WinTools.getContext();
        ContentResolver resolver = context.getContentResolver();
        String packageName = context.getPackageName();
        // The preference holds ids with a trailing comma, e.g. "12,13,"; an empty string splits
        // into one empty element, which the check below skips.
        for (String id : GlobalVar.GlobalVars().getPrefStr(PREF_CHANNEL_PROGRAMS).split(",")) {
            if (id.isEmpty()) continue;
            try {
                // A failing delete is logged and the loop goes on with the next id.
                resolver.delete(TvContractCompat.buildPreviewProgramUri(Long.parseLong(id)), null, null);
            } catch (IllegalArgumentException | SecurityException e) {
                Log.i(TAG, "delete: " + e.getMessage());
            }
        }
        StringBuilder ids = new StringBuilder();
        // Weights count down from the list length, so three favourites get 3, 2 and 1 in their
        // loaded order.
        int weight = channels.length;
        for (Channel channel : channels) {
            Intent intent = new Intent();
            intent.setClassName(packageName, packageName + ".TvLoginActivity");
            intent.setAction("CHANNEL");
            intent.setData(Uri.parse("content://" + packageName + "/channel/" + channel.getId()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PreviewProgram.Builder program = new PreviewProgram.Builder()
                    .setChannelId(channelId)
                    .setType(TvContractCompat.PreviewPrograms.TYPE_CHANNEL)
                    .setTitle(channel.name)
                    .setContentId(String.valueOf(channel.getId()))
                    .setInternalProviderId(String.valueOf(channel.getId()))
                    .setWeight(weight--)
                    .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9)
                    .setIntent(intent);
            String img = channel.getImage("blackback");
            if (img != null)
                program.setPosterArtUri(Uri.parse(img));
            try {
                Uri uri = resolver.insert(TvContractCompat.PreviewPrograms.CONTENT_URI, program.build().toContentValues());
                // Only rows that were really inserted are recorded; a failed insert leaves no id
                // to delete next time.
                if (uri != null && uri.getLastPathSegment() != null)
                    ids.append(uri.getLastPathSegment()).append(',');
            } catch (IllegalArgumentException | SecurityException e) {
                Log.i(TAG, "insert: " + e.getMessage());
            }
        }
        // Overwrites the previous list, whose rows were deleted above.
        GlobalVar.GlobalVars().setPrefStr(PREF_CHANNEL_PROGRAMS, ids.toString());
        Log.i(TAG, "publishChannels: " + ids);
    }

    /**
     * Puts what is playing (the live channel or the video) into "Watch Next" with the playback
     * position in ms. The row is replaced when another object plays.
     */
    public static void Notify(long position) {
        if (!supported())
            return;
        String title;
        long id;
        int type;
        int duration = 0;
        String action;
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            ChannelList channel = ChannelList.getCurrent();
            if (channel == null) return;
            title = channel.name;
            id = channel.getId();
            type = TvContractCompat.PreviewPrograms.TYPE_CHANNEL;
            action = "CHANNEL";
            // the position within the programme that plays, as a24hApplication.NotifyLive keeps it
            ScheduleContent schedule = ScheduleContent.getScheduleContentCurrent();
            // The playback position becomes an offset into the current programme, whose timestamp
            // is in seconds: position 1,060,000 with timestamp 1,000 gives 60,000 ms. With no
            // schedule it is 0.
            position = schedule == null ? 0 : position - schedule.timestamp * 1000L;
        } else if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.vod) {
            Content content = Content.getCurrent();
            if (content == null) return;
            title = content.name;
            id = content.getId();
            type = TvContractCompat.PreviewPrograms.TYPE_MOVIE;
            // Seconds become milliseconds; the duration is set on the row only when positive.
            duration = (int) (content.duration * 1000L);
            action = "VIDEO";
        } else
            return;
        long now = System.currentTimeMillis();
        // Only repeats of the same object are throttled; a different id always goes through.
        if (id == notifyObject && now - notifyTime < NOTIFY_INTERVAL)
            return;
        // Set before writing, so a write that fails still waits the full interval for the same
        // object.
        notifyTime = now;

        Context context = WinTools.getContext();
        ContentResolver resolver = context.getContentResolver();
        String packageName = context.getPackageName();
        Intent intent = new Intent();
        intent.setClassName(packageName, packageName + ".TvLoginActivity");
        intent.setAction(action);
        intent.setData(Uri.parse("content://" + packageName + "/" + action.toLowerCase() + "/" + id));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WatchNextProgram.Builder program = new WatchNextProgram.Builder()
                .setWatchNextType(TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
                .setType(type)
                .setTitle(title)
                .setContentId(String.valueOf(id))
                .setInternalProviderId(String.valueOf(id))
                .setLastEngagementTimeUtcMillis(now)
                .setLastPlaybackPositionMillis((int) position)
                .setIntent(intent);
        if (duration > 0)
            program.setDurationMillis(duration);
        try {
            long rowId = GlobalVar.GlobalVars().getPrefLong(PREF_WATCH_NEXT, 0);
            // Same object with a known row: the row is updated in place instead of being
            // recreated.
            if (rowId != 0 && id == notifyObject) {
                resolver.update(TvContractCompat.buildWatchNextProgramUri(rowId), program.build().toContentValues(), null, null);
                return;
            }
            // Another object is playing, so its old row is removed before the new one is inserted.
            if (rowId != 0)
                resolver.delete(TvContractCompat.buildWatchNextProgramUri(rowId), null, null);
            Uri uri = resolver.insert(TvContractCompat.WatchNextPrograms.CONTENT_URI, program.build().toContentValues());
            Log.i(TAG, "Notify: " + uri);
            // Set only after the insert returns; a null Uri stores row id 0, so the next call for
            // this object inserts a row again.
            notifyObject = id;
            GlobalVar.GlobalVars().setPrefLong(PREF_WATCH_NEXT, uri == null || uri.getLastPathSegment() == null ? 0 : Long.parseLong(uri.getLastPathSegment()));
        } catch (IllegalArgumentException | SecurityException e) {
            Log.i(TAG, "Notify: " + e.getMessage());
        }
    }
}

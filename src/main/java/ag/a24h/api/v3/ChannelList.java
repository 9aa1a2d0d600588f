package ag.a24h.api.v3;

import ag.a24h.R;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Language;
import ag.a24h.api.Message;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.AdLinks;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.StreamContent;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.Cover;
import ag.a24h.api.models.system.Start;
import ag.a24h.api.models.system.property.StartType;
import ag.advertising.AdStarter;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.system.ImageShow;

import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * A live channel of the current generation: the channel list, the channel that plays, its
 * stream, schedule and the offers to buy it.
 */
public class ChannelList extends DataObject {
    private static final String TAG = ChannelList.class.getSimpleName();

    /** true while the current channel plays live, false in its archive */
    public static boolean playbackLive = false;

    private static ChannelList current;
    private static ChannelList[] allChannelList = new ChannelList[0];
    private static String lastErrorMessage;

    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("num")
    public int num;

    @SerializedName("is_hd")
    public boolean isHd;

    /** depth of the channel's archive in days, 0 without archive */
    @SerializedName("archived_days")
    public int archivedDays;

    @SerializedName("age")
    public int age;

    /** aspect ratio of the picture, such as "16:9" */
    @SerializedName("ar")
    public String ar;

    @SerializedName("audio_codec")
    public String audioCodec;

    /** name of the overlay image in the platform resources */
    @SerializedName("overlay")
    public String overlay;

    @SerializedName("cover")
    public Cover cover;

    /** position to resume from; set by the screens before a start */
    public transient long resume;

    private transient boolean isLoad = false;

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(ChannelList[] channels);
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Loads the channel list that get, getNumber and getAllChannelList answer from.
     */
    public static void load(final Loader loader) {
        HashMap<String, String> params = new HashMap<>();
        if (WinTools.getContext().getResources().getBoolean(R.bool.use_channel_number_order))
            params.put("channels_order", "num");
        DataSource.call(new String[]{"channels"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    ChannelList[] channels = new Gson().fromJson(response, ChannelList[].class);
                    if (channels != null)
                        allChannelList = channels;
                    if (loader != null) loader.onLoad(allChannelList);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, params);
    }

    public static ChannelList[] getAllChannelList() {
        return allChannelList;
    }

    public static ChannelList get(long id) {
        for (ChannelList channel : allChannelList) {
            if (channel.id == id)
                return channel;
        }
        return null;
    }

    /**
     * The channel with this number, or null.
     */
    public static ChannelList getNumber(int num) {
        for (ChannelList channel : allChannelList) {
            if (channel.num == num)
                return channel;
        }
        return null;
    }

    public static ChannelList getCurrent() {
        return current;
    }

    public static void setCurrent(ChannelList channel) {
        Log.i(TAG, "setCurrent: " + (channel == null ? "null" : channel.id));
        current = channel;
    }

    /**
     * The message of the last failed stream request, or null.
     */
    public static String getLastErrorMessage() {
        return lastErrorMessage;
    }

    /**
     * The deep link that opens this channel in the main screen: channels/<id>/<position in ms>.
     */
    public static Uri getDeeplLinkMain(int channelId, long ts, String source) {
        return Uri.parse(WinTools.getString(R.string.deeplink_scheme) + "://" + WinTools.getContext().getPackageName()
                + "/channels/" + channelId + "/" + (ts * 1000) + "?source=" + source);
    }

    public String getAspectRatio() {
        return ar == null ? "16:9" : ar;
    }

    public String overlay() {
        return overlay;
    }

    /**
     * True while this channel plays live.
     */
    public boolean isLive() {
        return current == this && playbackLive;
    }

    public void setIsLoad(boolean isLoad) {
        this.isLoad = isLoad;
    }

    /**
     * Channels under age 18 are always allowed; the rest only while the parental PIN is not
     * required (AgeTime).
     */
    public boolean ageAccess() {
        return age < 18 || !AgeTime.notAccess();
    }

    /**
     * Whether the user may watch this channel at the time (seconds): the channel must be in the
     * user's channels, and a past time must lie within the user's archive depth. A time from now
     * on is live.
     */
    public boolean access(long timestamp) {
        UsersChannel usersChannel = UsersChannel.get(id);
        if (usersChannel == null)
            return false;
        long timeCurrent = System.currentTimeMillis() / 1000;
        if (timestamp >= timeCurrent)
            return true;
        return (timestamp - (timeCurrent - (usersChannel.availableArchivedDays * 24 * 3600L))) >= 0;
    }

    /**
     * Whether the time (seconds) lies outside the channel's own archive: in the future, or older
     * than archivedDays.
     */
    public boolean NotAvailableGlobal(long date) {
        long timeCurrent = System.currentTimeMillis() / 1000;
        if (date > timeCurrent)
            return true;
        return (date - (timeCurrent - (archivedDays * 24 * 3600L))) < 0;
    }

    /**
     * Keeps the audio and subtitle languages chosen while this channel plays.
     */
    public void saveTracks() {
        GlobalVar.GlobalVars().setPrefStr("channel_audio_" + id, Language.AudioLanguage.getAudioLanguage());
        GlobalVar.GlobalVars().setPrefStr("channel_subtitle_" + id, Language.AudioLanguage.getTextLanguage());
    }

    /**
     * Url of the colour logo at the scaled size, "" without a cover.
     */
    public String getLogo(int w, int h) {
        if (cover == null || cover.color_bg == null)
            return "";
        return cover.color_bg + "?w=" + GlobalVar.scaleVal(w) + "&h=" + GlobalVar.scaleVal(h);
    }

    /**
     * The colour logo.
     */
    public void image(ImageView imageView, int w, int h) {
        String url = getLogo(w, h);
        if (url.isEmpty())
            imageView.setImageDrawable(null);
        else
            ImageShow.load(url).into(imageView);
    }

    /**
     * The plain logo in the first view and the colour logo, shown on focus, in the second.
     */
    public void imageFocus(ImageView imageView, ImageView imageFocus, int w, int h) {
        if (cover == null || cover.bg == null)
            imageView.setImageDrawable(null);
        else
            ImageShow.load(cover.bg + "?w=" + GlobalVar.scaleVal(w) + "&h=" + GlobalVar.scaleVal(h)).into(imageView);
        image(imageFocus, w, h);
    }

    /**
     * The programme at the time (seconds, 0 for now), or null when nothing is on.
     */
    public void currentSchedule(long ts, final ScheduleContent.LoaderOne loader) {
        HashMap<String, String> params = new HashMap<>();
        if (ts > 0) params.put("ts", String.valueOf(ts));
        DataSource.call(new String[]{"channels", String.valueOf(id), "schedules", "current"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    ScheduleContent schedule = new Gson().fromJson(response, ScheduleContent.class);
                    if (loader != null) loader.onLoad(schedule);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, params);
    }

    /**
     * The programme on now, with its content.
     */
    public void currentSchedule(final Content.LoaderScheduleContent loader) {
        currentSchedule(0, new ScheduleContent.LoaderOne() {
            @Override
            public void onLoad(ScheduleContent schedule) {
                if (loader != null) loader.onLoad(schedule == null ? null : schedule.content, schedule);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        });
    }

    /**
     * Packet bundles that open this channel; each id is set to its position. serverId is the
     * archive time (seconds) the user wants to watch, 0 for live.
     */
    public void quickPackets(long serverId, final PayProduct.Loader loader) {
        HashMap<String, String> params = new HashMap<>();
        if (serverId > 0) params.put("ts", String.valueOf(serverId));
        DataSource.call(new String[]{"channels", String.valueOf(id), "quick_sales_packets"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String text) {
                QuickPackets[] nodes;
                try {
                    nodes = new Gson().fromJson(text, QuickPackets[].class);
                    if (nodes == null) nodes = new QuickPackets[0];
                    for (int i = 0; i < nodes.length; i++)
                        nodes[i].id = i;
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                if (loader != null) loader.onLoad(nodes);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, params);
    }

    /**
     * Purchases that open this channel, turned into pay products by Billing from their short ids.
     */
    public void purchasePacket(long serverId, final PayProduct.Loader loader) {
        HashMap<String, String> params = new HashMap<>();
        if (serverId > 0) params.put("ts", String.valueOf(serverId));
        DataSource.call(new String[]{"channels", String.valueOf(id), "purchasepacket_short"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String text) {
                Billing.IdsShort[] ids;
                try {
                    ids = new Gson().fromJson(text, Billing.IdsShort[].class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                if (loader != null) loader.onLoad(Billing.getInstance().getPayProduct(ids));
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, params);
    }

    /**
     * Starts the channel live.
     */
    public void startPlayBack(boolean userStart, Start startPlayback) {
        startPlayBack(0L, userStart, Content.getCurrent(), null, startPlayback);
    }

    /**
     * Starts the channel at ts (seconds, 0 for live). The user's access to that time is checked
     * first; then the stream is asked for and handed to the player, unless an advert comes first
     * on a user start of live. content is the programme shown with the channel, schedule the
     * programme started, if known.
     */
    public void startPlayBack(long ts, boolean userStart, Content content, ScheduleContent schedule, Start startPlayback) {
        long timeCurrent = System.currentTimeMillis() / 1000;
        if (!access(ts == 0 ? timeCurrent : ts)) {
            startPlayback.result(StartType.access);
            return;
        }
        if (current == this && isLoad && ts == 0 && playbackLive) {
            startPlayback.result(StartType.already);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        if (ts > 0) params.put("ts", String.valueOf(ts));
        params.put("type", Stream.streamType().key);
        params.put("preview", String.valueOf(!ScreenState.isFullScreen()));
        Log.i(TAG, "startPlayBack: " + id + " ts: " + ts);
        DataSource.call(new String[]{"channels", String.valueOf(id), "stream"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String text) {
                Stream stream;
                try {
                    stream = new Gson().fromJson(text, Stream.class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    lastErrorMessage = e.getMessage();
                    startPlayback.result(StartType.error);
                    return;
                }
                if (stream == null) {
                    lastErrorMessage = null;
                    startPlayback.result(StartType.error);
                    return;
                }
                if (stream.hls_mbr != null) stream.hls = stream.hls_mbr;
                switch (Stream.streamType().key) {
                    case "hls": if (stream.hls != null) stream.url = stream.hls; break;
                    case "local": stream.url = stream.local; break;
                    case "local_low": stream.url = stream.local_low; break;
                }
                if (stream.url == null && stream.hls != null) stream.url = stream.hls;
                if (stream.drm != null) stream.url = "drm";
                if (stream.url == null) {
                    lastErrorMessage = null;
                    startPlayback.result(StartType.error);
                    return;
                }
                lastErrorMessage = null;
                isLoad = true;
                stream.setStreamContent(StreamContent.live);
                stream.startPosition = ts;
                stream.startPositionOrigin = ts;
                Stream.setCurrent(stream);
                playbackLive = ts == 0;
                setCurrent(ChannelList.this);
                ScheduleContent.setScheduleContentCurrent(schedule);
                PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);

                AdLinks.setCurrent(stream.adLinks);
                if (userStart && ts == 0 && AdStarter.adExist()) {
                    startPlayback.result(StartType.ad);
                    return;
                }
                GlobalVar.GlobalVars().action("play_stream", id, stream);
                startPlayback.result(StartType.ok);
            }

            @Override
            public void onError(int code, Message message) {
                lastErrorMessage = message != null && message.error != null ? message.error.message : null;
                String errorCode = message != null && message.error_code != null ? message.error_code : "";
                // 401: the token is gone; 403 with Subscription_needed: the channel is not bought
                switch (code) {
                    case 401:
                        startPlayback.result(StartType.auth_error);
                        break;
                    case 403:
                        startPlayback.result("Subscription_needed".equals(errorCode) ? StartType.access : StartType.error);
                        break;
                    default:
                        startPlayback.result(StartType.error);
                }
            }
        }, params);
    }
}

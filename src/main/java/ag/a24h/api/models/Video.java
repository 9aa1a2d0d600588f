/*
 * Gson model of a library film or series plus the calls that load, stream and favourite it.
 * Episodes are grouped by season on the client by getList and seasons. Access is decided against
 * the separately loaded Packet.packets list together with DataMain's subscriptions: exist asks
 * whether a subscribed packet opens the video's source, and accessMessage fetches the packet that
 * does and opens the settings screen on it. Network calls share listLoader, oneLoader or
 * Episode.Stream.loader, which parse with Gson and turn parse failures into onError with code -1.
 */
package ag.a24h.api.models;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.api.models.system.History;
import ag.a24h.api.models.system.Image;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Film or series of the video library. A series lists its episodes; the video comes from a
 * source (a partner library) that a subscription packet opens.
 */
public class Video extends DataObject {

    private static final String TAG = Video.class.getSimpleName();

    /**
     * Video filters from the last filters() load.
     */
    public static Filter[] filter;

    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("short")
    public String shortDescription;

    @SerializedName("age")
    public int age;

    /**
     * Boxed Integer so an absent year stays null instead of 0.
     */
    @SerializedName("year")
    public Integer year;

    /**
     * Seconds.
     */
    @SerializedName("duration")
    public int duration;

    @SerializedName("images")
    public Image[] images;

    @SerializedName("genres")
    public Genre[] genres;

    @SerializedName("countries")
    public Countrie[] countries;

    /**
     * Primitive double, so a missing rating reads as 0.0 and cannot be told apart from a real
     * zero.
     */
    @SerializedName("rating_imdb")
    public double ratingIMDB;

    @SerializedName("rating_kinopoisk")
    public double ratingKinopoisk;

    @SerializedName("source")
    public Source source;

    @SerializedName("episodes")
    public Episode[] episodes;

    @SerializedName("favorite")
    public Favorite favorite;

    @SerializedName("history")
    public History history;

    /**
     * Set on videos shown in the "continue watching" row.
     */
    public boolean isHistory;

    @Override
    public long getId() {
        return id;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Video[] videos);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Video video);
    }

    /**
     * Partner library the video comes from.
     */
    public static class Source extends DataObject {
        @SerializedName("id")
        public long id;

        @SerializedName("name")
        public String name;

        @SerializedName("img")
        public String img;

        @Override
        public long getId() {
            return id;
        }
    }

    /**
     * Favourite record of a video, a program or a channel.
     */
    public static class Favorite extends DataObject {
        @SerializedName("id")
        public String id;

        @SerializedName("created_at")
        public String created_at;
    }

    /**
     * src of the first image regardless of type, or "" when the list is null or empty.
     */
    public String getImage() {
        if (images == null || images.length == 0) return "";
        return images[0].src;
    }

    /**
     * src of the first image of that type, else of the first image, else "".
     */
    public String getImage(String type) {
        if (images == null || images.length == 0) return "";
        for (Image image : images) {
            // equals is called on the argument, so type must not be null; an image with a null
            // type simply does not match.
            if (type.equals(image.type))
                return image.src;
        }
        // Fallback example: images of types poster and banner asked for "logo" return the poster's
        // src.
        return images[0].src;
    }

    /**
     * Episode with that id, or null.
     */
    public Episode get(long episodeId) {
        // A video without episodes, such as a film, returns null.
        if (episodes == null) return null;
        for (Episode episode : episodes) {
            // Linear scan; with duplicate ids the first episode in list order wins.
            if (episode.getId() == episodeId) return episode;
        }
        return null;
    }

    /**
     * Episodes of one season in list order.
     */
    public Episode[] getList(int season) {
        List<Episode> list = new ArrayList<>();
        if (episodes != null)
            for (Episode episode : episodes) {
                // Episodes with no season in the JSON keep the int default 0 and so belong to
                // season 0; an unknown season gives an empty array.
                if (episode.season == season) list.add(episode);
            }
        return list.toArray(new Episode[0]);
    }

    /**
     * The episodes grouped by season number, in ascending order.
     */
    public Season[] seasons() {
        // TreeMap keeps season numbers sorted ascending; episodes with seasons 2, 1, 2 give season
        // 1 with the second episode, then season 2 with the first and third in their original
        // order.
        TreeMap<Integer, List<Episode>> map = new TreeMap<>();
        if (episodes != null)
            for (Episode episode : episodes) {
                List<Episode> list = map.get(episode.season);
                if (list == null) {
                    list = new ArrayList<>();
                    map.put(episode.season, list);
                }
                list.add(episode);
            }
        // Sized to the number of distinct seasons, so a video without episodes yields an empty
        // array.
        Season[] seasons = new Season[map.size()];
        int i = 0;
        for (Map.Entry<Integer, List<Episode>> entry : map.entrySet()) {
            seasons[i++] = new Season(entry.getKey(), entry.getValue().toArray(new Episode[0]));
        }
        return seasons;
    }

    /**
     * True when a subscribed packet opens the source.
     */
    public static boolean exist(long sourceId) {
        // Checks only packets the user is subscribed to, unlike accessMessage, which looks at
        // every loaded packet.
        return packetOf(sourceId, true) != null;
    }

    public static boolean notExist(long sourceId) {
        return !exist(sourceId);
    }

    /**
     * First loaded packet that opens the source; with subscribed, only a packet the user has.
     */
    private static Packet packetOf(long sourceId, boolean subscribed) {
        // Until Packet.packets is loaded this returns null, so exist is false and accessMessage
        // shows the new_packets message.
        if (Packet.packets == null) return null;
        for (Packet packet : Packet.packets) {
            if (packet.videos == null) continue;
            // Packets with no subscription in DataMain are skipped when subscribed is true.
            if (subscribed && DataMain.instance().getSubscription(packet.id) == null) continue;
            for (Subscription.Video video : packet.videos) {
                // Each packet's videos entries are sources, so their id is compared with the
                // source id, not with a video id.
                if (video.getId() == sourceId) return packet;
            }
        }
        return null;
    }

    /**
     * Offers the packet that opens the source of the video.
     */
    public void accessMessage() {
        // The metric is recorded before the lookup, so it is sent even when no packet is found.
        Metrics.event("selectVideoPacket", id);
        // A video without a source is treated the same as a source that no loaded packet opens.
        Packet packet = source == null ? null : packetOf(source.id, false);
        if (packet == null) {
            // The video's name fills the new_packets string, shown through the global error
            // display as info.
            GlobalVar.GlobalVars().error(new Message(WinTools.getContext().getString(R.string.new_packets, name)), Message.errorInfo);
            return;
        }
        // The found packet is loaded again by id as a Subscription.Packet, which is the object
        // passed to the settings screen in the obj extra.
        Subscription.Packet.packetsOne(packet.id, new Subscription.Packet.LoaderOne() {
            @Override
            public void onLoad(Subscription.Packet obj) {
                Intent intent = new Intent(WinTools.getActivity(), Settings2Activity.class);
                intent.putExtra("page", 202);
                intent.putExtra("obj", obj);
                WinTools.getActivity().startActivityForResult(intent, 100);
            }

            @Override
            public void onError(int code, Message msg) {
                Log.i(TAG, "accessMessage error:" + code);
                // A failed packet load is logged and its message shown through the global error
                // display.
                GlobalVar.GlobalVars().error(msg, Message.errorInfo);
            }
        });
    }

    private static ResponseObject.LoaderAll listLoader(final Loader loader) {
        return new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    // An empty body makes Gson return null, which is passed to the loader as is.
                    Video[] list = new Gson().fromJson(data, Video[].class);
                    if (loader != null) loader.onLoad(list);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        };
    }

    private static ResponseObject.LoaderAll oneLoader(final LoaderOne loader) {
        return new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    // As in listLoader, an empty body yields a null video handed to the loader.
                    Video video = new Gson().fromJson(data, Video.class);
                    if (loader != null) loader.onLoad(video);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        };
    }

    public static void one(long id, final LoaderOne loader) {
        // Fetches videos/<id> with no query parameters.
        DataSource.call(new String[]{"videos", String.valueOf(id)}, oneLoader(loader), null);
    }

    /**
     * Videos the user was watching, for the "continue watching" row.
     */
    public static void recommended(final Loader loader) {
        // Sends no limit, so the server decides how many videos come back.
        DataSource.call(new String[]{"users", "self", "videos", "recommended"}, listLoader(loader), null);
    }

    public static void recommended(final Loader loader, int limit) {
        Map<String, String> params = new HashMap<>();
        // The limit goes as a query parameter, e.g. limit 10 becomes "10".
        params.put("limit", String.valueOf(limit));
        DataSource.call(new String[]{"users", "self", "videos", "recommended"}, listLoader(loader), params);
    }

    /**
     * Loads the video filters into Video.filter.
     */
    public static void filters(final Filter.Loader loader) {
        // One-element holder passed to Filter.list; the lambda copies whatever result[0] holds
        // into the static filter when it runs.
        final Filter[][] result = new Filter[1][];
        Filter.list(new String[]{"videos", "filters"}, null, loader, () -> filter = result[0], result);
    }

    /**
     * Stream of the video (not of an episode) from ts seconds.
     */
    public void stream(long ts, final Episode.Stream.LoaderOne loader) {
        Map<String, String> params = new HashMap<>();
        // ts is sent in seconds; unlike Episode.one, no history flag is passed.
        params.put("ts", String.valueOf(ts));
        // The answer is parsed as Episode.Stream, not as models.Stream.
        DataSource.call(new String[]{"videos", String.valueOf(id), "stream"}, Episode.Stream.loader(loader), params);
    }

    /**
     * Adds the video to the favourites or removes it, then hands over the reloaded video.
     */
    public void toggleFavorite(final LoaderOne loader) {
        // Both branches end by reloading the video by id, so the loader receives a fresh favorite
        // field; the body of the add or delete answer itself is ignored.
        ResponseObject.LoaderAll reload = new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                one(id, loader);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        };
        // The choice rests on the cached favorite field: null posts video_id to add it, otherwise
        // the record with favorite.id is deleted.
        if (favorite != null) {
            DataSource.delete(new String[]{"users", "self", "favorites", favorite.id}, reload);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("video_id", String.valueOf(id));
            DataSource.post(new String[]{"users", "self", "favorites"}, reload, params);
        }
    }

    /**
     * Season of a series: its number and episodes.
     */
    public static class Season extends DataObject {
        public final int n;

        private final Episode[] list;

        /**
         * Package-private; only seasons() creates Season objects.
         */
        Season(int n, Episode[] list) {
            this.n = n;
            this.list = list;
        }

        @Override
        public long getId() {
            // The season number serves as the list id.
            return n;
        }

        public Episode[] episodes() {
            // Returns the array that seasons() built, not a copy.
            return list;
        }
    }

    /**
     * Episode of a series.
     */
    public static class Episode extends DataObject {
        @SerializedName("id")
        public long id;

        @SerializedName("title")
        public String title;

        @SerializedName("img")
        public String img;

        @SerializedName("season")
        public int season;

        /**
         * Seconds.
         */
        @SerializedName("duration")
        public int duration;

        @SerializedName("history")
        public History history;

        @Override
        public long getId() {
            return id;
        }

        /**
         * Stream of this episode of the video from ts seconds.
         */
        public void one(Video video, long ts, boolean history, final Stream.LoaderOne loader) {
            Map<String, String> params = new HashMap<>();
            params.put("ts", String.valueOf(ts));
            // history is sent as the text "true" or "false" beside ts in seconds.
            params.put("history", String.valueOf(history));
            // Example path: video 12 and episode 34 give videos/12/episodes/34/stream.
            DataSource.call(new String[]{"videos", String.valueOf(video.id), "episodes", String.valueOf(id), "stream"},
                    Stream.loader(loader), params);
        }

        /**
         * Stream of a video or an episode. type "full" is a single file that is seeked locally;
         * other streams are requested again from the seek point. to is the end second.
         */
        public static class Stream extends DataObject {
            @SerializedName("hls")
            public String hls;

            @SerializedName("type")
            public String type;

            @SerializedName("to")
            public long to;

            @SerializedName("history")
            public History history;

            @SerializedName("stat")
            public Channel.Stream.Stat stat;

            public interface LoaderOne extends ResponseObject.LoaderResult {
                void onLoad(Stream stream);
            }

            /**
             * Shared parser used by Video.stream, Episode.one and the stat patches below; an empty
             * body passes null to the loader.
             */
            static ResponseObject.LoaderAll loader(final LoaderOne loader) {
                return new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String data) {
                        try {
                            Stream stream = new Gson().fromJson(data, Stream.class);
                            if (loader != null) loader.onLoad(stream);
                        } catch (JsonSyntaxException | IllegalStateException e) {
                            if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (loader != null) loader.onError(code, message);
                    }
                };
            }

            private void send(String key, long value, final LoaderOne loader) {
                // Without a stat record nothing is sent and the loader is never called, neither
                // onLoad nor onError.
                if (stat == null || stat.id == null) return;
                Map<String, String> params = new HashMap<>();
                params.put(key, String.valueOf(value));
                // The PATCH answer is parsed as an Episode.Stream and handed to the same kind of
                // loader.
                DataSource.patch(new String[]{"users", "self", "stat", stat.id}, loader(loader), params);
            }

            /**
             * Saves the playback position (seconds) as the viewing history.
             */
            public void patch(long seconds, final LoaderOne loader) {
                // Sent under the key "seconds" to the same stat record that patchStat updates.
                send("seconds", seconds, loader);
            }

            /**
             * Reports the watched duration (seconds) of this stream.
             */
            public void patchStat(long duration, final LoaderOne loader) {
                // Sent under the key "duration", unlike patch, which uses "seconds".
                send("duration", duration, loader);
            }
        }
    }
}

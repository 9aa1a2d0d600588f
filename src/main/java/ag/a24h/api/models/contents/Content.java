/*
 * Models one catalogue content as Gson reads it from the server, and fetches the data around it
 * (similar contents, episodes, sources, the user's metadata, favourite state and purchase offers).
 * Each fetch goes through DataSource.call and a reply callback that parses the JSON. The callback
 * passes the result to an optional loader, and turns a parse failure into onError with code -1. A
 * few replies are also kept on the object: episodes, sources and the back link from each episode.
 * Playback starts either from the content itself through its library, or through Metadata, which
 * picks a library or a channel's archive and first checks availability and age. Two static fields
 * are shared process-wide: the numbering of string ids and the content marked as current.
 */
package ag.a24h.api.models.contents;

import ag.a24h.R;
import ag.a24h._leanback.models.IconMenu;
import ag.a24h.api.Message;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.History;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.People;
import ag.a24h.api.models.Trailers;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.api.models.system.Image;
import ag.a24h.api.models.system.Start;
import ag.a24h.api.models.system.property.Favorite;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.TimeFunc;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Content of the catalogue: a film, a series, a season or an episode. A series holds its
 * seasons in contents and loads its episodes; a content is played from a library or from a
 * channel's archive, as its metadata says.
 */
public class Content extends DataObject {

    private static final String TAG = Content.class.getSimpleName();

    /**
     * Each distinct string id gets a number in the order getId() first sees it.
     */
    private static final HashMap<String, Integer> idMap = new HashMap<>();

    /**
     * The content that is playing now.
     */
    private static Content current;

    @SerializedName("id")
    public String id;

    @SerializedName("title")
    public String name;

    @SerializedName("subtitle")
    public String subtitle;

    @SerializedName("description")
    public String description;

    /**
     * Deserialized from the JSON key "short", which is a Java keyword and so cannot be the field
     * name.
     */
    @SerializedName("short")
    public String shortDescription;

    /**
     * "film", "serial", "season", "episode" ...
     */
    @SerializedName("content_type")
    public String content_type;

    @SerializedName("age")
    public int age;

    @SerializedName("year")
    public Integer year;

    /**
     * Seconds.
     */
    @SerializedName("duration")
    public long duration;

    @SerializedName("season")
    public int season;

    @SerializedName("series")
    public int series;

    /**
     * 0 means no library is given; startPlayBack then falls back to Library.getCurrent().
     */
    @SerializedName("library_id")
    public long library_id;

    @SerializedName("images")
    public Image[] img;

    @SerializedName("genres")
    public Genre[] genres;

    @SerializedName("countries")
    public Countrie[] countries;

    @SerializedName("persons")
    public People[] persons;

    @SerializedName("trailers")
    public Trailers[] trailers;

    /**
     * Seasons of a series.
     */
    @SerializedName("contents")
    public Content[] contents;

    @SerializedName("history")
    public History history;

    /**
     * The user's viewings of the content, the latest last.
     */
    @SerializedName("histories")
    public History[] histories;

    /**
     * Only whether this or ratingIMDB is above 0 is used here, to show or hide the ratings view.
     */
    @SerializedName("rating_kinopoisk")
    public double ratingKinopoisk;

    @SerializedName("rating_imdb")
    public double ratingIMDB;

    /**
     * Episodes, filled by loadEpisodes().
     */
    public Content[] episodes;

    /**
     * Position (milliseconds) to resume playback from.
     */
    public long resume;

    /**
     * Transient, so Gson neither reads nor writes it; serialising it would also follow the episode
     * back to its series and loop. It is set by loadEpisodes.
     */
    private transient Content parent;

    /**
     * Filled either from the "sources" key of the content's own JSON or by a later sources() call;
     * sourcesIsEmpty reads it.
     */
    @SerializedName("sources")
    private Sources sources;

    /**
     * Gives each distinct string id a stable number within the process, shared by all instances
     * through the static map. For example, ids "a", "b", "a" seen in that order give 1, 2, 1. The
     * numbers depend on call order, so they can differ between runs.
     */
    @Override
    public long getId() {
        if (idMap.get(id) == null) {
            // size() is read before put, so the first id gets 0, the second 1, and so on.
            idMap.put(id, idMap.size());
        }
        // The 1 is added so that no content returns 0, which getCurrentId uses for "no current
        // content".
        return idMap.get(id) + 1;
    }

    @Override
    public String getStringId() {
        return id;
    }

    public static Content getCurrent() {
        return current;
    }

    public static void setCurrent(Content content) {
        current = content;
    }

    /**
     * 0 cannot clash with a real content, because getId starts at 1.
     */
    public static long getCurrentId() {
        return current == null ? 0 : current.getId();
    }

    /**
     * The series an episode belongs to, when known.
     */
    public Content getParent() {
        return parent;
    }

    public void setParent(Content parent) {
        this.parent = parent;
    }

    /**
     * Content for grown-ups needs the parental code again once the access time is over.
     */
    public boolean ageAccess() {
        // Under 18 always passes. From 18 up, access depends only on what AgeTime.notAccess()
        // currently returns.
        return age < 18 || !AgeTime.notAccess();
    }

    public boolean hasEpisodes() {
        // True as soon as the deserialized seasons exist, even before loadEpisodes has filled
        // episodes.
        return (contents != null && contents.length > 0) || (episodes != null && episodes.length > 0);
    }

    public boolean haveTrailers() {
        return trailers != null && trailers.length > 0;
    }

    /**
     * Position reached (seconds), 0 without history.
     */
    public long getHistorySecond() {
        return history == null ? 0 : history.seconds;
    }

    /**
     * src of the first image of that type, else of the first image, else "".
     */
    public String getImage(String type) {
        // type must not be null whenever images exist, since type.equals is called on it.
        if (img == null || img.length == 0) return "";
        for (Image image : img) {
            if (type.equals(image.type))
                return image.src;
        }
        // No image of that type, so the first image is used rather than nothing.
        return img[0].src;
    }

    /**
     * Cover image in 16:9, else the first image, else "".
     */
    public String getCover16x9() {
        // Three levels of preference: a 16:9 cover, then any 16:9 image, then the first image.
        if (img == null || img.length == 0) return "";
        for (Image image : img) {
            if ("16:9".equals(image.ar) && "cover".equals(image.type))
                return image.src;
        }
        for (Image image : img) {
            if ("16:9".equals(image.ar))
                return image.src;
        }
        return img[0].src;
    }

    /**
     * Background picture scaled to the size, or "".
     */
    public String getBackground(int width, int height) {
        // With no images at all the result is "", and no size query is added.
        if (img == null || img.length == 0) return "";
        String src = null;
        for (Image image : img) {
            if ("background".equals(image.type)) {
                src = image.src;
                break;
            }
        }
        // With no "background" image, getCover16x9 is used, which can still return the first image
        // of another type.
        if (src == null) src = getCover16x9();
        if (src == null || src.isEmpty()) return "";
        // The size goes into the URL as query parameters. For example, 1920 by 1080 gives src +
        // "?w=1920&h=1080".
        return src + "?w=" + width + "&h=" + height;
    }

    /**
     * The credits.
     */
    public People[] getPerson() {
        // An empty array instead of null, so callers can loop over it without a check.
        return persons == null ? new People[0] : persons;
    }

    /**
     * One menu entry per role of the credits, in the order the roles first appear; each holds
     * the first person of its role.
     */
    public IconMenu[] getPersonTypes() {
        // LinkedHashMap keeps roles in the order they first appear. For example, [A director, B
        // actor, C director] gives two entries: director with A, actor with B.
        LinkedHashMap<String, People> roles = new LinkedHashMap<>();
        for (People people : getPerson()) {
            // People without a role are left out; only the first person of each role is kept.
            if (people.role != null && !roles.containsKey(people.role))
                roles.put(people.role, people);
        }
        List<IconMenu> list = new ArrayList<>();
        for (People people : roles.values()) {
            list.add(new IconMenu(people.getId(), people.role, people));
        }
        return list.toArray(new IconMenu[0]);
    }

    /**
     * Shows the content block (fading it in) with the title, subtitle, description, properties, age
     * and ratings of the content; for a programme the time of the showing is added to the properties.
     */
    public void showContent(LinearLayout view, ScheduleContent schedule) {
        // A null view is a no-op. Otherwise the block is made visible and its alpha animated to 1
        // over 500 ms.
        if (view == null) return;
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1).setDuration(500).start();
        setText(view, R.id.content_title, name);
        setText(view, R.id.sub_title, subtitle);
        setText(view, R.id.description, description);
        // Never hidden by setText, because age + "+" is never empty; age 0 shows "0+".
        setText(view, R.id.age, age + "+");

        // The properties are joined with ", ". For example, year 2020, genres Drama and Comedy and
        // country France give "2020, Drama, Comedy, France".
        StringBuilder property = new StringBuilder();
        // The showing time comes first. The timestamp in seconds is shifted by TimeFunc.gmt() and
        // then multiplied by 1000, because the formatter takes milliseconds.
        if (schedule != null && schedule.timestamp > 0)
            property.append(TimeFunc.dataShort().format((schedule.timestamp - TimeFunc.gmt()) * 1000L));
        if (year != null) append(property, String.valueOf(year));
        if (genres != null)
            for (Genre genre : genres) append(property, genre.name);
        if (countries != null)
            for (Countrie country : countries) append(property, country.name);
        setText(view, R.id.property, property.toString());

        View ratings = view.findViewById(R.id.ratings);
        // The view may be missing from a layout. It is shown when at least one rating is above
        // zero and hidden otherwise.
        if (ratings != null)
            ratings.setVisibility(ratingIMDB > 0 || ratingKinopoisk > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Skips null or empty text, and adds the separator only after existing text, so the result
     * never starts with a comma.
     */
    private static void append(StringBuilder sb, String text) {
        if (text == null || text.isEmpty()) return;
        if (sb.length() > 0) sb.append(", ");
        sb.append(text);
    }

    /**
     * Views that are missing, or are not TextViews, are left alone. Null or empty text clears the
     * view and hides it with GONE.
     */
    private static void setText(LinearLayout view, int id, String text) {
        View v = view.findViewById(id);
        if (v instanceof TextView) {
            ((TextView) v).setText(text == null ? "" : text);
            v.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Plays this content from its library from ts seconds.
     */
    public void startPlayBack(long ts, Start start, boolean userStart) {
        // A content without a library id plays in whatever library is current.
        Library library = library_id != 0 ? Library.getLibrary(library_id) : Library.getCurrent();
        if (library == null) {
            Log.i(TAG, "startPlayBack: no library " + library_id);
            // Failure is reported through the Start callback rather than thrown, so the caller
            // always gets a result.
            start.result(StartType.error);
            return;
        }
        // ts is passed as the position to start from. The two true flags are fixed here and are
        // not chosen by the caller.
        library.startPlayBack(true, this, userStart, ts, true, start);
    }

    // ---- requests ----

    /**
     * Loads a content by its id.
     */
    public static void one(String id, final LoaderOne loader) {
        // loader may be null; every callback checks it before use.
        DataSource.call(new String[]{"contents", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    // Gson returns null for an empty reply, and that null reaches onLoad.
                    Content content = new Gson().fromJson(data, Content.class);
                    if (loader != null) loader.onLoad(content);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    // Parse failures reach the same onError as request failures, with code -1 and
                    // the exception message.
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * The shared reply handler for requests that answer with a list of contents; similar uses it.
     */
    private static ResponseObject.LoaderAll listLoader(final Loader loader) {
        return new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Content[] list = new Gson().fromJson(data, Content[].class);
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

    /**
     * Contents like this one.
     */
    public void similar(final Loader loader) {
        DataSource.call(new String[]{"contents", id, "similar"}, listLoader(loader), null);
    }

    /**
     * Loads the episodes (of all seasons) into episodes.
     */
    public void loadEpisodes(final LoaderEpisodesContents loader) {
        DataSource.call(new String[]{"contents", id, "episodes"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Content[] list = new Gson().fromJson(data, Content[].class);
                    // Each episode points back to this content, so getParent works for episodes
                    // loaded here.
                    for (Content episode : list) episode.setParent(Content.this);
                    // Replaces any earlier list rather than appending to it. On a failed request
                    // or parse, the earlier list stays.
                    episodes = list;
                    if (loader != null) loader.onLoad(list);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * Where the content can be played from; the answer is kept for sourcesIsEmpty().
     */
    public void sources(final Sources.Loader loader) {
        DataSource.call(new String[]{"contents", id, "sources"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    // Stored before the loader is told, so sourcesIsEmpty already reflects the new
                    // answer inside onLoad.
                    sources = new Gson().fromJson(data, Sources.class);
                    if (loader != null) loader.onLoad(sources);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * True when neither the content's own data nor sources() has named a place to play it from.
     */
    public boolean sourcesIsEmpty() {
        // Also true when sources() has not yet run and the content's JSON had no "sources".
        return sources == null || sources.isEmpty();
    }

    /**
     * The user's state of the content: access, purchase, favourite, history and where it plays.
     */
    public void metadata(final Metadata.Loader loader) {
        DataSource.call(new String[]{"users", "self", "contents", id, "metadata"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Metadata metadata = new Gson().fromJson(data, Metadata.class);
                    // When the server leaves out which content to play, this content is filled in,
                    // so Metadata.startPlayBack always has something to play.
                    if (metadata.streamUsing != null && metadata.streamUsing.content == null)
                        metadata.streamUsing.content = Content.this;
                    if (loader != null) loader.onLoad(metadata);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * The user's favourite record of the content, or null when it is not a favourite.
     */
    public void isFavorite(final Favorite.LoaderOne loader) {
        DataSource.call(new String[]{"users", "self", "favorites", "contents", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Favorite favorite = new Gson().fromJson(data, Favorite.class);
                    // A record without an id counts as no favourite, just as an empty reply (null
                    // from Gson) does.
                    if (favorite != null && favorite.id == null) favorite = null;
                    if (loader != null) loader.onLoad(favorite);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                // Not in the favourites.
                if (code == 404) {
                    // A 404 means "not a favourite". It is reported as a normal load of null, not
                    // as an error.
                    if (loader != null) loader.onLoad(null);
                    return;
                }
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * Packet bundles that open the content; each id is set to its position.
     */
    public void packets(final PayProduct.Loader loader) {
        DataSource.call(new String[]{"contents", id, "quick_sales_packets"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String text) {
                QuickPackets[] nodes;
                try {
                    nodes = new Gson().fromJson(text, QuickPackets[].class);
                    // Server ids are overwritten with the positions 0, 1, 2 and so on, so each
                    // bundle's id is its index in the array.
                    for (int i = 0; i < nodes.length; i++)
                        nodes[i].id = i;
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                // Called outside the try, so an exception thrown by the loader is not turned into
                // a parse error. The same holds in purchasePacket.
                if (loader != null) loader.onLoad(nodes);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * Purchases that open the content, as pay products.
     */
    public void purchasePacket(final PayProduct.Loader loader) {
        DataSource.call(new String[]{"contents", id, "purchasepacket_short"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String text) {
                Billing.IdsShort[] ids;
                try {
                    ids = new Gson().fromJson(text, Billing.IdsShort[].class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                // The short id records are turned into pay products by the Billing singleton
                // before the loader sees them.
                if (loader != null) loader.onLoad(Billing.getInstance().getPayProduct(ids));
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * onError, which the reply callbacks also call, comes from ResponseObject.LoaderResult.
     */
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Content[] contents);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Content content);
    }

    public interface LoaderEpisodesContents extends ResponseObject.LoaderResult {
        void onLoad(Content[] episodes);
    }

    /**
     * Delivers a content together with the ScheduleContent of one of its showings.
     */
    public interface LoaderScheduleContent extends ResponseObject.LoaderResult {
        void onLoad(Content content, ScheduleContent scheduleContent);
    }

    /**
     * The user's state of a content.
     */
    public static class Metadata extends DataObject {

        /**
         * When false, Metadata.startPlayBack stops with StartType.access before anything else
         * about playback is checked.
         */
        @SerializedName("is_available")
        public boolean isAvailable;

        @SerializedName("is_purchased")
        public boolean isPurchased;

        @SerializedName("favorite")
        public Favorite favorite;

        /**
         * A different History type from Content.history. Its seconds decide whether the play
         * button reads "continue".
         */
        @SerializedName("history")
        public ag.a24h.api.models.system.History history;

        @SerializedName("stream_using")
        public StreamUsing streamUsing;

        /**
         * Where the content is played from: a library, or a channel's archive from start_at.
         */
        public static class StreamUsing extends DataObject {
            /**
             * A non-zero libraryId wins over channelId, both here and in playButton.
             */
            @SerializedName("library_id")
            public long libraryId;

            @SerializedName("channel_id")
            public long channelId;

            /**
             * Base position of the archive showing; the requested start time is added to it.
             */
            @SerializedName("start_at")
            public long startAt;

            @SerializedName("content")
            public Content content;
        }

        /**
         * The play button of the content card: "continue" when there is a position to go on
         * from, "play" otherwise.
         */
        public IconMenu playButton() {
            // Schedule is chosen only when a channel is given and no library is. The same
            // condition picks the channel branch in startPlayBack, so the button type matches
            // where playback goes.
            boolean library = streamUsing == null || streamUsing.libraryId != 0 || streamUsing.channelId == 0;
            int type = library ? IconMenu.MenuType.library.index() : IconMenu.MenuType.schedule.index();
            // For example, history.seconds 300 gives "continue"; 0 or no history gives "play".
            boolean resume = history != null && history.seconds > 0;
            return new IconMenu(type,
                    ag.common.tools.WinTools.getString(resume ? R.string.icon_menu_title_continue : R.string.icon_menu_title_play),
                    R.drawable.menu_play);
        }

        /**
         * Plays the content where the metadata says, from startTime seconds: a content that is
         * not available asks for a purchase, one for grown-ups asks for the parental code.
         */
        public void startPlayBack(long startTime, Start start, Content content, boolean userStart) {
            // The content named by the server is preferred over the one passed in. metadata()
            // fills that field with the requesting content when the server omits it.
            Content play = streamUsing != null && streamUsing.content != null ? streamUsing.content : content;
            if (play == null) {
                start.result(StartType.error);
                return;
            }
            // The checks run in a fixed order: something to play, then availability, then age. A
            // content that is both unavailable and adult therefore reports access, not age.
            if (!isAvailable) {
                start.result(StartType.access);
                return;
            }
            if (!play.ageAccess()) {
                start.result(StartType.age);
                return;
            }
            // Channel archive playback. For example, startAt 1000 and startTime 120 start the
            // channel at 1120.
            if (streamUsing != null && streamUsing.channelId != 0 && streamUsing.libraryId == 0) {
                ChannelList channel = ChannelList.get(streamUsing.channelId);
                if (channel == null) {
                    start.result(StartType.error);
                    return;
                }
                // The current schedule entry is cleared before the channel starts, so it is not
                // left pointing at another showing.
                ScheduleContent.setScheduleContentCurrent(null);
                channel.startPlayBack(streamUsing.startAt + startTime, userStart, play, null, start);
                return;
            }
            // The library from the metadata is used first, then the content's own library_id. If
            // both are 0, the current library is used, as in Content.startPlayBack.
            long libraryId = streamUsing != null && streamUsing.libraryId != 0 ? streamUsing.libraryId : play.library_id;
            Library library = libraryId != 0 ? Library.getLibrary(libraryId) : Library.getCurrent();
            if (library == null) {
                start.result(StartType.error);
                return;
            }
            // Here startTime is passed alone, without startAt, which only applies to the channel
            // branch.
            library.startPlayBack(true, play, userStart, startTime, true, start);
        }

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(Metadata metadata);
        }
    }
}

package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.Image;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * Catalogue filter (a genre or a selection): a tree of sub-filters, and the programs, videos or
 * promo banners it selects. type is "program", "video", "channel", "promo_standart" or
 * "promo_wide"; template tells the screens how to show it.
 */
public class Filter extends DataObject {

    private static final String TAG = Filter.class.getSimpleName();

    /**
     * All filters from the last all() load.
     */
    public static Filter[] allFilters;

    @SerializedName("id")
    public long id;

    @SerializedName("name")
    public String name;

    @SerializedName("type")
    public String type;

    @SerializedName("template")
    public String template;

    @SerializedName("image")
    public String image;

    @SerializedName("filters")
    public Filter[] filters;

    @SerializedName("programs")
    public Program[] programs;

    @SerializedName("videos")
    public Video[] videos;

    @SerializedName("promo_standarts")
    public promoStandart[] promo_standarts;

    @SerializedName("promo_wides")
    public promoWides[] promo_wides;

    @Override
    public long getId() {
        return id;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Filter[] filters);
    }

    public interface LoaderOn extends ResponseObject.LoaderResult {
        void onLoad(Filter filter);
    }

    /**
     * Wide banner of a promo row: its images and the place it opens.
     */
    public static class promoWides extends DataObject {
        @SerializedName("id")
        public long id;

        @SerializedName("images")
        public Image[] images;

        @SerializedName("destination")
        public Destination destination;

        @Override
        public long getId() {
            return id;
        }

        /**
         * src of the first image of that type, else of the first image, else "".
         */
        public String getTypeImage(String type) {
            if (images == null || images.length == 0) return "";
            for (Image image : images) {
                if (type.equals(image.type))
                    return image.src;
            }
            return images[0].src;
        }
    }

    /**
     * Banner of a promo row with a title; the widget copies some of them.
     */
    public static class promoStandart extends promoWides implements Cloneable {
        @SerializedName("title")
        public String title;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    // ---- lookup in the loaded trees ----

    private static Filter find(Filter[] list, long id) {
        if (list == null) return null;
        for (Filter filter : list) {
            if (filter == null) continue;
            if (filter.getId() == id) return filter;
            Filter sub = find(filter.filters, id);
            if (sub != null) return sub;
        }
        return null;
    }

    private static Filter findParent(Filter[] list, long id) {
        if (list == null) return null;
        for (Filter filter : list) {
            if (filter == null || filter.filters == null) continue;
            for (Filter sub : filter.filters) {
                if (sub != null && sub.getId() == id) return filter;
            }
            Filter parent = findParent(filter.filters, id);
            if (parent != null) return parent;
        }
        return null;
    }

    /**
     * The top filter of the list that is id or holds it.
     */
    private static Filter findTop(Filter[] list, long id) {
        if (list == null) return null;
        for (Filter filter : list) {
            if (filter == null) continue;
            if (filter.getId() == id || find(filter.filters, id) != null) return filter;
        }
        return null;
    }

    /**
     * Filter with this id among all filters, the program filters and the video filters.
     */
    public static Filter get(long id) {
        Filter filter = find(allFilters, id);
        if (filter == null) filter = find(Program.filter, id);
        if (filter == null) filter = find(Video.filter, id);
        return filter;
    }

    /**
     * The filter that has this id among its sub-filters.
     */
    public static Filter parent(long id) {
        Filter filter = findParent(allFilters, id);
        if (filter == null) filter = findParent(Program.filter, id);
        if (filter == null) filter = findParent(Video.filter, id);
        return filter;
    }

    /**
     * Program genre filter that is id or holds it.
     */
    public static Filter searchParent(long id) {
        return findTop(Program.filter, id);
    }

    /**
     * Video filter that is id or holds it.
     */
    public static Filter searchVideo(long id) {
        return findTop(Video.filter, id);
    }

    // ---- requests ----

    static void list(String[] method, Map<String, String> params, final Loader loader, final Runnable store, final Filter[][] into) {
        DataSource.call(method, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Filter[] filters = new Gson().fromJson(data, Filter[].class);
                    if (into != null) into[0] = filters;
                    if (store != null) store.run();
                    if (loader != null) loader.onLoad(filters);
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

    private static void one(String[] method, Map<String, String> params, final LoaderOn loader) {
        DataSource.call(method, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Filter filter = new Gson().fromJson(data, Filter.class);
                    if (loader != null) loader.onLoad(filter);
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
     * Loads the whole filter tree into allFilters.
     */
    public static void all(final Loader loader) {
        final Filter[][] result = new Filter[1][];
        list(new String[]{"filters"}, null, loader, () -> allFilters = result[0], result);
    }

    /**
     * Filters shown as rows of the start page.
     */
    public static void mainFilters(final Loader loader) {
        list(new String[]{"filters", "main"}, null, loader, null, null);
    }

    /**
     * Loads the filter with its programs, videos or banners.
     */
    public static void load(long id, final LoaderOn loader) {
        one(new String[]{"filters", String.valueOf(id)}, null, loader);
    }

    public void load(final LoaderOn loader) {
        load(id, loader);
    }

    /**
     * Same without a user: the widget of a guest asks for a filter with the device's parameters.
     */
    public static void public_load(long id, HashMap<String, String> params, final LoaderOn loader) {
        Log.i(TAG, "public_load:" + id);
        one(new String[]{"public", "filters", String.valueOf(id)}, params, loader);
    }

    /**
     * One page of what this filter selects: Program[] when filterType is "program", else Video[].
     */
    public void load(String filterType, int page, final DataObject.Loader loader) {
        if ("program".equals(filterType))
            programs(page, new Program.Loader() {
                @Override
                public void onLoad(Program[] programs) {
                    loader.onLoad(programs);
                }

                @Override
                public void onError(int code, Message message) {
                    loader.onError(code, message);
                }
            });
        else
            video(page, new Video.Loader() {
                @Override
                public void onLoad(Video[] videos) {
                    loader.onLoad(videos);
                }

                @Override
                public void onError(int code, Message message) {
                    loader.onError(code, message);
                }
            });
    }

    /**
     * One page of the programs of this filter.
     */
    public void programs(int page, final Program.Loader loader) {
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        DataSource.call(new String[]{"filters", String.valueOf(id), "programs"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Program[] list = new Gson().fromJson(data, Program[].class);
                    if (loader != null) loader.onLoad(list);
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
     * One page (21 videos) of the videos of this filter.
     */
    public void video(int page, final Video.Loader loader) {
        video(page, 21, loader);
    }

    public void video(int page, int limit, final Video.Loader loader) {
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        params.put("limit", String.valueOf(limit));
        DataSource.call(new String[]{"filters", String.valueOf(id), "videos"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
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
        }, params);
    }
}

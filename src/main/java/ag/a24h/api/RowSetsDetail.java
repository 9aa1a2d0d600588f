/*
 * A rowset together with its rows, as parsed from the "rowsets/<id>" response, plus the loaders
 * that fetch each row's items from "rows/<id>". Every row loader calls DataSource.call, parses the
 * reply with Gson and passes the result to the caller's loader. The row's template picks which
 * subclass the JSON becomes. A JsonSyntaxException is reported as onError with code -1, server
 * errors pass through unchanged, and a null loader is skipped. Paging goes through page(), which
 * turns start and limit into optional "offset" and "limit" parameters, and row numbering is shared
 * through the static Row.idMap.
 */
package ag.a24h.api;

import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.History;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * RowSets.load parses the detail response into this class, so it carries the rowset fields plus
 * the row list.
 */
public class RowSetsDetail extends RowSets {

    @SerializedName("rows")
    public Row[] rows;

    public interface Loader extends  ResponseObject.LoaderResult {
        void onLoad(RowSetsDetail rowsetsDetail);
    }

    /**
     * One row of a rowset. Its id names the endpoint path "rows/<id>", and its template picks the
     * parse class in loadPromotion and loadContent.
     */
    public static class Row extends DataObject {
        /**
         * Kept apart from the RowSets numbering, so a row and a rowset with the same string id can
         * get different numeric ids.
         */
        private static final HashMap<String, Integer> idMap = new HashMap<>();

        @SerializedName("id")
        public String id;
        @SerializedName("title")
        public String title;
        @SerializedName("description")
        public String description;
        @SerializedName("template")
        public String template;
        @SerializedName("content_type")
        public String content_type;
        @SerializedName("row_type")
        public String row_type;
        public RecyclerView.Adapter dataObjectAdapter;

        /**
         * Same first-sight numbering as RowSets.getId, drawn from this class's map. Row ids "r1",
         * "r2", "r1" give 0, 1, 0.
         */
        @Override
        public long getId() {
            if (Row.idMap.get(id) == null) {
                idMap.put(id, idMap.size());
            }
            return Row.idMap.get(id);
        }

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(Row row);
        }

        public static void load(String row_id, final Row.Loader loader) {
            // A limit of 0 adds no "limit" parameter, so the server picks the size.
            load(row_id, 0, loader);
        }

        /**
         * limit caps the number of items the row answers with; 0 leaves it to the server.
         */
        public static void load(String row_id, int limit, final Row.Loader loader) {
            HashMap<String, String> params = new HashMap<>();
            // Zero or a negative limit leaves the map empty.
            if (limit > 0) params.put("limit", String.valueOf(limit));
            DataSource.call(new String[]{"rows", row_id}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String response) {
                    Gson gson = new Gson();
                    try {
                        // Parsed as a plain Row, so only the base fields are read; no contents,
                        // channels or promotions.
                        Row row = gson.fromJson(response, Row.class);
                        if (loader != null)
                            loader.onLoad(row);
                    } catch (JsonSyntaxException e) {
                        if (loader != null)
                            loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null)
                        loader.onError(code, message);
                }
            }, params);
        }

        public void loadPromotion(final RowPromotion.Loader loader) {
            // page(0, 0) sends neither "offset" nor "limit".
            loadPromotion(0, 0, loader);
        }

        /**
         * A page of the row's promotions: from start, at most limit (0: as the server sends).
         */
        public DataSource.dataClient loadPromotion(int start, int limit, final RowPromotion.Loader loader) {
            return DataSource.call(new String[]{"rows", id}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String response) {
                    Gson gson = new Gson();
                    try {
                        RowPromotion rowPromotion;
                        // The template picks the element class. For example, "promo-wide" gives
                        // RowPromotionPromoWide, and any template not listed falls back to
                        // RowPromotionBase with plain Promotion items.
                        switch (template) {
                            case "collection-v":
                                rowPromotion = gson.fromJson(response, RowPromotionCollectionV.class);
                                break;
                            case "promo-wide":
                                rowPromotion = gson.fromJson(response, RowPromotionPromoWide.class);
                                break;
                            case "background":
                                rowPromotion = gson.fromJson(response, RowPromotionBackground.class);
                                break;
                            case "branded-button":
                                rowPromotion = gson.fromJson(response, RowPromotionBrandedButton.class);
                                break;
                            default:
                                 rowPromotion = gson.fromJson(response, RowPromotionBase.class);
                                 break;
                        }
                        // Links each promotion back to the row it came in, so later code holding
                        // only a promotion can reach its row. The cast works because every element
                        // class used here is Promotion or extends it.
                        if (rowPromotion.promotions != null) {
                            for (Promotion promotion : (Promotion[]) rowPromotion.promotions) {
                                promotion.row = rowPromotion;
                            }
                        }
                        if (loader != null)
                            loader.onLoad(rowPromotion);
                    } catch (JsonSyntaxException e) {
                        if (loader != null)
                            loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null)
                        loader.onError(code, message);
                }
            }, page(start, limit));
        }

        public void loadChannels(final Row.RowChannels.Loader loader) {
            // With no arguments, it asks for the first 100 channels.
            loadChannels(0, 100, loader);
        }

        public DataSource.dataClient loadChannels(int start, int limit, final Row.RowChannels.Loader loader) {
            HashMap<String, String> params = page(start, limit);
            // Overwrites any limit set by page() and caps it at 100. Limit 30 sends "30", 250
            // sends "100", and 0 or a negative value also sends "100", so this request always
            // carries a limit. The offset from page() is kept.
            params.put("limit", String.valueOf(limit > 0 ? Math.min(limit, 100) : 100));
            return DataSource.call(new String[]{"rows", id}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String response) {
                    Gson gson = new Gson();
                    try {
                        RowChannels channels = gson.fromJson(response, RowChannels.class);
                        if (loader != null)
                            loader.onLoad(channels);
                    } catch (JsonSyntaxException e) {
                        if (loader != null)
                            loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null)
                        loader.onError(code, message);
                }
            }, params);
        }


        public void loadHistory(final RowHistory.Loader loader) {
            // Sends no paging parameters, so it returns the history as the server sends it.
            DataSource.call(new String[]{"rows", id}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String response) {
                    Gson gson = new Gson();
                    try {
                        RowHistory rowHistory = gson.fromJson(response, RowHistory.class);
                        if (loader != null)
                            loader.onLoad(rowHistory);
                    } catch (JsonSyntaxException e) {
                        if (loader != null)
                            loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null)
                        loader.onError(code, message);
                }
            }, null);
        }

        public void loadContent(final RowContent.Loader loader) {
            loadContent(0, 0, loader);
        }

        public DataSource.dataClient loadContent(int start, int limit, final RowContent.Loader loader) {
            // A limit of 0 leaves paging to the server, as in page().
            return loadContent(page(start, limit), loader);
        }

        /**
         * The row's contents that match the text, a page of them.
         */
        public DataSource.dataClient loadContentSearch(String text, int start, int limit, final RowContent.Loader loader) {
            HashMap<String, String> params = page(start, limit);
            // "+" becomes "%2B" before spaces become "+", so "a+b c" goes out as "a%2Bb+c".
            // Swapping the two steps would leave the first step unable to tell a real plus from an
            // encoded space.
            params.put("text", text.replace("+", "%2B").replace(" ", "+"));
            return loadContent(params, loader);
        }

        /**
         * Only positive values are sent. start 20 and limit 10 give offset=20 and limit=10, while
         * 0 and 0 give an empty map. A fresh map is returned, so callers can add keys to it.
         */
        private static HashMap<String, String> page(int start, int limit) {
            HashMap<String, String> params = new HashMap<>();
            if (start > 0) params.put("offset", String.valueOf(start));
            if (limit > 0) params.put("limit", String.valueOf(limit));
            return params;
        }

        /**
         * Shared by the plain and search content loaders, which differ only in the parameters they
         * pass.
         */
        private DataSource.dataClient loadContent(HashMap<String, String> params, final RowContent.Loader loader) {
            return DataSource.call(new String[]{"rows", id}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String response) {
                    Gson gson = new Gson();
                    try {
                        RowContent rowContent;
                        // "content-v" and "favorite-v" parse as vertical items, and every other
                        // template, including an unknown one, parses as horizontal.
                        switch (template) {
                            case "content-v":
                            case "favorite-v":
                                rowContent = gson.fromJson(response, RowContentVertical.class);
                                break;
                            default:
                                rowContent = gson.fromJson(response, RowContentHorizontal.class);
                                break;
                        }

                        if (loader != null)
                            loader.onLoad(rowContent);
                    } catch (JsonSyntaxException e) {
                        if (loader != null)
                            loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null)
                        loader.onError(code, message);
                }
            }, params);
        }

        /**
         * The reply to a channel row, with its channels read from the "channels" key.
         */
        public static class RowChannels extends Row {
            @SerializedName("channels")
            public ChannelList[] channels;
            public interface Loader extends ResponseObject.LoaderResult {
                void onLoad(RowChannels row);
            }
        }
        /**
         * Carries no SerializedName, so Gson reads the "contents" key by field name. The
         * fixed-type subclasses give Gson the concrete element class; RowContentVertical, for
         * example, yields ContentVertical items.
         */
        public static class RowContent<T> extends Row {
            public T[] contents;
            public interface Loader extends ResponseObject.LoaderResult {
                void onLoad(RowContent<?> row);
            }
        }

        /**
         * Adds no fields. Its type records the horizontal layout the item was parsed for.
         */
        public static class ContentHorizontal extends Content {
        }

        /**
         * Ties T to ContentHorizontal so Gson can build the contents array.
         */
        public static class RowContentHorizontal extends RowContent<ContentHorizontal> {
        }

        /**
         * Adds no fields. Its type records the vertical layout the item was parsed for.
         */
        public static class ContentVertical extends Content {
        }

        public static class RowContentVertical extends RowContent<ContentVertical> {
        }

        public static class RowHistory extends Row {
            /**
             * The JSON key is spelled "historys", while the field is named histories.
             */
            @SerializedName("historys")
            public History[] histories;
            public interface Loader extends ResponseObject.LoaderResult {
                void onLoad(RowHistory row);
            }
        }

        /**
         * Base for promotion rows. loadPromotion picks the subclass that fixes T from the row's
         * template.
         */
        public static class RowPromotion<T> extends Row {
            @SerializedName("promotions")
            public T[] promotions;
            public interface Loader extends ResponseObject.LoaderResult {
                void onLoad(RowPromotion<?> row);
            }

        }

        /**
         * Adds no fields to Promotion. The subclasses below exist so each template parses into its
         * own element type.
         */
        public static class PromotionCollectionVertical extends Promotion {
        }

        /**
         * Used for the "collection-v" template.
         */
        public static class RowPromotionCollectionV extends RowPromotion<PromotionCollectionVertical> {
        }

        public static class PromotionBackground extends Promotion {
        }

        /**
         * Used for the "background" template.
         */
        public static class RowPromotionBackground extends RowPromotion<PromotionBackground> {
        }

        public static class PromotionBrandedButton extends Promotion {
        }

        /**
         * Used for the "branded-button" template.
         */
        public static class RowPromotionBrandedButton extends RowPromotion<PromotionBrandedButton> {
        }

        public static class PromotionPromoWide extends Promotion {
        }

        /**
         * Used for the "promo-wide" template.
         */
        public static class RowPromotionPromoWide extends RowPromotion<PromotionPromoWide> {
        }

        /**
         * The fallback for any template not matched in loadPromotion. Its items stay plain
         * Promotion objects.
         */
        public static class RowPromotionBase extends RowPromotion<Promotion> {
        }
    }
}

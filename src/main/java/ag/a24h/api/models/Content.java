/*
 * Holds one content item as Gson decodes it from the server's JSON, along with helpers that pick
 * image URLs and calls that fetch an item, its schedules or search results through
 * DataSource.call. Each network helper parses the response body inside a LoaderAll callback and
 * passes the typed result to the caller's loader. JSON parse failures become onError with code -1.
 * Numeric ids for content, genres and countries come from static maps shared by all instances, so
 * within one process a given string id always gets the same number.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Image;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Content extends ag.common.data.DataObject {

    /**
     * Shared by every Content instance; it maps each server string id to the order in which getId
     * first saw it.
     */
    private static final HashMap<String, Integer> idMap = new HashMap<>();

    /**
     * The first call for a new id stores the current map size, so ids get 0, 1, 2 in first-seen
     * order. Because of the +1, content ids start at 1: the first id seen returns 1, the second
     * returns 2. A null id is also a valid HashMap key and gets its own number.
     */
    @Override
    public long getId() {
        if(idMap.get(id) == null)
        {
            idMap.put(id, idMap.size());
        }
        return idMap.get(id) + 1;
    }

    @SerializedName("id")
    public String id;

    @SerializedName("title")
    public String name;

    @SerializedName("original")
    public String original;

    @SerializedName("trailers")
    public Trailers[] trailers;

    @SerializedName("description")
    public String description;

    @SerializedName("short")
    public String shortDescription;

    @SerializedName("content_type")
    public String content_type;

    @SerializedName("year")
    public String year; // год выхода

    @SerializedName("age")
    public int age; // возраст

    @SerializedName("sport")
    public String sport; // вид спорта

    @SerializedName("images")
    public Image[]      img;

    @SerializedName("videos")
    public Video[]      videos;

    @SerializedName("genres")
    public ContentGenre[]   genres;

    @SerializedName("countries")
    public ContentCountrie[] countries;

    @SerializedName("favorite")
    public Favorite favorite;

    @SerializedName("rating")
    public float rating; // рейтинг

    @SerializedName("rating_kinopoisk")
    public double ratingKinopoisk; // рейтинг kinopoisk

    @SerializedName("rating_imdb")
    public double ratingIMDB; // рейтинг IMDB

    /**
     * Returns the src of the first image whose type equals the argument, the first image's src
     * when none matches, and an empty string when there are no images.
     */
    public String getImage(String type)
    {
        if(img == null || img.length==0) return "";
        for (Image image : img)
        {
            if(image.type.equals(type))
            {
                return image.src;
            }
        }
        return img[0].src;
    }

    /**
     * Same fallback rules as getImage(type), but it matches on aspect ratio and skips images with
     * a null ar.
     */
    public String getImageAr(String ar)
    {
        if(img == null || img.length==0) return "";
        for (Image image : img)
        {
            if(image.ar != null && image.ar.equals(ar))
            {
                return image.src;
            }
        }
        return img[0].src;
    }

    /**
     * A "cover" image ends the search at once and wins, even over earlier aspect-ratio matches.
     * Otherwise the first image with a matching ar is kept, and any later one with the same ar and
     * the requested type replaces it. For example, with images poster 16:9 and backdrop 16:9, and
     * a request for 16:9 and backdrop, the result moves from the poster src to the backdrop src.
     */
    public String getImageArType(String ar, String type)
    {
        if(img == null || img.length==0) return "";
        String result = "";
        for (Image image : img)
        {
            if(image.type.equals("cover"))
            {
                result = image.src;
                break;
            }
            if(image.ar != null && image.ar.equals(ar))
            {
                if(result.equals("")) result = image.src;
                if(image.type.equals(type)) result = image.src;
            }
        }
        // An empty result, whether nothing matched or the matched src was itself empty, falls back
        // to the first image.
        return result.equals("")? img[0].src: result;
    }


    /**
     * The favorite record attached to the content, which is non-null when the item is already a
     * favorite; toggleFavorite sends its id when deleting.
     */
    public static class Favorite extends DataObject {
        @SerializedName("id")
        public String id;

        @SerializedName("created_at")
        public String created_at;
    }


    // собираем расписание выходов контента
    public void schedules(final Schedule.Loader loader)
    {
        // Requests the path contents/<id>/schedules with no query parameters. On success and on
        // transport errors the loader is called without a null check, so a loader must be
        // supplied.
        DataSource.call(new String[] {"contents", id, "schedules"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    // The body must be a JSON array; an object or malformed text ends up in the
                    // catch branch below.
                    Schedule[] list = new Gson().fromJson(data, Schedule[].class);
                    loader.onLoad(list);
                }
                catch (JsonSyntaxException | IllegalStateException e) {
                    if(loader!=null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        },null);
    }


    // загрузка контента по идентификатору
    public static void one(String id, final LoaderOne loader)
    {
        // Fetches contents/<id> and decodes the whole body as one Content. Like schedules, it
        // routes parse errors to onError with code -1.
        DataSource.call(new String[] {"contents", id }, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Content content = new Gson().fromJson(data, Content.class);
                    loader.onLoad(content);
                }
                catch (JsonSyntaxException | IllegalStateException e) {
                    if(loader!=null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, null);
    }


    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(final Content content);
    }


    /* основное изображение */
    public String getImage()
    {
        if(img == null || img.length==0) return "";
        return img[0].src;
    }


    /**
     * Genre numbering starts at 0, unlike Content.getId, and is kept in a separate static map from
     * countries.
     */
    public static class ContentGenre extends  DataObject
    {
        private static final HashMap<String, Integer> idMap = new HashMap<>();

        @Override
        public long getId() {
            if(idMap.get(id) == null)
            {
                idMap.put(id, idMap.size());
            }
            return idMap.get(id);
        }

        @SerializedName("name")
        public String name;

        @SerializedName("id")
        public String id;
    }


    /**
     * Country numbering works like genres: 0-based, first-seen order, in its own static map.
     */
    public static class ContentCountrie extends  DataObject
    {
        private static final HashMap<String, Integer> idMap = new HashMap<>();

        @Override
        public long getId() {
            if(idMap.get(id) == null)
            {
                idMap.put(id, idMap.size());
            }
            return idMap.get(id);
        }

        @SerializedName("name")
        public String name;

        @SerializedName("id")
        public String id;
    }


    // добавление и удаление контента из избранного
    public void toggleFavorite(final LoaderOne loader) {
        // The favorite field decides the direction: set means delete by favorite.id, null means
        // add this item. This method does not change the field itself; the wrappers only forward
        // results and skip a null loader.
        if(favorite!=null)
            Users.favoritesDelete(favorite.id, new LoaderOne() {
                @Override
                public void onLoad(Content content) {
                    if(loader!=null) loader.onLoad(content);
                }

                @Override
                public void onError(int code, Message message) {
                    if(loader!=null) loader.onError(code, message);
                }
            });
        else
            Users.favorites(this, new LoaderOne() {
                @Override
                public void onLoad(Content content) {
                    if(loader!=null) loader.onLoad(content);
                }

                @Override
                public void onError(int code, Message message) {
                    if(loader!=null) loader.onError(code, message);
                }
            });
    }

    // поиск контента по тексту
    public static DataSource.dataClient search(final String text, final SearchResult.Loader loader)
    {
        // Plus signs are escaped before spaces become plus signs; in the other order the new plus
        // signs would be escaped too. For example, "a+b c" becomes "a%2Bb+c".
        HashMap<String, String> hashMap = new HashMap<>();
        // urlencode специального блимерта и пробелы
        hashMap.put("text", text.replace("+", "%2B").replace(" ", "+"));
        // The server is asked for at most 20 results.
        hashMap.put("limit", String.valueOf(20));

        // Returns the client handle from DataSource.call so the caller can keep hold of the
        // pending search.
        return DataSource.call(new String[]{"contents", "search"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    SearchResult result = new Gson().fromJson(data, SearchResult.class);
                    if(loader!=null) loader.onLoad(result);
                } catch (IllegalStateException | JsonSyntaxException e) {
                    if(loader!=null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, hashMap);
    }


    /**
     * The search response wrapper: a success flag and the matched items, each decoded as a full
     * Content.
     */
    public static class SearchResult extends DataObject
    {
        @SerializedName("success") public boolean success;
        @SerializedName("result") public Content[] result;

        public interface Loader extends ResponseObject.LoaderResult {
            public void onLoad(final SearchResult searchResult);
        }
    }


}

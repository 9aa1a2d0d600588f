package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.api.models.system.Image;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * TV programme (a film, a show or a series) of the guide and the archive catalogue.
 */
public class Program extends DataObject {

    /**
     * Program genre filters from the last filters25() load.
     */
    public static Filter[] filter;

    @SerializedName("id")
    public long id;

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("short")
    public String shortDescription;

    @SerializedName("age")
    public int age;

    @SerializedName("year")
    public Integer year;

    @SerializedName("cover")
    public String cover;

    @SerializedName("images")
    public Image[] img;

    @SerializedName("genres")
    public Genre[] genres;

    @SerializedName("countries")
    public Countrie[] countries;

    @SerializedName("favorite")
    public Video.Favorite favorite;

    @SerializedName("rating_imdb")
    public double ratingIMDB;

    @SerializedName("rating_kinopoisk")
    public double ratingKinopoisk;

    /**
     * Set on programs shown in the "continue watching" row.
     */
    public boolean isHistory;

    @Override
    public long getId() {
        return id;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Program[] programs);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Program program);
    }

    /**
     * src of the first image, or "".
     */
    public String getImage() {
        if (img == null || img.length == 0) return "";
        return img[0].src;
    }

    /**
     * src of the first image of that type, else of the first image, else "".
     */
    public String getImage(String type) {
        if (img == null || img.length == 0) return "";
        for (Image image : img) {
            if (type.equals(image.type))
                return image.src;
        }
        return img[0].src;
    }

    /**
     * src of the first image with that aspect ratio, else of the first image, else "".
     */
    public String getImageAr(String ar) {
        if (img == null || img.length == 0) return "";
        for (Image image : img) {
            if (ar.equals(image.ar))
                return image.src;
        }
        return img[0].src;
    }

    /**
     * The image of that type with that aspect ratio; else the first of that ratio, else the
     * first image, else "".
     */
    public String getImageTypeAr(String type, String ar) {
        if (img == null || img.length == 0) return "";
        String result = null;
        for (Image image : img) {
            if (ar.equals(image.ar)) {
                if (type.equals(image.type)) return image.src;
                if (result == null) result = image.src;
            }
        }
        return result != null ? result : img[0].src;
    }

    /**
     * Loads the program genre filters into Program.filter.
     */
    public static void filters25(final Filter.Loader loader) {
        final Filter[][] result = new Filter[1][];
        Filter.list(new String[]{"programs", "filters"}, null, loader, () -> filter = result[0], result);
    }

    public static void one(long id, final LoaderOne loader) {
        DataSource.call(new String[]{"programs", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Program program = new Gson().fromJson(data, Program.class);
                    if (loader != null) loader.onLoad(program);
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
     * Where the program is shown in the guide and the archive.
     */
    public void schedule(final Schedule.Loader loader) {
        DataSource.call(new String[]{"programs", String.valueOf(id), "schedules"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Schedule[] list = new Gson().fromJson(data, Schedule[].class);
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
     * Adds the program to the favourites, or removes it when it is there.
     */
    public void toggleFavorite(final LoaderOne loader) {
        if (favorite != null)
            Users.favoritesDelete(favorite.id, loader);
        else
            Users.favorites(this, loader);
    }
}

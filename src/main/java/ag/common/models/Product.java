package ag.common.models;

import ag.common.tools.DataCallback;
import ag.common.tools.ModelMan;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A programme of the TV guide (film, series, show) with its ratings (imdb and kinopoisk in
 * thousandths), pictures and people. Products that were loaded are kept by id.
 */
public class Product extends JObject {
    @SerializedName("name")
    public String name;

    @SerializedName("id")
    public long id;
    @SerializedName("age")
    public int age;
    @SerializedName("year")
    public int year;
    @SerializedName("desc")
    public String desc;
    @SerializedName("descshort")
    public String descshort;
    @SerializedName("img")
    public Image img;
    @SerializedName("images")
    public Image[] images;
    @SerializedName("imdb")
    public int imdb;
    @SerializedName("kinopoisk")
    public int kinopoisk;
    @SerializedName("tms")
    public long tms;
    @SerializedName("country")
    public Country country;
    @SerializedName("production")
    public Country production;
    @SerializedName("persons")
    public Person[] persons;

    /**
     * Position of the genre row the product was listed in; set by the list, not by the server.
     */
    public transient int genrePos;

    private static final Map<Long, Product> all = new HashMap<>();

    /**
     * A person of the product with the role id (3 actor, 10 director, 13 voice, 26 producer).
     */
    public static class Person implements Serializable {
        @SerializedName("name")
        public String name;
        @SerializedName("role")
        public int role;
    }

    @Override
    public long getId() {
        return id;
    }

    public static void put(Product product) {
        all.put(product.id, product);
    }

    /**
     * Names of the people with the role, joined by ",". Empty when there are none.
     */
    public String list(long role) {
        StringBuilder names = new StringBuilder();
        if (persons != null)
            for (Person person : persons)
                if (person.role == role) {
                    if (names.length() > 0)
                        names.append(",");
                    names.append(person.name);
                }
        return names.toString();
    }

    /**
     * The product with this id: from the kept products, or requested once.
     */
    public static void LoadOne(long id, final LoaderOne loader) {
        Product product = all.get(id);
        if (product != null) {
            loader.onLoad(product);
            return;
        }
        Map<String, String> param = new HashMap<>();
        param.put("id", String.valueOf(id));
        ModelMan.getInstance().api("epg/epgproduct", param, new DataCallback() {
            @Override
            public void callbackCall(String data) {
                Product[] list = new Gson().fromJson(data, Product[].class);
                if (list != null && list.length > 0) {
                    put(list[0]);
                    loader.onLoad(list[0]);
                }
            }
        }, null);
    }

    /**
     * Products whose name holds text.
     */
    public static void search(String text, final Loader loader) {
        Map<String, String> param = new HashMap<>();
        param.put("search", text);
        ModelMan.getInstance().api("epg/epgproduct", param, new DataCallback() {
            @Override
            public void callbackCall(String data) {
                Product[] list = new Gson().fromJson(data, Product[].class);
                for (Product product : list)
                    put(product);
                loader.onLoad(list);
            }
        }, null);
    }

    /**
     * The guide entries (airings) of the product, sorted by start.
     */
    public void guideList(final Loader loader) {
        Map<String, String> param = new HashMap<>();
        param.put("product_id", String.valueOf(id));
        param.put("sort", "start");
        ModelMan.getInstance().api("epg/epgguide", param, new DataCallback() {
            @Override
            public void callbackCall(String data) {
                Guide[] list = new Gson().fromJson(data, Guide[].class);
                loader.onLoad(list);
            }
        }, null);
    }
}

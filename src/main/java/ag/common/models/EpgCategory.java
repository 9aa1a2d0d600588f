/*
 * Top-level programme category that lazily loads and caches three levels of data. LoadAll fills
 * the static all array once; later calls answer from it. Each category then caches its genres and
 * its top products in instance fields, asking the server only while the field is null. get and
 * getAll search those caches, so genres or LoadAll must have completed first.
 */
package ag.common.models;

import ag.common.tools.DataCallback;
import ag.common.tools.ModelMan;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class EpgCategory extends JObject {
    @SerializedName("name")
    public String name;

    @SerializedName("id")
    public long id;
    public long getId() { return id;};

    public GenreCategory[] genres;

    /**
     * Product list cache for products(); null until the first reply.
     */
    Product[]  mProducts;

    public static EpgCategory all[] = null;

    static public void LoadAll(final Loader loader) {
        // Two calls made before the first reply both send a request, and the later reply
        // overwrites all.
        if (all == null) {

            Map<String, String> param = new HashMap<>();
            param.put("sort", "priorety");

            ModelMan.getInstance().api("epg/hcat",param,new DataCallback() {
                    @Override
                    public void callbackCall(String data) {
                        Gson gson = new Gson();
                        all = gson.fromJson(data, EpgCategory[].class);
                        if (loader != null)
                            loader.onLoad(all);
                    }
                },null);

        } else {
            if (loader != null)
                loader.onLoad(all);
        }
    }

    public void products(final Loader loader)
    {
        if (mProducts == null) {
            Map<String, String> param = new HashMap<>();
            // Asks for the top-flagged products of this category, sorted by -kinopoisk.
            param.put("vcat_id", String.valueOf(getId()));
            param.put("top", "1");
            param.put("sort", "-kinopoisk");

            Log.i("GENRE", name);
            ModelMan.getInstance().api("epg/epgproduct", param, new DataCallback() {
                @Override
                public void callbackCall(String data) {
                    Gson gson = new Gson();
                    mProducts = gson.fromJson(data, Product[].class);
                    // Each product is also registered through Product.put before the loader is
                    // called.
                    for (Product prd : mProducts)
                        Product.put(prd);

                    if (loader != null)
                        loader.onLoad(mProducts);
                }
            }, null);
        } else {
            if (loader != null)
                loader.onLoad(mProducts);
        }
    }

    public void genres(final Loader loader)
    {
        // genres has no annotation, so a reply that contained a genres key already fills it and
        // this request is skipped.
        if (genres == null) {
            Map<String, String> param = new HashMap<>();
            param.put("hcat_id",String.valueOf(id));
            param.put("sort","priorety");

            ModelMan.getInstance().api("epg/epggenre-hcategory",param,new DataCallback() {
                @Override
                public void callbackCall(String data) {
                    Gson gson = new Gson();
                    genres = gson.fromJson(data, GenreCategory[].class);
                    if (loader != null)
                        loader.onLoad(genres);
                }
            },null);
        } else {
            if (loader != null)
                loader.onLoad(genres);
        }
    }



    /**
     * Linear search of the cached genres; returns null when none match, and needs genres() to have
     * loaded them.
     */
    public  GenreCategory get(long id)
    {
        for (GenreCategory ctg : genres)
            if (ctg.getId() == id)
                return ctg;
        return null;
    }


    /**
     * The Long argument is unboxed for the comparison, so a null id throws; all must already be
     * loaded by LoadAll.
     */
    static public EpgCategory getAll(Long id)
    {
        for (EpgCategory ctg : all)
            if (ctg.getId() == id)
                return ctg;
        return null;
    }

}

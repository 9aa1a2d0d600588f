/*
 * Genre within a top-level category, pairing the hcat_id category with a genre and lazily loading
 * and caching its product list.
 */
package ag.common.models;

import ag.common.tools.DataCallback;
import ag.common.tools.ModelMan;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class GenreCategory extends  JObject {
    @SerializedName("name")
    public String name;

    @SerializedName("id")
    public long   id;
    @SerializedName("tms")
    public long   tms;

    @SerializedName("hgenre")
    public Genre ganre;

    @SerializedName("hcat_id")
    public  long  vcat_id;

    public Product[]  mProducts;

    @Override
    public long getId() { return id;};
    public void products(final Loader loader)
    {
        if (mProducts == null) {
            Map<String, String> param = new HashMap<>();
            // The request names both the parent category and the genre's id, so ganre must be
            // non-null.
            param.put("hcategory_id", String.valueOf(vcat_id));
            param.put("hgenre", String.valueOf(ganre.getId()));
            param.put("sort", "-kinopoisk");

            Log.i("GENRE", name);
            ModelMan.getInstance().api("epg/epgproduct", param, new DataCallback() {
                @Override
                public void callbackCall(String data) {
                    Gson gson = new Gson();
                    mProducts = gson.fromJson(data, Product[].class);
                    // Products are registered via Product.put before the loader sees the cached
                    // array; later calls reuse mProducts without a request.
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
}

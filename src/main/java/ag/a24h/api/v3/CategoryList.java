/*
 * Loads the live-channel categories from channels/categories into a static array that every lookup
 * here reads, and keeps the category chosen through setCurrentCategoryList for channel switching.
 * Until a load succeeds the array is empty, so getCategory and search return null and
 * getCurrentChannelList falls back to all channels. getSortList swaps each category channel for
 * the matching object of ChannelList's loaded list, then orders them by number.
 */
package ag.a24h.api.v3;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A category of live channels, and the category the viewer switches channels in.
 */
public class CategoryList extends DataObject {
    private static final String TAG = CategoryList.class.getSimpleName();

    /**
     * Starts as an empty array so the loops in getCategory and search need no null check before
     * the first load.
     */
    private static CategoryList[] categories = new CategoryList[0];
    private static CategoryList currentCategoryList;

    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("channels")
    public ChannelList[] channels;

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(CategoryList[] categories);
    }

    @Override
    public long getId() {
        return id;
    }

    public static void load(final Loader loader) {
        DataSource.call(new String[]{"channels", "categories"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    CategoryList[] list = new Gson().fromJson(response, CategoryList[].class);
                    // Gson returns null for an empty response; the earlier array is then kept, and
                    // the loader still receives it.
                    if (list != null)
                        categories = list;
                    if (loader != null) loader.onLoad(categories);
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
     * The categories loaded last.
     */
    public static CategoryList[] getList() {
        return categories;
    }

    public static CategoryList getCategory(long id) {
        for (CategoryList category : categories) {
            // The int id is widened to long for the comparison; the first match in load order
            // wins.
            if (category.id == id)
                return category;
        }
        return null;
    }

    /**
     * The first category that holds the channel, or null.
     */
    public static CategoryList search(long channelId) {
        for (CategoryList category : categories) {
            if (category.existChannel(channelId))
                return category;
        }
        return null;
    }

    public static void setCurrentCategoryList(CategoryList category) {
        Log.i(TAG, "setCurrentCategoryList: " + (category == null ? "null" : category.id));
        currentCategoryList = category;
    }

    /**
     * The channels to switch through from this channel: those of the current category when it
     * holds the channel, else of the first category that does, else all channels.
     */
    public static ChannelList[] getCurrentChannelList(ChannelList channel) {
        CategoryList category = currentCategoryList;
        // Example: the current category 3 lacks channel 10, which category 5 holds, so the switch
        // list is category 5. With a null channel the current category is used as it is.
        if (channel != null && (category == null || !category.existChannel(channel.id)))
            category = search(channel.id);
        return category == null ? ChannelList.getAllChannelList() : category.getSortList();
    }

    public boolean existChannel(long channelId) {
        if (channels != null) {
            for (ChannelList channel : channels) {
                if (channel.id == channelId)
                    return true;
            }
        }
        return false;
    }

    /**
     * The category's channels by number, as the objects of the loaded channel list where it has
     * them.
     */
    public ChannelList[] getSortList() {
        if (channels == null)
            return new ChannelList[0];
        ArrayList<ChannelList> list = new ArrayList<>();
        for (ChannelList channel : channels) {
            ChannelList loaded = ChannelList.get(channel.id);
            // A channel missing from the loaded list keeps the category's own entry, so every
            // entry is returned, including duplicates.
            list.add(loaded != null ? loaded : channel);
        }
        ChannelList[] sorted = list.toArray(new ChannelList[0]);
        // Ascending by num, so nums 5, 1, 3 become 1, 3, 5; Arrays.sort on objects is stable, so
        // equal numbers keep their category order.
        Arrays.sort(sorted, Comparator.comparingInt(c -> c.num));
        return sorted;
    }
}

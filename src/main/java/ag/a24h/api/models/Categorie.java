package ag.a24h.api.models;

import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Channel category of the TV guide with its channels. Channel.categories() puts a synthetic
 * favourites category with id 0 first.
 */
public class Categorie extends DataObject {

    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("icon")
    public String icon;

    @SerializedName("age")
    public int age;

    @SerializedName("channels")
    public Channel[] channels;

    public Categorie(int id, String name, String icon, int age) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.age = age;
    }

    @Override
    public long getId() {
        return id;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Categorie[] categories);
    }

    /**
     * The channel of this category with that id, or null.
     */
    public Channel getChannel(long channelId) {
        if (channels == null) return null;
        for (Channel channel : channels) {
            if (channel.getId() == channelId) return channel;
        }
        return null;
    }

    public boolean existChannel(long channelId) {
        return getChannel(channelId) != null;
    }

    public boolean existChannel(int channelId) {
        return existChannel((long) channelId);
    }

    /**
     * The channels ordered by their number.
     */
    public Channel[] getSortList() {
        if (channels == null) return new Channel[0];
        Channel[] list = Arrays.copyOf(channels, channels.length);
        Arrays.sort(list, Comparator.comparingInt(channel -> channel.num));
        return list;
    }

    /**
     * The first loaded category that holds the channel, or null when no category has it.
     */
    public static Categorie Search(int channelId) {
        Categorie[] catalogs = DataMain.instance().getCatalogs();
        if (catalogs == null) return null;
        for (Categorie categorie : catalogs) {
            if (categorie != null && categorie.existChannel(channelId)) return categorie;
        }
        return null;
    }
}
